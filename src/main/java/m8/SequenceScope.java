package m8;

import java.util.Iterator;

/**
 * Scope in which a sequence builder hands out its values.
 */
public abstract class SequenceScope<T> {
    /**
     * Yields a value to the {@link Iterator} being built.
     */
    public abstract Object yieldValue(T value, g8.a_2<? super e8.d_2> continuation);

    /**
     * Yields all values of the given iterator to the {@link Iterator} being built.
     */
    public abstract Object yieldAll(Iterator<? extends T> iterator, g8.a_2<? super e8.d_2> continuation);

    /**
     * Yields all values of the given sequence to the {@link Iterator} being built.
     */
    public final Object yieldAll(a_2<? extends T> elements, g8.a_2<? super e8.d_2> continuation) {
        // Any result other than the value of h8.b_2.b() is replaced by e8.d_2.a, so callers see
        // only those two values.
        Object result = yieldAll(elements.iterator(), continuation);
        if (result == h8.b_2.b()) return result;
        return e8.d_2.a;
    }
}
