/*
 * Stand-in: the Android service of the UPnP stack (Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl),
 * which jUPnP does not ship. It runs jUPnP's UpnpServiceImpl with its default configuration (Jetty stream client
 * and server, SSDP over the usable interfaces) and hands out its registry and control point through the Binder.
 *
 * jUPnP's own settings pick the network: the system properties org.jupnp.network.useInterfaces and
 * org.jupnp.network.useAddresses. A loopback address named in useAddresses is used too (jUPnP alone skips
 * loopback); when no multicast interface is left, SSDP datagrams go to that loopback address instead of the
 * SSDP group, so nothing leaves the machine.
 */
package org.jupnp.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;

public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;
    protected Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(createConfiguration());
        upnpService.startup();
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new DefaultUpnpServiceConfiguration() {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                return new LoopbackAwareNetworkAddressFactory(streamListenPort, multicastResponsePort);
            }
        };
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        public UpnpService get() {
            return upnpService;
        }

        public UpnpServiceConfiguration getConfiguration() {
            return upnpService.getConfiguration();
        }

        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }

    static class LoopbackAwareNetworkAddressFactory extends NetworkAddressFactoryImpl {

        LoopbackAwareNetworkAddressFactory(int streamListenPort, int multicastResponsePort) throws InitializationException {
            super(streamListenPort, multicastResponsePort);
        }

        @Override
        protected void discoverBindAddresses() throws InitializationException {
            super.discoverBindAddresses();
            try {
                for (NetworkInterface iface : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!iface.isLoopback() || !iface.isUp()) {
                        continue;
                    }
                    for (InetAddress address : getInetAddresses(iface)) {
                        if (useAddresses.contains(address.getHostAddress()) && !bindAddresses.contains(address)) {
                            bindAddresses.add(address);
                        }
                    }
                }
            } catch (Exception ex) {
                throw new InitializationException("Could not discover loopback addresses: " + ex, ex);
            }
        }

        @Override
        protected boolean requiresNetworkInterface() {
            return bindAddresses.isEmpty();
        }

        @Override
        public InetAddress getMulticastGroup() {
            if (networkInterfaces.isEmpty() && !bindAddresses.isEmpty() && bindAddresses.get(0).isLoopbackAddress()) {
                return bindAddresses.get(0);
            }
            return super.getMulticastGroup();
        }
    }
}
