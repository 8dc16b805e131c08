/*
 * Stand-in: the Android binding of the UPnP stack (Cling's org.fourthline.cling.android.AndroidUpnpService),
 * which jUPnP does not ship. What a client bound to AndroidUpnpServiceImpl gets through the Binder.
 */
package org.jupnp.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
