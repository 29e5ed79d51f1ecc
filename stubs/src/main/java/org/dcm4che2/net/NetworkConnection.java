// Stand-in for the dcm4che2 class org.dcm4che2.net.NetworkConnection, written for this project. No
// DICOM traffic goes over it (see NetworkApplicationEntity): binding it makes the application
// entities of its device that use it reachable by AE title within this process; connect opens a
// plain TCP socket (used for HL7).
package org.dcm4che2.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;

public class NetworkConnection {

	private String hostname;
	private int port;
	private int connectTimeout;
	private Device device;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Kept for the callers; nothing here waits on the network. */
	public void setRequestTimeout(int timeout) {
	}

	/** Kept for the callers; nothing here waits on the network. */
	public void setAcceptTimeout(int timeout) {
	}

	public void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}

	/** Kept for the callers; nothing here waits on the network. */
	public void setReleaseTimeout(int timeout) {
	}

	void setDevice(Device device) {
		this.device = device;
	}

	/** A TCP socket to the peer's host and port. */
	public Socket connect(NetworkConnection peer) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(peer.getHostname(), peer.getPort()), connectTimeout);
		return s;
	}

	/** Makes the device's application entities on this connection reachable by their AE titles. */
	public void bind(Executor executor) throws IOException {
		for (NetworkApplicationEntity ae : device.getNetworkApplicationEntities())
			if (ae.uses(this))
				NetworkApplicationEntity.listening.putIfAbsent(ae.getAETitle(), ae);
	}

	void unbind() {
		for (NetworkApplicationEntity ae : device.getNetworkApplicationEntities())
			if (ae.uses(this))
				NetworkApplicationEntity.listening.remove(ae.getAETitle(), ae);
	}
}
