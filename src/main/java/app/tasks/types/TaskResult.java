/*
 * Generic class over a result type that declares no fields or methods.
 */
package app.tasks.types;

public class TaskResult<TResult> {
}
