// Stand-in for the dcm4che2 class org.dcm4che2.io.DicomInputStream, written for this project:
// reads DICOM Part 10 files (PS3.10 7.1: preamble, "DICM", file meta information) and bare data
// sets in explicit VR little endian, implicit VR little endian or explicit VR big endian (PS3.5).
package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.data.VRMap;

/**
 * For each element header read, the handler (by default this stream) is called and reads the
 * value: {@link #readValue(DicomInputStream)} puts it into the object being read, reads the items
 * of a sequence (calling the handler for each item header and each element in the items) or the
 * fragments of encapsulated pixel data. Bytes read by the caller through the InputStream methods
 * are taken from the data where the reader stands.
 */
public class DicomInputStream extends FilterInputStream implements DicomInputHandler {

	private static final int ITEM = 0xFFFEE000;
	private static final int ITEM_DELIM = 0xFFFEE00D;
	private static final int SEQ_DELIM = 0xFFFEE0DD;

	private TransferSyntax ts;
	private boolean explicitVR;
	private boolean bigEndian;
	private byte[] preamble;
	/** File meta information read on opening, handed out with the first data set. */
	private DicomObject fmi;
	private DicomInputHandler handler = this;

	private long pos;
	private long markPos;

	/** The header last read. */
	private int tag;
	private VR vr;
	private int length;

	private int level;
	/** The object the elements read go to. */
	private DicomObject current;
	/** The sequence or fragments element the items read go to. */
	private DicomElement sq;

	private final byte[] buf = new byte[12];

	public DicomInputStream(File file) throws IOException {
		this(new BufferedInputStream(new FileInputStream(file)));
	}

	/**
	 * Finds out how the stream is encoded: a preamble and "DICM", file meta information without a
	 * preamble, or else a bare data set whose first header tells the encoding.
	 */
	public DicomInputStream(InputStream in) throws IOException {
		super(in.markSupported() ? in : new BufferedInputStream(in));
		byte[] b = new byte[132];
		this.in.mark(132);
		int n = this.in.readNBytes(b, 0, 132);
		if (n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M') {
			preamble = Arrays.copyOf(b, 128);
			pos = 132;
			this.in.mark(8);
			n = this.in.readNBytes(b, 0, 8);
		}
		this.in.reset();
		if (n >= 8 && b[0] == 2 && b[1] == 0) {
			readFileMetaInformation();
		} else if (n >= 8) {
			boolean be = b[0] == 0 && b[1] != 0;
			boolean explicit = Character.isUpperCase(b[4]) && Character.isUpperCase(b[5]);
			setTransferSyntax(!explicit ? UID.ImplicitVRLittleEndian
					: be ? UID.ExplicitVRBigEndian : UID.ExplicitVRLittleEndian);
		} else
			setTransferSyntax(UID.ExplicitVRLittleEndian);
	}

	/** A data set without file meta information, encoded in the transfer syntax tsuid. */
	public DicomInputStream(InputStream in, String tsuid) throws IOException {
		super(in.markSupported() ? in : new BufferedInputStream(in));
		setTransferSyntax(tsuid);
	}

	private void setTransferSyntax(String tsuid) {
		ts = TransferSyntax.valueOf(tsuid);
		explicitVR = ts.explicitVR();
		bigEndian = ts.bigEndian();
	}

	/** Group 0002, always explicit VR little endian (PS3.10 7.1); it names the data set's encoding. */
	private void readFileMetaInformation() throws IOException {
		explicitVR = true;
		bigEndian = false;
		fmi = current = new BasicDicomObject();
		byte[] group = new byte[2];
		while (true) {
			in.mark(2);
			int n = in.readNBytes(group, 0, 2);
			in.reset();
			if (n < 2 || group[0] != 2 || group[1] != 0)
				break;
			readHeader();
			readValue(this);
		}
		setTransferSyntax(fmi.getString(Tag.TransferSyntaxUID, UID.ExplicitVRLittleEndian));
	}

	/** The 128 bytes before "DICM", null for a stream without them. */
	public byte[] getPreamble() {
		return preamble;
	}

	/** The transfer syntax of the data set. */
	public TransferSyntax getTransferSyntax() {
		return ts;
	}

	public void setHandler(DicomInputHandler handler) {
		this.handler = handler;
	}

	/** Tag of the header last read. */
	public int tag() {
		return tag;
	}

	/** VR of the header last read; null for item and delimitation headers. */
	public VR vr() {
		return vr;
	}

	/** Value length of the header last read, -1 for undefined length. */
	public int valueLength() {
		return length;
	}

	/** 0 for the elements of the data set, one more for each item they are nested in. */
	public int level() {
		return level;
	}

