// Stand-in for the dcm4che2 class org.dcm4che2.data.TransferSyntax, written for this project: the
// encoding a transfer syntax UID stands for (PS3.5 Section 10).
package org.dcm4che2.data;

public class TransferSyntax {

	private final String uid;
	private final boolean explicitVR;
	private final boolean bigEndian;

	private TransferSyntax(String uid, boolean explicitVR, boolean bigEndian) {
		this.uid = uid;
		this.explicitVR = explicitVR;
		this.bigEndian = bigEndian;
	}

	/** Implicit VR little endian, explicit VR big endian, or else (all others) explicit VR little endian. */
	public static TransferSyntax valueOf(String uid) {
		return new TransferSyntax(uid, !UID.ImplicitVRLittleEndian.equals(uid),
				UID.ExplicitVRBigEndian.equals(uid));
	}

	public String uid() {
		return uid;
	}

	public boolean explicitVR() {
		return explicitVR;
	}

	public boolean bigEndian() {
		return bigEndian;
	}
}
