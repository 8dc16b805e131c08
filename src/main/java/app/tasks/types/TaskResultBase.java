/*
 * Abstract generic class over a result type; it must be subclassed and declares no members.
 */
package app.tasks.types;

public abstract class TaskResultBase<TResult> {
}
