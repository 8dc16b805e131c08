/*
 * Stand-in: the Android configuration of the UPnP stack (Cling's org.fourthline.cling.android
 * .AndroidUpnpServiceConfiguration), which jUPnP does not ship. jUPnP's default configuration (Jetty stream client
 * and server, SSDP over the usable interfaces) with three changes:
 * - each configuration has its own Jetty server, so two stacks of one process (DLNAManager's and the media
 *   renderer's) each serve their own devices (jUPnP's Jetty container is one per process);
 * - jUPnP's settings org.jupnp.network.useInterfaces / useAddresses may name a loopback address, which jUPnP
 *   alone skips;
 * - with loopback only, SSDP runs over it: its datagrams go to that address on the port upnp.ssdp.port
 *   (default 1900) instead of the multicast group, so nothing leaves the machine; one socket of the process on that
 *   port hands each datagram to every stack of the process (DLNAManager's and the renderer's).
 */
package org.jupnp.android;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.DatagramIOImpl;
import org.jupnp.transport.impl.MulticastReceiverConfigurationImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.DatagramProcessor;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamServer;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    private final JettyContainer servletContainer = new JettyContainer();

    public AndroidUpnpServiceConfiguration() {
        this(0);
    }

    public AndroidUpnpServiceConfiguration(int streamListenPort) {
        // false: skip jUPnP's refusal to run this configuration on an Android runtime
        super(streamListenPort, 0, false);
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(servletContainer,
                networkAddressFactory.getStreamListenPort()));
    }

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
                // jUPnP addresses SSDP notifications to the multicast group itself
                InetAddress group = networkAddressFactory.getMulticastGroup();
                if (datagram.getAddress().isMulticastAddress() && !group.isMulticastAddress()) {
                    datagram.setSocketAddress(new InetSocketAddress(group, networkAddressFactory.getMulticastPort()));
                }
                super.send(datagram);
            }
        };
    }

    /** One Jetty server for this configuration's stream servers (what jUPnP's JettyServletContainer does per process). */
    static class JettyContainer implements ServletContainerAdapter {
        private Server server = new Server();

        @Override
        public synchronized void setExecutorService(ExecutorService executorService) {
            // Jetty runs the requests on its own pool; the servlet hands them to jUPnP
        }

        @Override
        public synchronized int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            if (server.isStarted()) {
                try {
                    connector.start();
                } catch (Exception ex) {
                    throw new IOException("Could not start the connector on " + host + ":" + port, ex);
                }
            }
            return connector.getLocalPort();
        }

        @Override
        public synchronized void registerServlet(String contextPath, Servlet servlet) {
            if (server.getHandler() != null) {
                return;
            }
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            if (contextPath != null && !contextPath.isEmpty()) {
                handler.setContextPath(contextPath);
            }
            handler.addServlet(new ServletHolder(servlet), "/*");
            server.setHandler(handler);
        }

        @Override
        public synchronized void startIfNotRunning() {
            if (!server.isStarted() && !server.isStarting()) {
                try {
                    server.start();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        @Override
        public synchronized void stopIfRunning() {
            if (!server.isStopped() && !server.isStopping()) {
                try {
                    server.stop();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                } finally {
                    server = new Server();
                }
            }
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
     * SSDP receiver for loopback, which has no multicast: one UDP socket of the process on the group's stand-in address
     * and port hands each datagram to every stack of the process that listens there, as a multicast group does.
     */
    static class LoopbackSsdpReceiver implements MulticastReceiver<MulticastReceiverConfigurationImpl> {
        private static final Map<InetSocketAddress, SharedSocket> sockets = new HashMap<>();
        private final MulticastReceiverConfigurationImpl configuration;
        private Router router;
        private DatagramProcessor datagramProcessor;
        private SharedSocket shared;

        LoopbackSsdpReceiver(MulticastReceiverConfigurationImpl configuration) {
            this.configuration = configuration;
        }

        @Override
        public MulticastReceiverConfigurationImpl getConfiguration() {
            return configuration;
        }

        @Override
        public void init(NetworkInterface networkInterface, Router router,
                         NetworkAddressFactory networkAddressFactory, DatagramProcessor datagramProcessor)
                throws InitializationException {
            this.router = router;
            this.datagramProcessor = datagramProcessor;
            InetSocketAddress address = new InetSocketAddress(configuration.getGroup(), configuration.getPort());
            synchronized (sockets) {
                shared = sockets.get(address);
                if (shared == null) {
                    try {
                        shared = new SharedSocket(address, configuration.getMaxDatagramBytes());
                    } catch (Exception ex) {
                        // another process of this machine holds the port: this stack still searches and answers over
                        // its datagram socket, it only misses the notifications and searches sent to the port
                        return;
                    }
                    sockets.put(address, shared);
                    shared.start();
                }
                shared.receivers.add(this);
            }
        }

        @Override
        public void stop() {
            synchronized (sockets) {
                if (shared != null && shared.receivers.remove(this) && shared.receivers.isEmpty()) {
                    sockets.values().remove(shared);
                    shared.socket.close();
                }
            }
        }

        @Override
        public void run() {
            // the shared socket's thread receives for all stacks
        }

        /** The socket on one stand-in address and the receivers of the stacks listening there. */
        static class SharedSocket extends Thread {
            final DatagramSocket socket;
            final Set<LoopbackSsdpReceiver> receivers = new CopyOnWriteArraySet<>();
            private final int maxDatagramBytes;

            SharedSocket(InetSocketAddress address, int maxDatagramBytes) throws IOException {
                super("Loopback SSDP " + address);
                setDaemon(true);
                socket = new DatagramSocket(address);
                this.maxDatagramBytes = maxDatagramBytes;
            }

            @Override
            public void run() {
                while (!socket.isClosed()) {
                    DatagramPacket datagram = new DatagramPacket(new byte[maxDatagramBytes], maxDatagramBytes);
                    try {
                        socket.receive(datagram);
                    } catch (IOException ex) {
                        continue; // closed when the last stack stops: the loop ends
                    }
                    for (LoopbackSsdpReceiver receiver : receivers) {
                        try {
                            receiver.router.received(receiver.datagramProcessor.read(socket.getLocalAddress(), datagram));
                        } catch (Exception ex) {
                            // a datagram that is not SSDP is dropped
                        }
                    }
                }
            }
        }
    }
}
