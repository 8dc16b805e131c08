package m8;

import java.util.Iterator;

class SequenceBuilderKt {
    /**
     * Creates an iterator whose values are produced by running the given block.
     */
    public static final <T> Iterator<T> iterator(kotlin.jvm.functions.Function2<? super SequenceScope<? super T>, ? super kotlin.coroutines.Continuation<? super kotlin.Unit>, ? extends Object> block) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(block, "block");
        // The same iterator object is passed as both arguments to the block below, and then receives
        // the block's result.
        SequenceBuilderIterator<T> iterator = new SequenceBuilderIterator<>();
        kotlin.coroutines.Continuation<kotlin.Unit> nextStep = kotlin.coroutines.intrinsics.IntrinsicsKt.createCoroutineUnintercepted(block, iterator, iterator);
        iterator.setNextStep(nextStep);
        return iterator;
    }
public static <T> kotlin.sequences.Sequence<T> sequence(final kotlin.jvm.functions.Function2<? super SequenceScope<? super T>, ? super kotlin.coroutines.Continuation<? super kotlin.Unit>,? extends Object> block){
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(block, "block");
    // Each iterator() call builds a fresh iterator, so the sequence can be walked more than once,
    // rerunning block each time.
    return new kotlin.sequences.Sequence<T>() {
        @Override
        public Iterator<T> iterator() {
            return SequenceBuilderKt.iterator(block);
        }
    };
}
}
