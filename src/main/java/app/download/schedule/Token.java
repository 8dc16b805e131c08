package app.download.schedule;

/**
 * One piece of text that HttpMessageUtils.tokenize cut out: its own chars and length, where it starts
 * (offset) in the source it was cut from, and the next token of the same segment.
 */
public class Token {
    public char[] chars;
    public int offset;
    public int length;
    public char[] source;
    public Token next;
}
