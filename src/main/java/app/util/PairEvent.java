package app.util;

/**
 * The pair request SocketCore posts on the event bus. It is a PairInfo2, the event the activities
 * subscribe to (the bus delivers an event to subscribers of its superclasses).
 */
public class PairEvent extends PairInfo2 {
    public PairEvent(PairType type, PairInfo target) {
        super(type, target);
    }
}
