/*
 * Holds a start Token, an end Token and a length, all public.
 */
package app.download.schedule;

public class Segment {
    public Token start;
    public Token end;
    public int length;
}