	/**
	 * Reads the data set up to its end (or until the handler stops); the first one read holds the
	 * file meta information too.
	 */
	public DicomObject readDicomObject() throws IOException {
		DicomObject dcm = new BasicDicomObject();
		if (fmi != null) {
			fmi.copyTo(dcm);
			fmi = null;
		}
		current = dcm;
		while (true) {
			long start = pos;
			try {
				readHeader();
			} catch (EOFException e) {
				if (pos == start)
					break;
				throw e;
			}
			// Delimiters (or items) left over by a caller that read a sequence on its own.
			if (tag >>> 16 == 0xFFFE) {
				readBytes(Math.max(length, 0));
				continue;
			}
			if (!handler.readValue(this))
				break;
		}
		return dcm;
	}

	/** Reads an item (its header, then its elements) into item. */
	public void readItem(DicomObject item) throws IOException {
		readHeader();
		if (tag != ITEM)
			throw new DicomCodingException(String.format("Item expected, found (%04X,%04X) at %d",
					tag >>> 16, tag & 0xFFFF, pos - 8));
		readItemContent(item, length);
	}

	/**
	 * Reads the next header: tag, then VR (explicit VR, except for items and delimiters) and value
	 * length. In implicit VR the VR comes from the tag.
	 * 
	 * @throws EOFException at the end of the stream
	 */
	public int readHeader() throws IOException {
		readFully(buf, 0, 8);
		tag = number(0, 2) << 16 | number(2, 2);
		if (tag >>> 16 == 0xFFFE) {
			vr = null;
			length = number(4, 4);
		} else if (explicitVR) {
			vr = VR.valueOf((buf[4] & 0xFF) << 8 | buf[5] & 0xFF);
			if (vr == null)
				throw new DicomCodingException(String.format("No VR for (%04X,%04X) at %d",
						tag >>> 16, tag & 0xFFFF, pos - 8));
			if (vr.hasLongHeader()) {
				readFully(buf, 8, 4);
				length = number(8, 4);
			} else
				length = number(6, 2);
		} else {
			vr = VRMap.getVRMap().vrOf(tag);
			length = number(4, 4);
		}
		return tag;
	}

	private int number(int off, int n) {
		int v = 0;
		for (int k = 0; k < n; k++)
			v = v << 8 | buf[off + (bigEndian ? k : n - 1 - k)] & 0xFF;
		return v;
	}

	/**
	 * Reads the value of the header last read into the object being read: an item of the sequence
	 * being read, a fragment, a sequence (undefined length too, and in implicit VR a value that
	 * starts with an item) or a plain value.
	 */
	public boolean readValue(DicomInputStream in) throws IOException {
		if (tag == ITEM) {
			if (sq.vr() == VR.SQ)
				return readItemContent(sq.addDicomObject(new BasicDicomObject()), length);
			sq.addFragment(readBytes(length));
			return true;
		}
		if (tag >>> 16 == 0xFFFE)
			return true;
		if (!explicitVR && vr == VR.UN && length >= 8 && peekTag() == ITEM)
			vr = VR.SQ;
		if (vr == VR.SQ || length == -1)
			return readItems();
		current.putBytes(tag, vr, readBytes(length), bigEndian);
		return true;
	}

	private int peekTag() throws IOException {
		in.mark(4);
		int n = in.readNBytes(buf, 0, 4);
		in.reset();
		return n < 4 ? 0 : number(0, 2) << 16 | number(2, 2);
	}

	/**
	 * The items of a sequence, or the fragments of pixel data (OB, OW with undefined length). A UN
	 * value of undefined length is a sequence in implicit VR little endian (PS3.5 6.2.2).
	 */
	private boolean readItems() throws IOException {
		DicomElement prevSq = sq;
		boolean prevExplicitVR = explicitVR;
		boolean fragments = vr == VR.OB || vr == VR.OW;
		sq = fragments ? current.putFragments(tag, vr, bigEndian, 10) : current.putSequence(tag);
		if (vr == VR.UN)
			explicitVR = false;
		long end = length == -1 ? -1 : pos + length;
		try {
			while (end == -1 || pos < end) {
				readHeader();
				if (tag == SEQ_DELIM)
					break;
				if (!handler.readValue(this))
					return false;
			}
			return true;
		} finally {
			sq = prevSq;
			explicitVR = prevExplicitVR;
		}
	}

	private boolean readItemContent(DicomObject item, int len) throws IOException {
		DicomObject prev = current;
		current = item;
		level++;
		long end = len == -1 ? -1 : pos + len;
		try {
			while (end == -1 || pos < end) {
				readHeader();
				if (tag == ITEM_DELIM)
					break;
				if (!handler.readValue(this))
					return false;
			}
			return true;
		} finally {
			current = prev;
			level--;
		}
	}

	private byte[] readBytes(int len) throws IOException {
		byte[] b = new byte[len];
		readFully(b, 0, len);
		return b;
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	private void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			pos++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0)
			pos += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long s = in.skip(n);
		pos += s;
		return s;
	}

	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		markPos = pos;
	}

	@Override
	public synchronized void reset() throws IOException {
		in.reset();
		pos = markPos;
	}
}
