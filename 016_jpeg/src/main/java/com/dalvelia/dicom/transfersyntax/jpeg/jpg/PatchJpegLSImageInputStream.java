package com.dalvelia.dicom.transfersyntax.jpeg.jpg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

/**
 * A JPEG-LS stream of more than 12 bits without preset parameters (LSE) is taken as made by an
 * encoder that derives its default thresholds from the full MAXVAL instead of one capped at 4095
 * (ITU T.87 C.2.4.1.1.1); the thresholds that encoder used are put in as an LSE segment behind the
 * frame header, so the standard decoder gets the same ones. Other streams pass unchanged.
 */
public class PatchJpegLSImageInputStream extends ImageInputStreamImpl {

	protected ImageInputStream in;
	protected long start;
	/** The stream's first bytes, patched; origLen of the original stream stand for them. */
	protected byte[] head;
	protected int origLen;

	public PatchJpegLSImageInputStream(ImageInputStream in) throws IOException {
		this.in = in;
		start = in.getStreamPosition();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int precision = 0;
		int sofEnd = -1;
		boolean lse = false;
		// SOI, then marker segments up to the scan
		out.write(in.read());
		out.write(in.read());
		while (true) {
			int m1 = in.read();
			int m2 = in.read();
			if (m1 != 0xff || m2 < 0 || m2 == 0xda || m2 == 0xd9)
				break;
			int len = in.read() << 8 | in.read();
			byte[] seg = new byte[len - 2];
			in.readFully(seg);
			out.write(m1);
			out.write(m2);
			out.write(len >> 8);
			out.write(len);
			out.write(seg);
			if (m2 == 0xf7) {
				precision = seg[0] & 0xff;
				sofEnd = out.size();
			} else if (m2 == 0xf8)
				lse = true;
		}
		origLen = out.size();
		byte[] orig = out.toByteArray();
		in.seek(start);
		if (precision <= 12 || lse || sofEnd < 0) {
			head = new byte[0];
			origLen = 0;
			return;
		}
		int maxVal = (1 << precision) - 1;
		int factor = (maxVal + 128) >> 8;
		int[] param = {maxVal, factor + 2, factor * 4 + 3, factor * 17 + 4, 64};
		out.reset();
		out.write(orig, 0, sofEnd);
		out.write(new byte[] {(byte) 0xff, (byte) 0xf8, 0, 13, 1});
		for (int p : param) {
			out.write(p >> 8);
			out.write(p);
		}
		out.write(orig, sofEnd, orig.length - sofEnd);
		head = out.toByteArray();
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		bitOffset = 0;
		int n;
		if (streamPos < head.length) {
			n = (int) Math.min(len, head.length - streamPos);
			System.arraycopy(head, (int) streamPos, b, off, n);
		} else {
			in.seek(start + origLen + streamPos - head.length);
			n = in.read(b, off, len);
			if (n < 0)
				return -1;
		}
		streamPos += n;
		return n;
	}
}
