package m8;

/**
 * Builds a lazy sequence whose values are produced by the given block.
 */
public final class SequenceBuilder {
    /**
     * Each iteration of the returned sequence runs block again from the start.
     */
    public static kotlin.sequences.Sequence sequence(kotlin.jvm.functions.Function2 block) {
        return SequenceBuilderKt.sequence(block);
    }
}
