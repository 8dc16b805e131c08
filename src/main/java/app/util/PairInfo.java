package app.util;

/**
 * The device asking to pair, as read from a GET /pair request: name, device id and device type.
 */
public class PairInfo {
    private final String name;
    private final String id;
    private final int type;

    public PairInfo(String name, String id, int type) {
        this.name = name;
        this.id = id;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
