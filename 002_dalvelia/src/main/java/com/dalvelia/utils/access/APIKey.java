package com.dalvelia.utils.access;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

/**
 * The access key of an installation: a random secret kept in the file "api.key" in its home
 * folder. Local processes that read it may send it in the "api.key" header instead of logging in.
 */
public class APIKey {

	protected static final String FileName = "api.key";

	/**
	 * Returns the stored key of the installation at location, or null when none was created yet.
	 */
	public static String getAPIKey(String location) throws IOException {
		File file = new File(location, FileName);
		if (!file.exists()) {
			return null;
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
	}

	/**
	 * Returns the stored key, creating and storing a new random one first if there is none.
	 */
	public static synchronized String createAPIKey(String location) throws IOException {
		String key = getAPIKey(location);
		if (key != null && key.length() > 0) {
			return key;
		}
		byte[] rnd = new byte[32];
		new SecureRandom().nextBytes(rnd);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < rnd.length; i++) {
			buf.append(String.format("%02x", rnd[i] & 0xFF));
		}
		key = buf.toString();
		Files.write(new File(location, FileName).toPath(), key.getBytes(StandardCharsets.US_ASCII));
		return key;
	}
}
