/*
 * Combines Cancellable and Future with one callback slot. addCallback returns its argument for
 * chaining, and setCallback returns the task itself.
 */
package app.tasks;

import java.util.concurrent.Future;

public interface CallbackTask<T> extends Cancellable, Future<T> {
    <C extends ResultCallback<T>> C addCallback(C callback);
    CallbackTask<T> setCallback(ResultCallback<T> callback);
}
