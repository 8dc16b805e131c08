/*
 * Collects a service's state variables and actions, and toJupnp turns them into a jUPnP
 * LocalService wired back to this object. Each Action is its own executor, each variable is read
 * through an accessor returning its typed value, and the service manager hands jUPnP this instance
 * instead of creating one. toJupnp keeps the LocalService, so stateChanged, called from an evented
 * variable's setValue, can fire a property change through that manager. Before toJupnp has run,
 * changes fire nothing.
 */
package upnp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;

/**
 * A service of a UpnpDevice: its type and id URNs, state variables and actions. When the device starts it
 * becomes a jUPnP LocalService whose actions run on the handlers and whose evented variables are sent to
 * subscribers through jUPnP's DefaultServiceManager.
 */
public class UpnpService {
    final String serviceType;
    final String serviceId;
    /**
     * Insertion order is kept for toJupnp, and a second variable with the same name replaces the
     * first.
     */
    private final Map<String, StateVariable> stateVariables = new LinkedHashMap<>();
    private final List<Action> actions = new ArrayList<>();
    /**
     * volatile because setValue may run on another thread than the one that ran toJupnp, and must
     * see the service it built.
     */
    private volatile LocalService<UpnpService> localService;

    public UpnpService(String serviceType, String serviceId) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
    }

    public void addStateVariable(StateVariable stateVariable) {
        // This back-link lets the variable's setValue report changes here.
        stateVariable.service = this;
        stateVariables.put(stateVariable.name, stateVariable);
    }

    public StateVariable getStateVariable(String name) {
        return stateVariables.get(name);
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    LocalService<UpnpService> toJupnp() throws ValidationException {
        Map<org.jupnp.model.meta.Action, ActionExecutor> executors = new HashMap<>();
        for (Action action : actions) {
            executors.put(action.toJupnp(), action);
        }
        Map<org.jupnp.model.meta.StateVariable, StateVariableAccessor> accessors = new HashMap<>();
        for (final StateVariable variable : stateVariables.values()) {
            accessors.put(variable.toJupnp(), new StateVariableAccessor() {
                @Override
                public Class<?> getReturnType() {
                    // Object lets read return whatever type typedValue produces; serviceImpl is
                    // not used.
                    return Object.class;
                }

                @Override
                public Object read(Object serviceImpl) throws Exception {
                    return variable.typedValue();
                }
            });
        }
        LocalService<UpnpService> service = new LocalService<>(ServiceType.valueOf(serviceType),
                ServiceId.valueOf(serviceId), executors, accessors, new HashSet<Class>(), false);
        service.setManager(new DefaultServiceManager<UpnpService>(service, null) {
            @Override
            protected UpnpService createServiceInstance() {
                return UpnpService.this;
            }
        });
        localService = service;
        return service;
    }

    void stateChanged(StateVariable variable, String oldValue) {
        LocalService<UpnpService> service = localService;
        if (service != null) {
            service.getManager().getPropertyChangeSupport().firePropertyChange(variable.name, oldValue, variable.value);
        }
    }
}
