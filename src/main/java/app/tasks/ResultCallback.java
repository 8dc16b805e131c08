/*
 * Receives a task's outcome: an exception, or a null exception together with the result value.
 */
package app.tasks;

public interface ResultCallback<T> {
    void onResult(Exception exception, T r);
}
