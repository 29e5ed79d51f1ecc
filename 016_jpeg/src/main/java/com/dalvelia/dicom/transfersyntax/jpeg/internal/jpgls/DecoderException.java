package com.dalvelia.dicom.transfersyntax.jpeg.internal.jpgls;

import java.io.IOException;

/**
 * A JPEG stream that does not follow the format.
 */
public class DecoderException extends IOException {

	private static final long serialVersionUID = 1L;

	public DecoderException(String message) {
		super(message);
	}
}
