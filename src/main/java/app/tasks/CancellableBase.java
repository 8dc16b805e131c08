/*
 * Shared cancel-or-finish state for tasks, where whichever of cancel or markDone takes the lock
 * first decides the outcome. Cancelling also cancels the pending source, an upstream Cancellable
 * linked through setPendingSource. isCancelled reports true while that source is cancelled.
 * Subclasses react through the onCancelled, onDone and onComplete hooks, which run after this
 * class's own synchronized block.
 */
package app.tasks;

public abstract class CancellableBase implements ChainableTask {
    // Shared instance that is already cancelled.
    public static final Cancellable CANCELLED = new CancellableBase() {
        {
            // Because it is already cancelled, markDone() on this shared instance always returns false.
            cancel();
        }

        @Override
        public ChainableTask setCancellable(Cancellable pendingCancellable) {
            return super.setPendingSource(pendingCancellable);
        }
    };

    /**
     * done and cancelled are guarded by this monitor; isDone reads done without the lock.
     */
    boolean done;
    boolean cancelled;
    private Cancellable pendingSource;

    @Override
    public boolean cancel() {
        // The reference is taken under the lock but cancelled outside it, so the upstream's own
        // locking never nests inside this one.
        Cancellable cancellable = null;
        synchronized (this) {
            if (this.done) {
                return false;
            }
            // A second cancel returns true without running the hooks again.
            if (this.cancelled) {
                return true;
            }
            this.cancelled = true;
            cancellable = this.pendingSource;
            this.pendingSource = null;
        }
        if (cancellable != null) {
            cancellable.cancel();
        }

        // onCancelled runs before onComplete, once per task.
        onCancelled();
        onComplete();
        return true;
    }

    protected void onCancelled() {}
    protected void onComplete() {}
    protected void onDone() {}

    public boolean markDone() {
        synchronized (this) {
            if (this.cancelled) {
                return false;
            }
            if (this.done) {
                return true;
            }
            this.done = true;
            // Dropping the upstream link means a later upstream cancel no longer makes isCancelled
            // report true.
            this.pendingSource = null;
        }

        onDone();
        onComplete();
        return true;
    }
    /**
     * Holds this lock while asking the upstream, so a chain of tasks is checked one lock after
     * another.
     */
    @Override
    public boolean isCancelled() {
        Cancellable cancellable;
        synchronized (this) {
            if (this.cancelled) {
                return true;
            }
            cancellable = this.pendingSource;
            return cancellable != null && cancellable.isCancelled();
        }
    }

    public boolean isDone() {
        return this.done;
    }

    /**
     * Ignored once done, so a finished task never takes on an upstream.
     */
    public CancellableBase setPendingSource(Cancellable pendingCancellable) {
        synchronized (this) {
            if (!this.isDone()) {
                this.pendingSource = pendingCancellable;
            }
        }
        return this;
    }
}
