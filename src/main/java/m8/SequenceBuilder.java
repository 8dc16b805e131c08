package m8;

/**
 * Builds a lazy sequence whose values are produced by the given block.
 */
public final class SequenceBuilder extends i_2 {
    /**
     * Each iteration of the returned sequence runs block again from the start.
     */
    public static a_2 sequence(j8.a_2 block) {
        return SequenceBuilderKt.sequence(block);
    }
}
