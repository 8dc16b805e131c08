/*
 * Wraps a multicast socket bound to one local address. run receives datagrams into the queue, and
 * a dispatch thread started in the constructor drains it. That thread drops packets whose sender
 * host address equals this endpoint's own address and passes the rest to the listener together
 * with the local address and port. close and the end of run both interrupt the dispatch thread.
 */
package app.download.schedule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

public class MulticastEndpoint implements Runnable, Stoppable {
	private MulticastSocket socket;
	private InetAddress address;
	private NetworkInterface networkInterface;
	private LinkedBlockingQueue<DatagramPacket> packetQueue;
	private PacketListener listener;
	private MulticastContext context;
	private Thread dispatchThread;

	public MulticastEndpoint(MulticastContext context, InetAddress address, int serverPort, NetworkInterface networkInterface, PacketListener listener) {
		this.packetQueue = new LinkedBlockingQueue<DatagramPacket>();
		this.context = context;
		this.listener = listener;
		this.address = address;
		this.networkInterface = networkInterface;

		try {
			this.socket = new MulticastSocket(serverPort);
			// Selects the local address as the interface for outgoing multicast.
			this.socket.setInterface(this.address);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				while (!Thread.interrupted()) {
					try {
						DatagramPacket packet;
						try {
							// Blocks until run queues a packet. An interrupt here ends the
							// dispatch thread.
							packet = packetQueue.take();
						} catch (InterruptedException e) {
							// interrupted, intentionally
							return;
						}

						InetAddress fromAddress = packet.getAddress();
						// Skips packets this host sent itself, compared by textual host address.
						if (address.getHostAddress().equals(fromAddress.getHostAddress())) {
							continue;
						}
						int fromPort = packet.getPort();
						byte[] contents = packet.getData();
						// This is the number of bytes received, not the full buffer size.
						int length = packet.getLength();

						listener.onPacket(new InetSocketAddress(address,
								socket.getLocalPort()), fromAddress,
								fromPort, contents, length);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		thread.start();
		this.dispatchThread = thread;
	}

	@Override
	public void close() {
		this.dispatchThread.interrupt();
		this.socket.close();
	}

	public void joinGroup(SocketAddress socketAddress) {
		try {
			this.socket.joinGroup(socketAddress, this.networkInterface);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void send(DatagramPacket packet) {
		try {
			this.socket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTimeToLive(int timeToLive) {
		try {
			this.socket.setTimeToLive(timeToLive);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public InetAddress getAddress() {
		return address;
	}

	@Override
	public void run() {
		// Registers the running thread with the context's thread factory for the lifetime of the
		// loop.
		context.threadFactory.register(this);
		while (!Thread.interrupted()) {
			try {
				// A fresh buffer is needed for each packet because the queued packet keeps
				// referring to its array; reusing one would overwrite data still waiting in the
				// queue. Datagrams longer than 512 bytes are truncated by receive.
				byte[] bytes = new byte[512];
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
				this.socket.receive(packet);
				packetQueue.add(packet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		context.threadFactory.unregister();
		// Wakes the dispatch thread from take so it also stops.
		dispatchThread.interrupt();
	}
}
