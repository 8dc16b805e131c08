package m8;

import java.util.Iterator;

/**
 * Scope in which a sequence builder hands out its values.
 */
public abstract class SequenceScope<T> {
    /**
     * Yields a value to the {@link Iterator} being built.
     */
    public abstract Object yieldValue(T value, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation);

    /**
     * Yields all values of the given iterator to the {@link Iterator} being built.
     */
    public abstract Object yieldAll(Iterator<? extends T> iterator, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation);

    /**
     * Yields all values of the given sequence to the {@link Iterator} being built.
     */
    public final Object yieldAll(kotlin.sequences.Sequence<? extends T> elements, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
        // Any result other than COROUTINE_SUSPENDED is replaced by Unit.INSTANCE, so callers see
        // only those two values.
        Object result = yieldAll(elements.iterator(), continuation);
        if (result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) return result;
        return kotlin.Unit.INSTANCE;
    }
}
