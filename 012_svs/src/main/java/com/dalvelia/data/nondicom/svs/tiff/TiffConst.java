/*
 * Names the numeric codes that the TIFF Compression tag can hold, so the value parsed from an
 * image directory can be compared by name.
 */
package com.dalvelia.data.nondicom.svs.tiff;

public class TiffConst
{
	public static final int ComprNone          = 1;
	public static final int ComprCCITTRLE      = 2;
	public static final int ComprCCITT_T4      = 3;    // Group 3 Fax
	public static final int ComprCCITT_T6      = 4;    // Group 4 Fax
	public static final int ComprLZW           = 5;
	/**
	 * Code 6 is the old-style JPEG scheme and 7 the newer one, which can keep tables shared by all
	 * tiles in the JpegTables tag.
	 */
	public static final int ComprOldJpeg       = 6;
	public static final int ComprJpeg          = 7;
	public static final int ComprZip           = 1024;

	public static final int ComprNEXT          = 32766;   // next 2-bit RLE
	public static final int ComprCCITTRLEW     = 32771;   // 1-of-2 CCITT 1D
	public static final int ComprPACKBITS      = 32773;   // Macintosh RLE
	public static final int ComprTHUNDERSCAN   = 32809;

	public static final int ComprIT8CTPAD      = 32895;
	public static final int ComprIT8LW         = 32896;
	public static final int ComprIT8MP         = 32897;
	public static final int ComprIT8BL         = 32898;

	public static final int ComprPIXARFILM     = 32908;
	public static final int ComprPIXARLOG      = 32909;
	/**
	 * Deflate has two codes, 32946 and 8, and both name the same zlib-style compression.
	 */
	public static final int ComprDEFLATE       = 32946;
	public static final int ComprADOBE_DEFLATE = 8;
	public static final int ComprDCS           = 32947;
	public static final int ComprJBIG          = 34661;
	public static final int ComprSGILOG        = 34676;
	public static final int ComprSGILOG24      = 34677;
	public static final int ComprJP2000        = 34712;
}
