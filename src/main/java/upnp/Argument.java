/*
 * Holds one action argument and converts it to jUPnP's model, which links it to its state variable
 * by that variable's name.
 */
package upnp;

/** An action argument and the state variable that gives its type. */
public class Argument {
    final String name;
    final Direction direction;
    final StateVariable stateVariable;

    public Argument(String name, Direction direction, StateVariable stateVariable) {
        this.name = name;
        this.direction = direction;
        this.stateVariable = stateVariable;
    }

    org.jupnp.model.meta.ActionArgument toJupnp() {
        // Only IN maps to IN; any other direction, null included, becomes OUT.
        return new org.jupnp.model.meta.ActionArgument(name, stateVariable.name,
                direction == Direction.IN ? org.jupnp.model.meta.ActionArgument.Direction.IN
                        : org.jupnp.model.meta.ActionArgument.Direction.OUT);
    }
}
