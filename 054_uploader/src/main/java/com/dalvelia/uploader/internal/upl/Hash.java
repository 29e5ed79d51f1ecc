package com.dalvelia.uploader.internal.upl;

import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where the sessions of a repository lie. With a hash depth of n (the number in the file hash.txt
 * of the repository, 0 without it) a session folder lies below a folder named after the first n
 * characters of its code, e.g. for depth 1: X/XL6XYMFY3R.
 */
public class Hash {

	public static final String HashFile = "hash.txt";

	protected String root;

	public Hash(String root) {
		this.root = root;
	}

	/**
	 * Read on each use, since the depth changes when the repository is converted.
	 */
	protected int getDepth() throws IOException {
		File hashFile = new File(root + File.separator + HashFile);
		if (!hashFile.exists()) {
			return 0;
		}
		return Integer.parseInt(new String(FileUtils.readFile(hashFile)).trim());
	}

	/**
	 * The path of the session folder relative to the repository; a code is letters and digits.
	 */
	public String fileCode(String code) throws IOException {
		if (!code.matches("[A-Za-z0-9]+")) {
			throw new IOException("Invalid code: " + code);
		}
		int depth = getDepth();
		if (depth == 0) {
			return code;
		}
		return code.substring(0, depth) + File.separator + code;
	}

	public String urlCode(String code) throws IOException {
		return fileCode(code).replace(File.separatorChar, '/');
	}

	public String pathCode(String code) throws IOException {
		return root + File.separator + fileCode(code);
	}

	/**
	 * The codes of all session folders, sorted.
	 */
	public List<String> lstCodes() throws IOException {
		List<String> codes = new ArrayList<String>();
		int depth = getDepth();
		File[] folders = new File(root).listFiles(File::isDirectory);
		if (folders == null) {
			return codes;
		}
		for (File folder : folders) {
			if (depth == 0) {
				codes.add(folder.getName());
				continue;
			}
			for (File session : folder.listFiles(File::isDirectory)) {
				codes.add(session.getName());
			}
		}
		Collections.sort(codes);
		return codes;
	}
}
