/*
 * Builds a Relocator from the path children of an extension, keyed by its hexadecimal tag
 * attribute.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

import java.util.StringTokenizer;

public class RelocatorOSGIHandler implements IOSGIHandler<Integer, Relocator> {

	public RelocatorOSGIHandler() {}

	@Override
	public Relocator createRuntime(OSGIAccess access) {
		OSGIAccess[] pathNodes = access.getChildren("path");
		int[][] paths = new int[pathNodes.length][];
		for (int i = 0; i < pathNodes.length; i++) {
			String path = pathNodes[i].getAttribute("p");
			// A missing or empty p attribute leaves a null slot, which Relocator treats as the
			// top-level dataset.
			if (path == null || path.isEmpty()) continue;
			StringTokenizer tokenizer = new StringTokenizer(path, "\\");
			int[] segments = paths[i] = new int[tokenizer.countTokens()];
			int pos = 0;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				// Backslash-separated tokens alternate between hex tags at even positions and
				// decimal item indexes at odd ones, so "1234ABCD\0\5678EF01" gives {0x1234ABCD, 0,
				// 0x5678EF01}.
				if (pos % 2 == 0) segments[pos] = Integer.parseInt(token, 16);
				else segments[pos] = Integer.parseInt(token);
				pos++;
			}
		}
		return new Relocator(paths);
	}

	@Override
	public Integer getKey(OSGIAccess access) {
		return Integer.parseInt(access.getAttribute("tag"), 16);
	}
}
