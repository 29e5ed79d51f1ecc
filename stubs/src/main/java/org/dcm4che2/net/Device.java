// Stand-in for the dcm4che2 class org.dcm4che2.net.Device, written for this project: the application
// entities and connections of one program; listening binds its connections (see NetworkConnection).
package org.dcm4che2.net;

import java.io.IOException;
import java.util.concurrent.Executor;

public class Device {

	private NetworkApplicationEntity[] aes = {};
	private NetworkConnection[] conns = {};

	/** The name is only a label in dcm4che2's configuration; nothing here reads it. */
	public Device(String deviceName) {
	}

	public void setNetworkApplicationEntity(NetworkApplicationEntity ae) {
		setNetworkApplicationEntity(new NetworkApplicationEntity[] { ae });
	}

	public void setNetworkApplicationEntity(NetworkApplicationEntity[] aes) {
		this.aes = aes;
	}

	NetworkApplicationEntity[] getNetworkApplicationEntities() {
		return aes;
	}

	public void setNetworkConnection(NetworkConnection conn) {
		conn.setDevice(this);
		this.conns = new NetworkConnection[] { conn };
	}

	public void startListening(Executor executor) throws IOException {
		for (NetworkConnection conn : conns)
			conn.bind(executor);
	}

	public void stopListening() {
		for (NetworkConnection conn : conns)
			conn.unbind();
	}
}
