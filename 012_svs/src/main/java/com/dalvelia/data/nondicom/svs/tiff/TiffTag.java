package com.dalvelia.data.nondicom.svs.tiff;

import com.dalvelia.data.nondicom.svs.tiff.decoder.JpegTables;
import com.dalvelia.utils.IntHashtable;

import java.io.IOException;

public enum TiffTag {
	
	/**
	 * Returned for any unmapped code. Its name is null, so getName shows the hex code instead.
	 */
	Unknown(0x0, null) {
		@Override
		public String getName(int value) {
			return "UNKNOWN ("+Integer.toHexString(value)+") ";
		}
	},
	/**
	 * Names are padded to 14 characters so that listings line up.
	 */
	NewSubfileType(0xFE, "NewSubfileType"), 		//A general indication of the kind of data contained in this subfile
	SubfileType(0xFF, "SubfileType   "), 			//A general indication of the kind of data contained in this subfile
	ImageWidth(0x100, "ImageWidth    "), 			//Number of columns in the image, ie, the number of pixels per row
	ImageHeight(0x101, "ImageHeight   "), 			//Number of rows of pixels in the image
	BitsPerSample(0x102, "BitsPerSample "), 		//Number of bits per component
	Compression(0x103, "Compression   "), 			//Compression scheme
	Color(0x106, "Color         "), 				//Photometric interpretation
	ImageDescr(0x10E, "Image Descr.  "), 			//A string that describes the subject of the image
	Make(0x10F, "Make          "), 					//The scanner manufacturer
	Model(0x110, "Model         "), 				//The scanner model name or number
	StripOffset(0x111, "Strip Offset  "), 			//List of the byte offsets of the strips
	SamplesPerPix(0x115, "SamplesPerPix "), 		//The number of components per pixel
	RowsPerStrip(0x116, "Rows Per Strip"), 			//The number of rows per strip
	StripByteCnt(0x117, "Strip Byte Cnt"), 			//The number of bytes in the strip after compression
	PlanarConfig(0x11C, "Planar Config "), 			//Specifies how the component values for each pixel are stored
	ResUnit(0x128, "Res. Unit     "), 				//Resolution units
	Software(0x131, "Software      "), 				//The software that created this image
	DateTime(0x132, "DateTime      "), 				//Date and time of image creation
	/**
	 * The declaration order is not by code; lookup goes by v, so reordering only changes ordinal()
	 * and values().
	 */
	XResolution(0x11A, "XResolution   "), 			//The number of pixels per {ResUnit} in the ImageWidth direction
	YResolution(0x11B, "YResolution   "), 			//The number of pixels per {ResUnit} in the ImageHeight direction
	Predictor(0x13D, "Predictor     "), 			//Predictor-scheme
	TileWidth(0x142, "Tile Width    "), 			//The tile width in pixels
	TileLength(0x143, "Tile Length   "), 			//The tile length (height) in pixels
	TileOffset(0x144, "Tile Offset   "), 			//List of the byte offsets of the tiles
	TileByteCounts(0x145, "Tile ByteCnts "), 		//List of the size, in bytes, of each (compressed) tile
	JpegTables(0x15B, "Jpeg Tables   ") { 			//The JPEG quantization and/or Huffman tables
		@Override
		public Object convert(TiffType type, byte[] bytes, int cnt, boolean les) throws IOException {
			return new JpegTables(bytes, cnt);
		}
	},
	JPEGQTables(0x207, "JPEGQTables   "), 			//Pointers to the JPEG quantization tables (JPEG compression)
	JPEGDCTables(0x208, "JPEGDCTables  "), 			//Pointers to the JPEG DC Huffman tables (JPEG compression)
	JPEGACTables(0x209, "JPEGACTables  "), 			//Pointers to the JPEG AC Huffman tables (JPEG compression)
	YCCSubSampling(0x212, "YCCSubSampling"), 		//The format of the YCbCr subsampling
	ReferenceBW(0x214, "ReferenceBW   "), 			//Reference black and white
	ImageDepth(0x80E5, "Image Depth   "), 			//Number of slices in an image
	InterColorProf(0x8773, "InterColorProf"); 		//ICC profile
	
	/** code of the tag */
	public final int v;
	/** name of the tag */
	public final String n;

	/**
	 * @param code TIFF tag code
	 * @param name TIFF tag name
	 */
	TiffTag(int code, String name) {
		this.v = code;
		this.n = name;
	}
	
	/**
	 * @param value the tag code
	 * @return description of the tag
	 */
	public String getName(int value) {
		return n;
	}

	/**
	 * Converts the binary tag-data to the corresponding java object
	 * @param type the tag-data type
	 * @param bytes the tag-data bytes
	 * @param cnt the number of items in the tag-data
	 * @param les whether the bytes are little endian or not
	 * @return object value (for some TiffTypes)
	 */
	public Object convert(TiffType type, byte[] bytes, int cnt, boolean les) throws IOException {
		// By default the conversion is delegated to the tag's data type.
		return type.convert(bytes,cnt,les);
	}
	
	private static final IntHashtable<TiffTag> lookup = new IntHashtable<>(15);
    static{
		// Every constant is registered under its code, so codes must stay unique.
		for(TiffTag t : TiffTag.values()) lookup.put(t.v,t);
    }

    /**
     * @param tag_code the tag code
     * @return the {@link TiffTag}
     */
    public static TiffTag get(int tag_code) {
		// Never returns null; unmapped codes map to Unknown.
		TiffTag t = lookup.get(tag_code); 
		return t == null ? Unknown : t;
    }
}
