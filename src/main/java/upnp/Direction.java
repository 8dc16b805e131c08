package upnp;

/** Direction of an action argument. */
public enum Direction {
    IN,
    OUT
}
