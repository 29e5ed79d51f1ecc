package com.dalvelia.dicom.transfersyntax.jpeg.internal.jpglossless;

import com.dalvelia.dicom.transfersyntax.jpeg.internal.jpgls.DecoderException;
import com.dalvelia.dicom.transfersyntax.jpeg.internal.jpgls.JpegContentAccess;

import java.io.IOException;

/**
 * Frame header (SOFn segment, ITU T.81 B.2.2): sample precision, size and components.
 */
public class FrameHeader {

	public static class Component {
		public int id;
		public int h;
		public int v;
	}

	public int bitsPerSample;
	public int imageHeight;
	public int imageWidth;
	public Component[] components;

	public int getComponentCount() {
		return components.length;
	}

	/**
	 * Reads the segment behind its marker.
	 */
	public void read(JpegContentAccess reader) throws IOException {
		int length = reader.get16BitVal();
		bitsPerSample = reader.get8BitVal();
		imageHeight = reader.get16BitVal();
		imageWidth = reader.get16BitVal();
		components = new Component[reader.get8BitVal()];
		for (int i = 0; i < components.length; i++) {
			Component c = new Component();
			c.id = reader.get8BitVal();
			int hv = reader.get8BitVal();
			c.h = hv >> 4;
			c.v = hv & 0x0f;
			reader.get8BitVal(); // quantization table, none in lossless coding
			components[i] = c;
		}
		if (length != 8 + 3 * components.length)
			throw new DecoderException("frame header length " + length + " does not match " + components.length + " components");
	}
}
