package com.dalvelia.uploader.internal.shared;

import com.dalvelia.uploader.internal.upl.Hash;
import com.dalvelia.uploader.internal.upl.HashUtil;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Creates the codes of sessions: ten random capital letters and digits. A code is the only key to
 * its session, so it must not be guessable.
 */
public class UidUtil {

	protected static final String Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	protected static final int Length = 10;
	protected static final SecureRandom random = new SecureRandom();

	protected static String randomUid() {
		StringBuilder b = new StringBuilder(Length);
		for (int i = 0; i < Length; i++) {
			b.append(Chars.charAt(random.nextInt(Chars.length())));
		}
		return b.toString();
	}

	/**
	 * A code that no session of the repository has yet.
	 */
	public static String createUid(File repo) throws IOException {
		Hash hash = new Hash(repo.getAbsolutePath());
		String uid;
		do {
			uid = randomUid();
		} while (new File(hash.pathCode(uid)).exists());
		return uid;
	}

	/**
	 * Creates the folder of a new session in the configured repository.
	 */
	public static File createUidFolder() throws IOException {
		File folder;
		do {
			folder = new File(HashUtil.repo.pathCode(randomUid()));
			folder.getParentFile().mkdirs();
		} while (!folder.mkdir());
		return folder;
	}
}
