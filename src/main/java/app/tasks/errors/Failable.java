/*
 * Base for objects that hold an error and expose it through the protected getError.
 */
package app.tasks.errors;

public abstract class Failable {
    protected Failable() { }

    protected abstract Throwable getError();
}
