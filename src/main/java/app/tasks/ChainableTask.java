/*
 * A Cancellable that can be tied to an upstream Cancellable, returning itself so that the call can
 * be chained.
 */
package app.tasks;

public interface ChainableTask extends Cancellable {
    ChainableTask setCancellable(Cancellable pendingCancellable);
}
