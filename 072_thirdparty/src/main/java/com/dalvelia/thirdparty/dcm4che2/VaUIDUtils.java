package com.dalvelia.thirdparty.dcm4che2;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UIDs below the product's root and generated patient IDs.
 */
public class VaUIDUtils {

	public static final String Root = "1.3.6.1.4.1.40771";

	protected static final AtomicInteger counter = new AtomicInteger();

	/**
	 * A new unique UID: the root, ".2." and a random UUID as one decimal number.
	 */
	public static String createUID() {
		return Root + ".2." + toDecimal(UUID.randomUUID());
	}

	/**
	 * The same UID for the same arguments: root (the product's root for null), the type as number
	 * ("001" gives 1) and a number derived from seed, e.g. a file name.
	 */
	public static String createUID(String type, String seed, String root) {
		UUID u = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
		return (root != null ? root : Root) + "." + Integer.parseInt(type) + "." + toDecimal(u);
	}

	/**
	 * 16 digits (fits VR SH): the current milliseconds and a running number.
	 */
	public static String createPatientID() {
		return System.currentTimeMillis() + String.format("%03d", counter.getAndIncrement() % 1000);
	}

	protected static String toDecimal(UUID u) {
		byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
				.putLong(u.getLeastSignificantBits()).array();
		return new BigInteger(1, b).toString();
	}
}
