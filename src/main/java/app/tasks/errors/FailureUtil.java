/*
 * Gives code outside this package the error of a Failable, reaching its protected getError from
 * inside the same package.
 */
package app.tasks.errors;

public final class FailureUtil {
    public static Throwable extractError(Failable holder) {
        return holder.getError();
    }
}
