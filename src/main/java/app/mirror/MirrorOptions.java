package app.mirror;

/**
 * Options of a mirror session, as MirrorService.getMirrorOptions hands them to the display.
 */
public class MirrorOptions {
}
