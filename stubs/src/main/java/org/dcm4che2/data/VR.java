// Stand-in for the dcm4che2 class org.dcm4che2.data.VR, written for this project: the DICOM value
// representations (PS3.5 6.2) with what reading and writing needs to know of them.
package org.dcm4che2.data;

public enum VR {
	AE(0, ' '), AS(0, ' '), AT(4, 0), CS(0, ' '), DA(0, ' '), DS(0, ' '), DT(0, ' '), FD(8, 0),
	FL(4, 0), IS(0, ' '), LO(0, ' '), LT(0, ' '), OB(1, 0), OF(4, 0), OW(2, 0), PN(0, ' '), SH(0, ' '),
	SL(4, 0), SQ(0, 0), SS(2, 0), ST(0, ' '), TM(0, ' '), UI(0, 0), UL(4, 0), UN(1, 0), US(2, 0),
	UT(0, ' ');

	/** Bytes of one binary value; 0 for text and sequences. */
	final int size;

	private final byte pad;

	VR(int size, int pad) {
		this.size = size;
		this.pad = (byte) pad;
	}

	boolean isText() {
		return size == 0 && this != SQ;
	}

	/** Values of single-valued text VRs may hold backslashes. */
	boolean isSingleText() {
		return this == LT || this == ST || this == UT;
	}

	/** Float values FL, FD, OF; the other binary VRs hold integers or bytes. */
	boolean isFloat() {
		return this == FL || this == FD || this == OF;
	}

	// The public members below serve the readers and writers in org.dcm4che2.io.

	/** Byte that pads a value to even length. */
	public byte padding() {
		return pad;
	}

	/** Bytes swapped as one unit between byte orders (AT is two 16-bit numbers). */
	public int swapUnit() {
		return this == AT ? 2 : size;
	}

	/** Explicit VR: these have two reserved bytes and a 4-byte length (PS3.5 7.1.2). */
	public boolean hasLongHeader() {
		return this == OB || this == OF || this == OW || this == UN || this == SQ || this == UT;
	}

	/**
	 * The VR of a two-letter code read from an explicit VR stream; the newer text VRs UC and UR are
	 * read as UT, the other VRs not listed here (OD OL OV SV UV) as UN: all of them have the long
	 * header. Null for a code that is no VR at all.
	 */
	public static VR valueOf(int code) {
		char c1 = (char) (code >> 8), c2 = (char) (code & 0xFF);
		if (c1 < 'A' || c1 > 'Z' || c2 < 'A' || c2 > 'Z')
			return null;
		for (VR vr : values())
			if (vr.name().charAt(0) == c1 && vr.name().charAt(1) == c2)
				return vr;
		return c1 == 'U' && (c2 == 'C' || c2 == 'R') ? UT : UN;
	}

}
