package com.dalvelia.dicom.transfersyntax.jpeg.internal.jpgls;

import java.io.IOException;

/**
 * Byte access to a JPEG stream for the marker segment readers.
 */
public interface JpegContentAccess {

	int get8BitVal() throws IOException;

	/** Two bytes, most significant first. */
	int get16BitVal() throws IOException;
}
