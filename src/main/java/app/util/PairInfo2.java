/*
 * Public mutable pair of a PairType and its PairInfo target.
 */
package app.util;

public class PairInfo2 {
    public PairType type;
    public PairInfo target;// 配对信息.

    public PairInfo2(PairType type, PairInfo target) {
        this.type = type;
        this.target = target;
    }
}
