package com.dalvelia.utils.stream;

import java.io.IOException;

/**
 * Takes decoded samples as ints, each meant to be stored in bytesUsed bytes.
 */
public interface IIntegerOutputStream {

	void write(int[] b, int off, int len, int bytesUsed) throws IOException;
}
