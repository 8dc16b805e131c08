/*
 * Builds sequences from a block: sequence returns an object whose iterator() calls
 * iterator(block), so every iteration gets a newly created iterator driven by the same block.
 */
package m8;

import java.util.Iterator;

class SequenceBuilderKt {
    /**
     * Creates an iterator whose values are produced by running the given block.
     */
    public static final <T> Iterator<T> iterator(j8.a_2<? super SequenceScope<? super T>, ? super g8.a_2<? super e8.d_2>, ? extends Object> block) {
        k8.c_2.e(block, "block");
        b_2<T> iterator = new b_2<>();
        Object nextStep = h8.b_2.a(block, iterator, iterator);
        iterator.i(nextStep);
        return iterator;
    }
public static <T> a_2<T> sequence(final j8.a_2  <? super SequenceScope<? super T>, ? super g8.a_2<? super e8.d_2>,? extends Object> block){
    k8.c_2.e(block, "block");
    // sequence only checks and stores the block; it is first passed on when iterator() is called.
    return new a_2<T>() {
        @Override
        public Iterator<T> iterator() {
            return SequenceBuilderKt.iterator(block);
        }
    };
}
}
