package app.util;

/** File helpers that the app's screens and managers share; each member is the one its callers use. */
public class FileUtils {
}
