/*
 * Enum whose single constant PAIR serves as PairInfo2's type.
 */
package app.util;

public enum PairType {
    PAIR,//是否进入配对模式
}
