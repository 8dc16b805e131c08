package upnp;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDN;

/**
 * A root device that announces itself and serves its services' actions and events. start() runs it on its own
 * jUPnP stack (SSDP, description, SOAP control, GENA events); stop() takes it off the network.
 */
public class UpnpDevice {
    public String friendlyName;
    public String manufacturer;
    public String manufacturerUrl;
    public String modelDescription;
    public String modelName;
    public String modelNumber;
    public String buildNumber;
    /** The device description document, once started. */
    public String description;

    private final String udn;
    private final String deviceType;
    private final List<UpnpService> services = new ArrayList<>();
    private UpnpServiceImpl upnpService;
    private LocalDevice localDevice;

    public UpnpDevice(String udn, String name, String deviceType) {
        this.udn = udn;
        this.friendlyName = name;
        this.deviceType = deviceType;
    }

    public void addService(UpnpService service) {
        services.add(service);
    }

    public UpnpService getService(String serviceId) {
        for (UpnpService service : services) {
            if (service.serviceId.equals(serviceId)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Announces the device with the given max-age (seconds) and serves it on tcpPort, or on a port the system
     * picks when that one can't be had. Returns the port it is served on.
     */
    public synchronized int start(int maxAgeSeconds, int tcpPort) throws Exception {
        LocalService[] localServices = new LocalService[services.size()];
        for (int i = 0; i < localServices.length; i++) {
            localServices[i] = services.get(i).toJupnp();
        }
        localDevice = new LocalDevice(new DeviceIdentity(UDN.valueOf(udn), maxAgeSeconds), DeviceType.valueOf(deviceType),
                new DeviceDetails(friendlyName, new ManufacturerDetails(manufacturer, manufacturerUrl),
                        new ModelDetails(modelName, modelDescription, modelNumber)),
                localServices);
        int port = startStack(tcpPort);
        if (port <= 0 && tcpPort != 0) {
            port = startStack(0);
        }
        if (port <= 0) {
            throw new IllegalStateException("No network to serve the device on");
        }
        upnpService.getRegistry().addDevice(localDevice);
        description = upnpService.getConfiguration().getDeviceDescriptorBinderUDA10()
                .generate(localDevice, null, upnpService.getConfiguration().getNamespace());
        return port;
    }

    private int startStack(int tcpPort) {
        stop();
        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(tcpPort));
        try {
            upnpService.startup();
            List<NetworkAddress> servers = upnpService.getRouter().getActiveStreamServers(null);
            if (!servers.isEmpty()) {
                return servers.get(0).getPort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public synchronized void stop() {
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
        }
    }

    /** After a network change: binds to the interfaces there are now and announces the device again. */
    public synchronized void notifyNetworkUpdated() {
        if (upnpService != null) {
            try {
                upnpService.getRouter().disable();
                upnpService.getRouter().enable();
                upnpService.getProtocolFactory().createSendingNotificationAlive(localDevice).run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
