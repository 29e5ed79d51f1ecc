// Stand-in for the dcm4che2 class org.dcm4che2.net.TransferCapability, written for this project: a SOP
// class with the transfer syntaxes offered or accepted for it, in the role "SCU" or "SCP".
package org.dcm4che2.net;

public class TransferCapability {

	private final String sopClass;
	private final String[] transferSyntax;
	private final String role;

	public TransferCapability(String sopClass, String[] transferSyntax, String role) {
		this.sopClass = sopClass;
		this.transferSyntax = transferSyntax;
		this.role = role;
	}

	public String getSopClass() {
		return sopClass;
	}

	public String[] getTransferSyntax() {
		return transferSyntax;
	}

	boolean isSCP() {
		return "SCP".equals(role);
	}
}
