/*
 * Stand-in: the Android service of the UPnP stack (Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl),
 * which jUPnP does not ship. It runs jUPnP's UpnpServiceImpl with jUPnP's default configuration (Jetty stream
 * client and server, SSDP over the usable interfaces) and hands out its registry and control point through the
 * Binder.
 *
 * jUPnP's own settings pick the network: the system properties org.jupnp.network.useInterfaces and
 * org.jupnp.network.useAddresses. jUPnP alone skips loopback; here a loopback address named in useAddresses is
 * used too, and when only loopback is left, SSDP runs over it: its datagrams go to that address on the port
 * upnp.ssdp.port (default 1900) instead of the SSDP multicast group, so nothing leaves the machine.
 */
package org.jupnp.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.DatagramIOImpl;
import org.jupnp.transport.impl.MulticastReceiverConfigurationImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.DatagramProcessor;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.MulticastReceiver;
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
        // false: skip jUPnP's refusal to run this configuration on an Android runtime
        return new DefaultUpnpServiceConfiguration(false) {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                return new LoopbackAwareNetworkAddressFactory(streamListenPort, multicastResponsePort);
            }

            @Override
            public MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory) {
                if (!networkAddressFactory.getMulticastGroup().isMulticastAddress()) {
                    return new LoopbackSsdpReceiver(new MulticastReceiverConfigurationImpl(
                            networkAddressFactory.getMulticastGroup(), networkAddressFactory.getMulticastPort()));
                }
                return super.createMulticastReceiver(networkAddressFactory);
            }

            @Override
            public DatagramIO createDatagramIO(final NetworkAddressFactory networkAddressFactory) {
                return new DatagramIOImpl(new DatagramIOConfigurationImpl()) {
                    @Override
                    public synchronized void send(DatagramPacket datagram) {
                        // SSDP notifications are addressed to the multicast group by jUPnP itself
                        InetAddress group = networkAddressFactory.getMulticastGroup();
                        if (datagram.getAddress().isMulticastAddress() && !group.isMulticastAddress()) {
                            datagram.setSocketAddress(new InetSocketAddress(group, networkAddressFactory.getMulticastPort()));
                        }
                        super.send(datagram);
                    }
                };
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
        protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
            if (iface.isLoopback() && iface.isUp()) {
                for (InetAddress address : getInetAddresses(iface)) {
                    if (useAddresses.contains(address.getHostAddress())) {
                        return true;
                    }
                }
            }
            return super.isUsableNetworkInterface(iface);
        }

        @Override
        protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
            if (address.isLoopbackAddress()) {
                return useAddresses.contains(address.getHostAddress());
            }
            return super.isUsableAddress(iface, address);
        }

        private boolean loopbackOnly() {
            for (InetAddress address : bindAddresses) {
                if (!address.isLoopbackAddress()) {
                    return false;
                }
            }
            return !bindAddresses.isEmpty();
        }

        @Override
        public InetAddress getMulticastGroup() {
            return loopbackOnly() ? bindAddresses.get(0) : super.getMulticastGroup();
        }

        @Override
        public int getMulticastPort() {
            return loopbackOnly() ? Integer.getInteger("upnp.ssdp.port", super.getMulticastPort()) : super.getMulticastPort();
        }
    }

    /**
     * SSDP receiver for loopback, which has no multicast: a UDP socket on the group stand-in address and port.
     */
    static class LoopbackSsdpReceiver implements MulticastReceiver<MulticastReceiverConfigurationImpl> {
        private final MulticastReceiverConfigurationImpl configuration;
        private Router router;
        private DatagramProcessor datagramProcessor;
        private DatagramSocket socket;

        LoopbackSsdpReceiver(MulticastReceiverConfigurationImpl configuration) {
            this.configuration = configuration;
        }

        @Override
        public MulticastReceiverConfigurationImpl getConfiguration() {
            return configuration;
        }

        @Override
        public synchronized void init(NetworkInterface networkInterface, Router router,
                                      NetworkAddressFactory networkAddressFactory, DatagramProcessor datagramProcessor)
                throws InitializationException {
            this.router = router;
            this.datagramProcessor = datagramProcessor;
            try {
                socket = new DatagramSocket(new InetSocketAddress(configuration.getGroup(), configuration.getPort()));
            } catch (Exception ex) {
                // another stack of this machine holds the port: this one still searches and answers over its
                // datagram socket, it only misses the notifications
                socket = null;
            }
        }

        @Override
        public synchronized void stop() {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }

        @Override
        public void run() {
            while (socket != null) {
                try {
                    byte[] buf = new byte[configuration.getMaxDatagramBytes()];
                    DatagramPacket datagram = new DatagramPacket(buf, buf.length);
                    socket.receive(datagram);
                    router.received(datagramProcessor.read(socket.getLocalAddress(), datagram));
                } catch (java.net.SocketException ex) {
                    break;
                } catch (Exception ex) {
                    // a datagram that is not SSDP is dropped
                }
            }
        }
    }
}
