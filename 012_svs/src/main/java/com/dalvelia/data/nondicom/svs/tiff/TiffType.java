/*
 * Maps TIFF field type codes to enum constants, each with a padded display name and a byte width
 * per value, and turns raw tag bytes into Java values: int arrays for Short, Long and SigLong, a
 * float array for Float, a String for Ascii and one double for Rational. Constants without
 * overrides return null from the array conversion and throw from the single-int conversion. get
 * resolves codes through a static table filled once from values(), falling back to Unknown.
 */
package com.dalvelia.data.nondicom.svs.tiff;

import com.dalvelia.utils.IntHashtable;

import java.nio.ByteBuffer;

enum TiffType {
	Unknown(0x0, "UNKN  ", 1),
	Byte(0x1, "BYTE  ", 1),
	Ascii(0x2, "ASCII ", 1) {
		public Object convert(int ival) {
			return (byte) (ival & 0xFF);//ascii
		}

		public Object convert(byte[] bytes, int cnt, boolean les) {
			return new String(bytes,0,cnt);
		}
	},
	Short(0x3, "SHORT ", 2) {
		public Object convert(int ival) {
			return ival & 0xFFFF;
		}

		public Object convert(byte[] bytes, int cnt, boolean les) {
			int[] buf = new int[cnt];
			// Masking with 0xFFFF keeps the value unsigned, so a stored short read as -1 becomes
			// 65535.
			for(int c=0; c < cnt; c++) buf[c] = SvsUtils.readShort(bytes,c*2,les) & 0xFFFF;
			return buf;
		}
	},
	Long(0x4, "LONG  ", 4) {
		public Object convert(int ival) {
			return ival;
		}

		public Object convert(byte[] bytes, int cnt, boolean les) {
			int[] buf = new int[cnt];
			for(int c=0; c < cnt; c++) buf[c] = SvsUtils.readInt(bytes,c*4,les);
			return buf;
		}
	},
	Rational(0x5, "RATION", 8) {
		public Object convert(byte[] bytes, int cnt, boolean les) {
			// Only the first numerator/denominator pair is read, whatever cnt is; the cast makes
			// the division floating point, so 1 and 4 give 0.25, and a zero denominator gives an
			// infinite or NaN result instead of an exception.
			int n = SvsUtils.readInt(bytes,0,les); //numerator is read from the first value
			int d = SvsUtils.readInt(bytes,4,les);
			return (double) n/d;
		}
	},
	SigByte(0x6, "SBYTE ", 1),
	Undef(0x7, "UNDEF ", 1) {
		public Object convert(int ival) {
			return (byte) (ival & 0xFF);
		}
	},
	SigShort(0x8, "SSHORT", 2),
	SigLong(0x9, "SLONG ", 4) {
		public Object convert(int ival) {
			return ival;
		}

		public Object convert(byte[] bytes, int cnt, boolean les) {
			int[] buf = new int[cnt];
			for(int c=0; c < cnt; c++) buf[c] = SvsUtils.readInt(bytes,c*4,les);
			return buf;
		}
	},
	SigRatio(0xA, "SRATIO", 8),
	Float(0xB, "FLOAT ", 4) {
		public Object convert(int ival) {
			return java.lang.Float.intBitsToFloat(ival);
		}

		public Object convert(byte[] bytes, int cnt, boolean les) {
			float[] buf = new float[cnt];
			for(int c=0; c < cnt; c++) buf[c] = java.lang.Float.intBitsToFloat(SvsUtils.readInt(bytes,c*4,les));
			return buf;
		}
	},
	Double(0xC, "DOUBLE", 8);

	
	protected final int v;
	protected final String n;
	protected final int b;//bytes per value
	
	 TiffType(int code, String name, int bytes) {
		this.v = code;
		this.n = name;
		this.b = bytes;
	}
	
	public String getName() {
		return n;
	}

	public int getBytesPerValue() {
		return b;
	}

	/**
	 * Apart from the one-item case, the int is written into 4 bytes in ByteBuffer's default
	 * big-endian order, and bytecnt is passed on as the item count.
	 */
	public Object convert(int ivalue, int bytecnt, boolean les) {
		if(bytecnt == 1) return convert(ivalue);
		return convert( ByteBuffer.allocate(4).putInt(ivalue).array(),bytecnt,les);
	}
	
	public Object convert(byte[] bytes, int cnt, boolean les) {
		//implemented by the specific types
		return null;
	}

	public Object convert(int ivalue) {
		//implemented by the specific types
		throw new RuntimeException("Not implemented: "+getName());
	}
	
	private static final IntHashtable<TiffType> lookup = new IntHashtable<>(15);
    static{
		// Codes are unique, so each put stores one constant.
		for(TiffType t : TiffType.values()) lookup.put(t.v,t);
    }

    public static TiffType get(int tag_type) {
		TiffType t = lookup.get(tag_type); 
		return t == null ? Unknown : t;
    }
	
}
