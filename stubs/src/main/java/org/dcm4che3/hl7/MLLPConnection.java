// Stand-in for the dcm4che3 class org.dcm4che3.hl7.MLLPConnection, written for this project: HL7
// messages over a socket in MLLP framing (start block 0x0B, the message, end block 0x1C 0x0D).
package org.dcm4che3.hl7;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MLLPConnection {

	private static final int SOB = 0x0B;
	private static final int EOB1 = 0x1C;
	private static final int EOB2 = 0x0D;

	private final Socket sock;
	private final InputStream in;
	private final OutputStream out;

	public MLLPConnection(Socket sock) throws IOException {
		this.sock = sock;
		this.in = new BufferedInputStream(sock.getInputStream());
		this.out = sock.getOutputStream();
	}

	public void writeMessage(byte[] b) throws IOException {
		ByteArrayOutputStream block = new ByteArrayOutputStream(b.length + 3);
		block.write(SOB);
		block.write(b);
		block.write(EOB1);
		block.write(EOB2);
		out.write(block.toByteArray());
		out.flush();
	}

	/** The next message, without its framing; null if the peer closed before a new one began. */
	public byte[] readMessage() throws IOException {
		int b = in.read();
		if (b == -1)
			return null;
		if (b != SOB)
			throw new IOException("MLLP: expected start block 0x0B, got 0x" + Integer.toHexString(b));
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		while ((b = in.read()) != EOB1) {
			if (b == -1)
				throw new EOFException("MLLP: end of stream inside a message");
			msg.write(b);
		}
		if ((b = in.read()) != EOB2)
			throw new IOException("MLLP: expected 0x0D after 0x1C, got 0x" + Integer.toHexString(b));
		return msg.toByteArray();
	}

	public void close() throws IOException {
		sock.close();
	}
}
