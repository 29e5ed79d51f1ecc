// Stand-in for the dcm4che2 class org.dcm4che2.io.DicomOutputStream, written for this project:
// writes DICOM Part 10 files (PS3.10 7.1) and data sets in explicit VR little endian, implicit VR
// little endian or explicit VR big endian (PS3.5).
package org.dcm4che2.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Sequences and items are written with undefined length (closed by delimitation items) unless set
 * otherwise; encapsulated pixel data always is. Every header goes through
 * {@link #writeHeader(int, VR, int)}.
 */
public class DicomOutputStream extends FilterOutputStream {

	private static final int ITEM = 0xFFFEE000;
	private static final int ITEM_DELIM = 0xFFFEE00D;
	private static final int SEQ_DELIM = 0xFFFEE0DD;

	private boolean explicitVR = true;
	private boolean bigEndian;
	private boolean explicitSequenceLength;
	private boolean explicitItemLength;

	private final byte[] header = new byte[12];

	public DicomOutputStream(OutputStream out) {
		super(out);
	}

	public DicomOutputStream(File file) throws IOException {
		super(new BufferedOutputStream(new FileOutputStream(file)));
	}

	/** Writes where the file stands; closing this stream leaves the file open. */
	public DicomOutputStream(RandomAccessFile raf) {
		super(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				raf.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				raf.write(b, off, len);
			}
		});
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void setExplicitSequenceLength(boolean explicitSequenceLength) {
		this.explicitSequenceLength = explicitSequenceLength;
	}

	public void setExplicitItemLength(boolean explicitItemLength) {
		this.explicitItemLength = explicitItemLength;
	}

	/**
	 * Preamble, file meta information (group 0002 of dcm) and the data set in the transfer syntax
	 * named there (explicit VR little endian if none is).
	 */
	public void writeDicomFile(DicomObject dcm) throws IOException {
		writeFileMetaInformation(dcm);
		writeDataset(dcm, dcm.getString(Tag.TransferSyntaxUID, UID.ExplicitVRLittleEndian));
	}

	/** 128 zero bytes, "DICM" and the group 0002 elements of dcm with their group length. */
	public void writeFileMetaInformation(DicomObject dcm) throws IOException {
		explicitVR = true;
		bigEndian = false;
		write(new byte[128]);
		write("DICM".getBytes(StandardCharsets.US_ASCII));
		int len = 0;
		for (Iterator<DicomElement> it = dcm.iterator(); it.hasNext();) {
			DicomElement e = it.next();
			if (e.tag() >>> 16 == 2 && e.tag() != 0x00020000)
				len += elementLength(e);
		}
		writeHeader(0x00020000, VR.UL, 4);
		write(number(len, 4));
		for (Iterator<DicomElement> it = dcm.iterator(); it.hasNext();) {
			DicomElement e = it.next();
			if (e.tag() >>> 16 == 2 && e.tag() != 0x00020000)
				writeElement(e);
		}
	}

	/**
	 * The elements of dcm from group 0003 on, encoded in the transfer syntax tsuid; group lengths
	 * (gggg,0000) are left out.
	 */
	public void writeDataset(DicomObject dcm, String tsuid) throws IOException {
		TransferSyntax ts = TransferSyntax.valueOf(tsuid);
		explicitVR = ts.explicitVR();
		bigEndian = ts.bigEndian();
		for (Iterator<DicomElement> it = dcm.datasetIterator(); it.hasNext();) {
			DicomElement e = it.next();
			if ((e.tag() & 0xFFFF) != 0)
				writeElement(e);
		}
	}

	/**
	 * Tag, VR (explicit VR, not for items and delimiters, whose vr is null) and value length, -1
	 * for undefined length.
	 */
	public void writeHeader(int tag, VR vr, int len) throws IOException {
		put(header, 0, tag >>> 16, 2);
		put(header, 2, tag, 2);
		if (vr == null || !explicitVR) {
			put(header, 4, len, 4);
			write(header, 0, 8);
			return;
		}
		header[4] = (byte) vr.name().charAt(0);
		header[5] = (byte) vr.name().charAt(1);
		if (vr.hasLongHeader()) {
			header[6] = header[7] = 0;
			put(header, 8, len, 4);
			write(header, 0, 12);
		} else {
			put(header, 6, len, 2);
			write(header, 0, 8);
		}
	}

	private void writeElement(DicomElement e) throws IOException {
		if (e.vr() == VR.SQ) {
			int len = explicitSequenceLength ? valueLength(e) : -1;
			writeHeader(e.tag(), VR.SQ, len);
			for (int i = 0; i < e.countItems(); i++) {
				DicomObject item = e.getDicomObject(i);
				int itemLen = explicitItemLength ? itemLength(item) : -1;
				writeHeader(ITEM, null, itemLen);
				for (Iterator<DicomElement> it = item.iterator(); it.hasNext();)
					writeElement(it.next());
				if (itemLen == -1)
					writeHeader(ITEM_DELIM, null, 0);
			}
			if (len == -1)
				writeHeader(SEQ_DELIM, null, 0);
		} else if (e.hasItems()) {
			writeHeader(e.tag(), e.vr(), -1);
			for (int i = 0; i < e.countItems(); i++) {
				byte[] f = e.getFragment(i);
				writeHeader(ITEM, null, f.length + 1 & ~1);
				write(f);
				if ((f.length & 1) != 0)
					write(0);
			}
			writeHeader(SEQ_DELIM, null, 0);
		} else {
			byte[] v = value(e);
			writeHeader(e.tag(), e.vr(), v.length + 1 & ~1);
			write(v);
			if ((v.length & 1) != 0)
				write(e.vr().padding());
		}
	}

	/** The value in the byte order written. */
	private byte[] value(DicomElement e) {
		byte[] v = e.getBytes();
		int unit = e.vr().swapUnit();
		if (e.bigEndian() == bigEndian || unit < 2)
			return v;
		byte[] s = new byte[v.length];
		for (int i = 0; i + unit <= v.length; i += unit)
			for (int k = 0; k < unit; k++)
				s[i + k] = v[i + unit - 1 - k];
		return s;
	}

	private int elementLength(DicomElement e) {
		return (explicitVR && e.vr().hasLongHeader() ? 12 : 8) + valueLength(e);
	}

	/** Bytes after the header of e, delimiters included. */
	private int valueLength(DicomElement e) {
		int len = 0;
		if (e.vr() == VR.SQ) {
			for (int i = 0; i < e.countItems(); i++)
				len += 8 + itemLength(e.getDicomObject(i)) + (explicitItemLength ? 0 : 8);
			return len + (explicitSequenceLength ? 0 : 8);
		}
		if (e.hasItems()) {
			for (int i = 0; i < e.countItems(); i++)
				len += 8 + (e.getFragment(i).length + 1 & ~1);
			return len + 8;
		}
		return e.getBytes().length + 1 & ~1;
	}

	private int itemLength(DicomObject item) {
		int len = 0;
		for (Iterator<DicomElement> it = item.iterator(); it.hasNext();)
			len += elementLength(it.next());
		return len;
	}

	private byte[] number(int v, int n) {
		byte[] b = new byte[n];
		put(b, 0, v, n);
		return b;
	}

	private void put(byte[] b, int off, int v, int n) {
		for (int k = 0; k < n; k++)
			b[off + (bigEndian ? n - 1 - k : k)] = (byte) (v >> 8 * k);
	}
}
