// Stand-in for the dcm4che2 class org.dcm4che2.util.UIDUtils, written for this project.
package org.dcm4che2.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDUtils {

	/** A new UID derived from a random UUID: "2.25." and the UUID as one decimal number (PS3.5 B.2). */
	public static String createUID() {
		UUID u = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
				.putLong(u.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, b);
	}
}
