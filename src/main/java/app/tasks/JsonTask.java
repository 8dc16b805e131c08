/*
 * A task that is also the callback of an upstream producer: onResult turns the upstream's error or
 * value into this task's result. An upstream error, or any exception thrown by onSuccess, goes to
 * onError, which by default completes this task with that exception. A successful path completes
 * the task only if onSuccess itself sets a result.
 */
package app.tasks;

import org.json.JSONException;

public abstract class JsonTask<T, F> extends TaskImpl<T> implements ResultCallback<F>{
    @Override
    public void onResult(Exception error, F value) {
        // Results arriving after cancellation, or after the upstream was cancelled, are dropped.
        if (this.isCancelled()) {
            return;
        }
        if (error != null) {
            this.onError(error);
            return;
        }
        try {
            this.onSuccess(value);
        } catch (Exception e) {
            this.onError(e);
        }
    }

    protected void onError(Exception error) {
        this.setException(error);
    }

    protected abstract void onSuccess(F jo) throws JSONException;
}
