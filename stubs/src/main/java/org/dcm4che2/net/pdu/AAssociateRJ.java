// Stand-in for the dcm4che2 class org.dcm4che2.net.pdu.AAssociateRJ, written for this project: the
// rejection of an association (A-ASSOCIATE-RJ, PS3.8 9.3.4).
package org.dcm4che2.net.pdu;

import java.io.IOException;

public class AAssociateRJ extends IOException {

	public static final int RESULT_REJECTED_PERMANENT = 1;
	public static final int SOURCE_SERVICE_USER = 1;
	public static final int REASON_CALLED_AET_NOT_RECOGNIZED = 7;

	public AAssociateRJ(int result, int source, int reason) {
		super("A-ASSOCIATE-RJ[result=" + result + ", source=" + source + ", reason=" + reason + "]"
				+ (reason == REASON_CALLED_AET_NOT_RECOGNIZED ? ": called-AE-title-not-recognized" : ""));
	}
}
