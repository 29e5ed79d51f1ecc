// Stand-in for the dcm4che2 class org.dcm4che2.net.Status, written for this project: the DIMSE status
// codes the project names (PS3.7 Annex C).
package org.dcm4che2.net;

public class Status {

	public static final int Success = 0x0000;

	public static final int ProcessingFailure = 0x0110;
}
