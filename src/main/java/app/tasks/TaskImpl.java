/*
 * Completes a Future-style task once, through setResult, setValue, setException or cancel, storing
 * value and exception under the monitor. Completion releases the semaphore that get waits on and
 * hands the single registered callback its outcome outside the lock. A callback set after
 * completion is called at once. addCallback links a chainable callback back to this task, so
 * cancelling the callback's task also cancels this one.
 */
package app.tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for asynchronous tasks that complete with either a value or an exception.
 * <p>
 *     A cancelled task always stores a <code>CancellationException</code>.
 * </p>
 * @param <T> the type of result value
 */
public class TaskImpl<T> extends CancellableBase implements CallbackTask {
    T value;
    Exception exception;
    sync.WaitSemaphore waiter;
    ResultCallback<T> callback;
    boolean suppressCallback;

    /**
     * super.cancel runs the onCancelled and onComplete hooks before the CancellationException is
     * stored here. When doNotify is true, suppressCallback is set before notifyCallback runs, so
     * the taken callback is not called.
     */
    private boolean doCancel(boolean doNotify) {
        if (!super.cancel()) {
            return false;
        }
        ResultCallback<T> callback = null;
        synchronized (this) {
            this.exception = new CancellationException();
            releaseWaiter();
            callback = takeCallback();
            this.suppressCallback  = doNotify;
        }

        notifyCallback(callback);
        return true;
    }

    /**
     * Any stored exception, cancellation included, surfaces wrapped in ExecutionException;
     * otherwise returns value, which may be null. A task already cancelled whose
     * CancellationException is not stored yet (or whose upstream is cancelled) throws one too.
     */
    private T getValueOrThrow() throws ExecutionException {
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        // Covers an upstream that is cancelled while this task has stored no exception.
        if (isCancelled()) {
            throw new ExecutionException(new CancellationException());
        }
        return value;
    }
    
    private void notifyCallback(ResultCallback<T> callback) {
        // Once suppressCallback is true, it blocks this and every later notification.
        if (callback != null && !suppressCallback) {
            callback.onResult(exception, value);
        }
    }
    
    private ResultCallback<T> takeCallback() {
        ResultCallback<T> callback = this.callback;
        this.callback = null;
        return callback;
    }

    @Override
    public final ResultCallback addCallback(ResultCallback callback) {
        // Makes this task the callback's pending source, so cancelling the callback cancels this
        // task too.
        if (callback instanceof ChainableTask) {
            ((ChainableTask)callback).setCancellable(this);
        }
        setCallback(callback);
        return callback;
    }

    @Override
    public boolean cancel() {
        // Passes the current suppressCallback, which is false unless a cancellation set it. A
        // plain cancel therefore calls the callback with a CancellationException and a null value.
        return doCancel(suppressCallback);
    }

    @Override
    public boolean cancel(boolean stopRunning) {
        return cancel();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        sync.WaitSemaphore waiter  = null;
        // The waiter is created under the lock, so a completing thread's releaseWaiter is sure to
        // see it. acquire runs outside the lock so that completion can take the monitor.
        synchronized (this) {
            if (isCancelled() || isDone()) {
                return getValueOrThrow();
            }
            waiter = getWaiter();
        }
        waiter.acquire();
        return getValueOrThrow();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        sync.WaitSemaphore waiter  = null;
        synchronized (this) {
            if (isCancelled() || isDone()) {
                return getValueOrThrow();
            }
            waiter = getWaiter();
        }
        var succeed = waiter.tryAcquire(timeout, unit);
        // A timeout leaves the task unchanged; a later get can still succeed.
        if (!succeed) {
            throw new TimeoutException();
        }
        return getValueOrThrow();
    }

    /**
     * Created lazily, only when a thread has to block; callers hold the monitor.
     */
    sync.WaitSemaphore getWaiter() {
        if (this.waiter == null) {
            this.waiter = new sync.WaitSemaphore();
        }
        return this.waiter;
    }

    void releaseWaiter() {
        if (this.waiter != null) {
            this.waiter.release();
            // Cleared after release; later get calls return early through the done or cancelled
            // check.
            this.waiter = null;
        }
    }

    @Override
    public TaskImpl<T> setCallback(ResultCallback<T> callback) {
        ResultCallback<T> cb = null;
        synchronized (this) {
            // Replaces any earlier callback; only the most recent one is notified.
            this.callback = callback;
            if (isDone() || isCancelled()) {
                cb = takeCallback();
            }
        }
        notifyCallback(cb);
        return this;
    }

    public boolean setException(Exception error) {
        return setResult(error, null);
    }

    public boolean setResult(Exception error, T value) {
        ResultCallback<T> callback = null;
        synchronized (this) {
            // markDone returns false once the task is cancelled, which makes setResult return
            // false. Because markDone runs inside this lock, onDone and onComplete run with the
            // monitor held.
            if (!super.markDone()) {
                return false;
            }
            this.value = value;
            this.exception = error;
            releaseWaiter();
            callback = takeCallback();
        }

        notifyCallback(callback);
        return true;
    }

    public boolean setValue(T value) {
        return setResult(null, value);
    }

    /**
     * Returns this typed as TaskImpl so that calls can be chained.
     */
    @Override
    public TaskImpl<T> setCancellable(Cancellable pendingCancellation) {
        super.setPendingSource(pendingCancellation);
        return this;
    }
}
