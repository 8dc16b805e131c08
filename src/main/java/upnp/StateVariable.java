package upnp;

import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.meta.StateVariableEventDetails;
import org.jupnp.model.meta.StateVariableTypeDetails;
import org.jupnp.model.types.Datatype;

/**
 * A state variable: name, UPnP data type ("string", "ui4", "i2", "boolean"...), whether it is evented, and its
 * current value as a string. Setting the value of an evented variable of a running service sends it to the
 * subscribers (GENA).
 */
public class StateVariable {
    final String name;
    final String dataType;
    final boolean sendEvents;
    String[] allowedValues;
    String minimum;
    String maximum;
    String step;
    String defaultValue;
    volatile String value;
    UpnpService service;

    public StateVariable(String name, String dataType, boolean sendEvents) {
        this.name = name;
        this.dataType = dataType;
        this.sendEvents = sendEvents;
    }

    public void setAllowedValues(String[] allowedValues) {
        this.allowedValues = allowedValues;
    }

    public void setRange(String minimum, String maximum, String step) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setValue(String value) {
        String old = this.value;
        this.value = value;
        if (service != null && sendEvents) {
            service.stateChanged(this, old);
        }
    }

    Datatype datatype() {
        return Datatype.Builtin.getByDescriptorName(dataType).getDatatype();
    }

    /** The current value in the variable's type (the default, then the type's empty value, when none is set). */
    Object typedValue() throws Exception {
        String v = value != null ? value : defaultValue;
        if (v == null) {
            return Datatype.Builtin.STRING.getDescriptorName().equals(dataType) ? "" : null;
        }
        return datatype().valueOf(v);
    }

    org.jupnp.model.meta.StateVariable toJupnp() {
        StateVariableAllowedValueRange range = null;
        if (minimum != null && maximum != null) {
            range = step != null
                    ? new StateVariableAllowedValueRange(Long.parseLong(minimum), Long.parseLong(maximum), Long.parseLong(step))
                    : new StateVariableAllowedValueRange(Long.parseLong(minimum), Long.parseLong(maximum));
        }
        return new org.jupnp.model.meta.StateVariable(name,
                new StateVariableTypeDetails(datatype(), defaultValue, allowedValues, range),
                new StateVariableEventDetails(sendEvents));
    }
}
