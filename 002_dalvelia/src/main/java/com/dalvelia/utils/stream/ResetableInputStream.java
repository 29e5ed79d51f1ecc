package com.dalvelia.utils.stream;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Adds mark and reset to a stream that has none.
 */
public class ResetableInputStream extends BufferedInputStream {

	public ResetableInputStream(InputStream in) {
		super(in);
	}
}
