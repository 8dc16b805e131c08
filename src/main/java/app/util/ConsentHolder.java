/*
 * Mutable holder for one AuthResult, replaceable after construction through the public field.
 */
package app.util;

public class ConsentHolder {
    public AuthResult result;
    public ConsentHolder(AuthResult result) {
        this.result = result;
    }
}
