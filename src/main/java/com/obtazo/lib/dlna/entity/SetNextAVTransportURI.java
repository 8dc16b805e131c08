/*
 * Builds a jupnp action invocation for the AVTransport SetNextAVTransportURI action and fills its
 * three inputs. Subclasses supply the result callbacks that the control point calls.
 */
package com.obtazo.lib.dlna.entity;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * AVTransport SetNextAVTransportURI: queues the URI the renderer plays after the current one.
 */
public abstract class SetNextAVTransportURI extends ActionCallback {

    public SetNextAVTransportURI(Service service, String uri, String metadata) {
        // Delegates with instance ID 0, the default AVTransport instance.
        this(new UnsignedIntegerFourBytes(0), service, uri, metadata);
    }

    public SetNextAVTransportURI(UnsignedIntegerFourBytes instanceId, Service service, String uri, String metadata) {
        // The action is looked up by name on the given service, and the inputs below are set on
        // this invocation.
        super(new ActionInvocation(service.getAction("SetNextAVTransportURI")));
        getActionInvocation().setInput("InstanceID", instanceId);
        getActionInvocation().setInput("NextURI", uri);
        getActionInvocation().setInput("NextURIMetaData", metadata);
    }
}
