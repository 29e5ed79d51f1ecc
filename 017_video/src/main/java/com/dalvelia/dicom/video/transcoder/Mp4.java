package com.dalvelia.dicom.video.transcoder;

import com.dalvelia.utils.stream.TypeOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Writes out data conform to the MPEG4 file format.
 *
 */
public class Mp4 {

	protected static final int Scale    =  1000;
	protected static final int BaseKHz  = 90000;

	public static final String TagFtyp = "ftyp";
	public static final String TagMoov = "moov";
	public static final String TagMdat = "mdat";
	
	public static final String TagMvhd = "mvhd";
	public static final String TagTrak = "trak";
	public static final String TagTkhd = "tkhd";
	public static final String TagEdts = "edts";
	public static final String TagElst = "elst";
	
	public static final String TagMdia = "mdia";
	public static final String TagMdhd = "mdhd";
	public static final String TagHdlr = "hdlr";
	public static final String TagMinf = "minf";
	public static final String TagVmhd = "vmhd";
	public static final String TagDinf = "dinf";
	public static final String TagDref = "dref";
	public static final String TagDUrl = "url ";

	public static final String TagStbl = "stbl";
	public static final String TagStsd = "stsd";
	public static final String TagAvcC = "avcC";
	public static final String TagStts = "stts";
	public static final String TagStss = "stss";
	public static final String TagStsc = "stsc";
	public static final String TagStsz = "stsz";
	public static final String TagStco = "stco";
	
	public static final String TagUdta = "udta";

	public static final String TagWide = "wide";
	public static final String TagFree = "free";
	public static final String TagColr = "colr";
	public static final String TagPasp = "pasp";
	public static final String TagBtrt = "btrt";
	public static final String TagMeta = "meta";
	
	/**
	 * The brand tag is checked at offsets 4 to 7, just after the 32-bit size of the first box. The
	 * header must be at least 8 bytes long.
	 */
	public static boolean isMp4(byte[] header) {
		if(header[  4 ] == 'f' && header[  5 ] == 't' &&
		   header[  6 ] == 'y' && header[  7 ] == 'p')
			return true;
		else
			return false;
	}


	public static Cont createContainer(int creationTime, EncodedDataContainer data) {
		AVCMetadata meta = data.getMetadata();

		// The duration is in Scale units (1/1000 s). mvhd, tkhd and elst use it as is, and mdhd
		// rescales it to BaseKHz.
		int duration = meta.computeTotalDuration(Scale);
		int width    = meta.getSps().width;
		int height   = meta.getSps().height;
		
		Cont cont = new Cont();

		cont.ftyp = new Ftyp("isom", 0x200, new String[] { "isom", "iso2", "avc1", "mp41" });
		cont.moov = new Moov().
		addChild(new Mvhd(creationTime, duration)).
		addChild(new Trak().
			addChild(new Tkhd(creationTime, duration, width, height)).
			addChild(new Edts().
				addChild(new Elst(duration))).
			addChild(new Mdia().
				addChild(new Mdhd(creationTime, duration)).
				addChild(new Hdlr()).
				addChild(new Minf().
					addChild(new Vmhd()).
					addChild(new Dinf().
						addChild(new Dref().
							addChild(new DUrl()))).
					addChild(new Stbl().
						addChild(new Stsd().
							addChild(new Vspl("avc1", width, height).
								addChild(new AvcC(meta)).
								addChild(new Colr()).
								addChild(new Pasp()).
								addChild(new Btrt()))).
						addChild(new Stts(meta)).
						addChild(new Stss(meta)).
						addChild(new Stsc(meta)).
						addChild(new Stsz(meta)).
						addChild(new Stco(meta, cont)))))).
			addChild(new Udta(new String(new byte[90])))
;
		// A free box with no payload adds only an 8-byte header ahead of mdat.
		cont.free = new Free( 0 );
		// The true flag is passed as lengthInsteadOfToken, so the mdat payload is written in the
		// length-prefixed form.
		cont.mdat = new Mdat(data, true);
		
		return cont;
	}
	

	public static byte[] hexToBytes(String s) {
		// The input is taken as pairs of hex digits. An odd length throws StringIndexOutOfBounds
		// on the last pair, and a non-hex character gives -1 from Character.digit.
		byte[] data = new byte[s.length()/2];
		for(int i=0; i<s.length(); i+=2)
			data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
								+ Character.digit(s.charAt(i+1), 16));
		return data;
	}

	public static int hexToInt(String s) {
		if(s == null)   return 0;
	    if(s.length()>8) throw new RuntimeException("Can not convert a Hex String with length > 8 to int");
	    
		int ret = 0;
		for(int i=0; i<s.length(); i+=2) {
			byte c = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character. digit(s.charAt(i+1), 16));
		    // Bytes are packed from the most significant end, so "0A" gives 0x0A000000, not 0x0A.
		    // The input must have an even length.
		    ret |= (c & 0xFF) << 8*(3-i/2);
		}
		
		return ret;
	}
		
	public static int strToInt(String s) {
		if(s == null)   return 0;
	    if(s.length()>4) throw new RuntimeException("Can not convert a String with length > 4 to int");
	    
		int ret = 0;
		for(int i=0; i<s.length(); i++)
			ret |= (s.charAt(i) & 0xFF) << 8*(3-i);

		return ret;
		}


	// --------------------------------------------------------------------
	// Content
	// --------------------------------------------------------------------

	/**
	 * A container of all headers and the ES_Data
	 */
	public static class Cont {
		protected Box ftyp, moov, free, wide, mdat;
		
		/**
		 * Boxes are written in a fixed order: ftyp, moov, wide, free, mdat. A box left null is
		 * skipped.
		 */
		public void write(TypeOutputStream out) throws IOException {
			if(ftyp != null) ftyp.write(out);
			if(moov != null) moov.write(out);
			if(wide != null) wide.write(out);
			if(free != null) free.write(out);
			if(mdat != null) mdat.write(out);
		}
		
		/**
		 * This gives the byte offset at which the mdat box starts. It adds the boxes in the same
		 * order that write() emits them, so the two methods must stay in step. Stco relies on this
		 * value.
		 */
		public int getOffsetToMDat() {
			int offset = 0;
			if(ftyp != null) offset += ftyp.computeSize();
			if(moov != null) offset += moov.computeSize();
			if(wide != null) offset += wide.computeSize();
			if(free != null) offset += free.computeSize();
			return offset;
		}
	}

	// --------------------------------------------------------------------
	// Boxes
	// --------------------------------------------------------------------

	/**
	 * A generic Mp4 container box.
     *<pre>
     * aligned(8) class Box (unsigned int(32) boxtype,
     *   optional unsigned int(8)[16] extended_type){
     *   unsigned int(32) size;
     *   unsigned int(32) type = boxtype;
     *   if (size==1) {
     *    unsigned int(64) largesize;
     *   } else if (size==0) {
     *    // box extends to end of file
     *   }
     *   if (boxtype==‘uuid’) {
     *    unsigned int(8)[16] usertype = extended_type;
     *   }
     * }</pre>
	 */
	public static abstract class Box {
		protected String tag;
		protected List<Box> children = new ArrayList<Box>();
		
		protected Box(String tag) {
			this.tag = tag;
		}
		
		public Box addChild(Box child) {
			children.add(child);
			return this;
		}
		
		/**
		 * The base size is 8 bytes (32-bit size plus 4-byte tag) plus the children. Subclasses add
		 * their own payload bytes. Every override has to match exactly what writeHeader and
		 * writeContent emit, or the size fields and the stco offsets will be wrong.
		 */
		protected int computeSize() {
			int totalSize = 8;
			for(int i=0; i<children.size(); i++)
				totalSize += children.get(i).computeSize();
			return totalSize;
		}


		// Write to out
		public void write(TypeOutputStream out) throws IOException {
			writeHeader(out);
			writeContent(out);
			writeChildren(out);
		}

		public void writeHeader(TypeOutputStream out) throws IOException {
			// The size is computed again for every box on each write, so the cost grows with the
			// depth of the tree.
			out.writeInt(computeSize());
			out.writeStr(tag);
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			// nothing on default
		}

		public void writeChildren(TypeOutputStream out) throws IOException {
			for(int i=0; i<children.size(); i++)
				children.get(i).write(out);
		}
	}


	private static abstract class FullBox extends Box {
		protected int versionFlags;
				
		protected FullBox(String tag, int versionFlags) {
			super(tag);
			this.versionFlags = versionFlags;
		}

		/**
		 * These 4 extra bytes hold the version (8 bits) and flags (24 bits) packed into
		 * versionFlags.
		 */
		protected int computeSize() {
			return super.computeSize() + 4;
		}
		
		public void writeHeader(TypeOutputStream out) throws IOException {
			super.writeHeader(out);
			out.writeInt(versionFlags);
		}
	}
	
	
	// --------------------------------------------------------------------
	
	/**
     *<pre>
     * aligned(8) class FileTypeBox
     *  extends Box(‘ftyp’) {
     *  unsigned int(32) major_brand;
     *  unsigned int(32) minor_version;
     *  unsigned int(32) compatible_brands[]; // to end of the box
     * }
     *</pre>
	 */
	public static class Ftyp extends Box {
		protected int majorBrand, minorBrand;
		protected int[] compBrands;

		private static int[] toInts(String[] arr) {
			int[] res = new int[arr.length];
			for(int i=0; i<arr.length; i++)
				res[i] = strToInt(arr[i]);
			return res;
		}

		public Ftyp(String major, int minor, String[] comps) {
			this(strToInt(major), minor, toInts(comps));
		}
		
		public Ftyp(int major, int minor, int[] comps) {
			super(TagFtyp);
			majorBrand = major;
			minorBrand = minor;
			compBrands = comps;
		}

		protected int computeSize() {
			// The sizes are the major brand, the minor version and 4 bytes for each compatible
			// brand.
			return super.computeSize() + 4 + 4 + compBrands.length*4;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(majorBrand);
			out.writeInt(minorBrand);
			for(int i=0; i<compBrands.length; i++)
				out.writeInt(compBrands[i]);
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class MovieBox
     *  extends Box(’moov’) {
     * }</pre>
	 */
	public static class Moov extends Box {
		public Moov() {
			super(TagMoov);
		}
		
		@Override
		protected int computeSize() {
			return super.computeSize();
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class MediaDataBox
     *  extends Box(’mdat’) {
     *  bit(8) data[]; // to end of box
     * }</pre>
	 */
	public static class Mdat extends Box {
		protected EncodedDataContainer cont;
		protected boolean lengthInsteadOfToken;

		public Mdat(EncodedDataContainer cont, boolean lengthInsteadOfToken) {
			super(TagMdat);
			this.cont = cont;
			this.lengthInsteadOfToken = lengthInsteadOfToken;
		}
		
		protected int computeSize() {
			return super.computeSize() + cont.computeSize();
		}
		
		public void writeContent(TypeOutputStream out) throws IOException {
			cont.write((OutputStream) out, lengthInsteadOfToken);
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class TrackBox
     *  extends Box(’trak’) {
     * }</pre>
	 */
	public static class Trak extends Box {
		public Trak() {
			super(TagTrak);
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class TrackHeaderBox
     *  extends FullBox(’tkhd’, version, flags) {
     *  unsigned int(32) creation_time;
     *  unsigned int(32) modification_time;
     *  unsigned int(32) track_ID;
     *  const unsigned int(32) reserved = 0;
     *  unsigned int(32) duration;
     *  const unsigned int(32)[2] reserved = 0;
     *  template int(16) layer = 0;
     *  template int(16) alternate_group = 0;
     *  template int(16) volume;
     *  const unsigned int(16) reserved = 0;
     *  template int(32)[9] matrix;
     *  unsigned int(32) width;
     *  unsigned int(32) height;
     * }</pre>
	 */
	public static class Tkhd extends FullBox {
		protected static final int FlagEnabled   = 1;
		protected static final int FlagInMovie   = 2;
		protected static final int FlagInPreview = 4;

		protected int creationTime, modificationTime, trackId, duration;
		protected short layer, alternateGroup, volume;
		protected int[] matrix;
		protected int width, height;

		public Tkhd(int creationTime, int duration, int width, int height) {
			super(TagTkhd, FlagEnabled | FlagInMovie);

			trackId        = 1;
			layer          = 0;
			alternateGroup = 0;
			volume         = 0;

			// This is the unity transform in 16.16 fixed point, with 2.30 fixed point in the last
			// element.
			matrix = new int[] {0x00010000, 0, 0,
					            0, 0x00010000, 0,
					            0, 0, 0x40000000};

			this.creationTime     = creationTime;
			this.modificationTime = creationTime;
			this.duration         = duration;
			// The shift overflows int for values of 32768 and above.
			this.width            = width  << 16; // 16.16 fixed point
			this.height           = height << 16; // 16.16 fixed point
		}

		protected int computeSize() {
			return super.computeSize() + 4 + 4 + 4 + 4 + 4 + 4*2 + 2 + 2 + 2 + 2 + 4*9 + 4 + 4;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(creationTime);
			out.writeInt(modificationTime);
			out.writeInt(trackId);
			out.writeInt(0); // reserved
			out.writeInt(duration);

			out.writeLong(0); // reserved
			out.writeShort(layer);
			out.writeShort(alternateGroup);
			out.writeShort(volume);
			out.writeShort((short) 0); // reserved

			for(int i=0; i<matrix.length; i++) out.writeInt(matrix[i]);

			out.writeInt(width);
			out.writeInt(height);
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class EditBox extends Box(’edts’) {
     * }</pre>
	 */
	public static class Edts extends Box {
		public Edts() {
			super(TagEdts);
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class EditListBox extends FullBox(’elst’, version, 0) {
     *  unsigned int(32) entry_count;
     *  for (i=1; i <= entry_count; i++) {
     *   unsigned int(32) segment_duration;
     *   int(32) media_time;
     *   int(16) media_rate_integer;
     *   int(16) media_rate_fraction = 0;
     *  }
     * }</pre>
	 */
	public static class Elst extends FullBox {
		protected int entryCount, segmentDuration, mediaTime;
		protected short mediaRateInt, mediaRateFrac;

		public Elst(int duration) {
			super(TagElst, 0);

			entryCount      = 1;
			mediaTime       = 0;
			mediaRateInt    = 1;
			mediaRateFrac   = 0;
			segmentDuration = duration;
		}

		protected int computeSize() {
			return super.computeSize() + 4 + 4 + 4 + 2 + 2;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(entryCount);
			out.writeInt(segmentDuration);
			out.writeInt(mediaTime);
			out.writeShort(mediaRateInt);
			out.writeShort(mediaRateFrac);
		}
	}
	
	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class MediaBox
     *  extends Box(’mdia’) {
     * }</pre>
	 */
	public static class Mdia extends Box {
		public Mdia() {
			super(TagMdia);
		}
	}
	
	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class MediaInformationBox
     *  extends Box(’minf’) {
     * }</pre>
	 */
	public static class Minf extends Box {
		public Minf() {
			super(TagMinf);
		}
	}
	
	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class DataInformationBox
     *  extends Box(’dinf’) {
     * }</pre>
	 */
	public static class Dinf extends Box {
		public Dinf() {
			super(TagDinf);
		}
	}
	
	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class SampleTableBox
     *  extends Box(’stbl’) {
     * }</pre>
	 */
	public static class Stbl extends Box {
		public Stbl() {
			super(TagStbl);
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class MovieHeaderBox
     *  extends FullBox(’mvhd’, version, 0) {
     *  if (version==1) {
     *   unsigned int(64) creation_time;
     *   unsigned int(64) modification_time;
     *   unsigned int(32) timescale;
     *   unsigned int(64) duration;
     *  } else { // version==0
     *   unsigned int(32) creation_time;
     *   unsigned int(32) modification_time;
     *   unsigned int(32) timescale;
     *   unsigned int(32) duration;
     *  }
     *  template int(32) rate = 0x00010000; // typically 1.0
     *  template int(16) volume = 0x0100; // typically, full volume
     *  const bit(16) reserved = 0;
     *  const unsigned int(32)[2] reserved = 0;
     *  template int(32)[9] matrix = // Unity matrix
     *   { 0x00010000,0,0,0,0x00010000,0,0,0,0x40000000 };
     *  bit(32)[6] pre_defined = 0;
     *  unsigned int(32) next_track_ID;
     * } </pre>
	 */
	public static class Mvhd extends FullBox {
		protected int creationTime, modificationTime, timeScale, duration;
		protected int rate;
		protected short volume;
		protected int[] matrix;
		
		protected int nextTrackId;
		
		/**
		 * Creates a MovieHeaderBox 'mvhd'. 
		 * Sets a default next track id = 2. 
		 *
		 * @param creationTime The creation time
		 * @param duration The duration of the entire movie in milliseconds
		 */
		public Mvhd(int creationTime, int duration) {
			super(TagMvhd, 0);

			timeScale = Scale;
			rate      = 0x00010000;
			volume    = 0x0100;

			matrix = new int[] {0x00010000, 0, 0,
					            0, 0x00010000, 0,
					            0, 0, 0x40000000};
			
			nextTrackId  = 2;
			
			this.creationTime     = creationTime;
			this.modificationTime = creationTime;
			this.duration         = duration;
		}

		protected int computeSize() {
			return super.computeSize() + 4 + 4 + 4 + 4 + 4 + 2 + 2 + 4*2 + 4*9 + 4*6 + 4;
		}
		
		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(creationTime);
			out.writeInt(modificationTime);
			out.writeInt(timeScale);
			out.writeInt(duration);
			
			out.writeInt(rate);
			out.writeShort(volume);
			
			out.writeShort((short) 0);
			out.writeLong(0); // reserved
			
			for(int i=0; i<matrix.length; i++) out.writeInt(matrix[i]);
			for(int i=0; i<6; i++)             out.writeInt(0); // preDefined

			out.writeInt(nextTrackId);
		}
	}
	
	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class MediaHeaderBox extends FullBox(’mdhd’, version, 0) {
     *  if (version==1) {
     *   unsigned int(64) creation_time;
     *   unsigned int(64) modification_time;
     *   unsigned int(32) timescale;
     *   unsigned int(64) duration;
     *  } else { // version==0
     *   unsigned int(32) creation_time;
     *   unsigned int(32) modification_time;
     *   unsigned int(32) timescale;
     *   unsigned int(32) duration;
     *  }
     *  bit(1) pad = 0;
     *  unsigned int(5)[3] language; // ISO-639-2/T language code
     *  unsigned int(16) pre_defined = 0;
     * }</pre>
	 */
	public static class Mdhd extends FullBox {
		protected int creationTime, modificationTime, timeScale, duration;
		protected short language;

		/**
		 * @param creationTime  The creation time
		 * @param duration The duration of the entire movie in milliseconds
		 */
		public Mdhd(int creationTime, int duration) {
			super(TagMdhd, 0);

			this.timeScale = BaseKHz;
			this.language  = 0;
			
			this.creationTime     = creationTime;
			this.modificationTime = creationTime;
			// Milliseconds are converted to the 90 kHz media timescale in long arithmetic to avoid
			// int overflow. For example, 2000 ms gives 2000 * 90000 / 1000 = 180000.
			this.duration         = (int) (duration * (long) BaseKHz / Scale);// Scale->KHz
		}
		
		protected int computeSize() {
			return super.computeSize() + 4 + 4 + 4 + 4 + 2 + 2;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(creationTime);
			out.writeInt(modificationTime);
			out.writeInt(timeScale);
			out.writeInt(duration);
			
			out.writeShort(language);
			out.writeShort((short) 0); // preDefined		
		}
	}
	
	// --------------------------------------------------------------------

    /**
     *<pre>
     * aligned(8) class HandlerBox extends FullBox(’hdlr’, version = 0, 0) {
     *  unsigned int(32) pre_defined = 0;
     *  unsigned int(32) handler_type;
     *  const unsigned int(32)[3] reserved = 0;
     *  string name;
     * }</pre>
	 */
	public static class Hdlr extends FullBox {
		protected int handlerType;
		protected String name;

		public Hdlr() {
			super(TagHdlr, 0);

			handlerType = strToInt("vide"); // video track
			name        = "VideoHandler";
		}
		
		protected int computeSize() {
			// The name is written followed by a NUL terminator, hence the extra + 1. The length
			// uses the platform default charset, so the stream must write the same number of
			// bytes.
			return super.computeSize() + 4 + 4 + (4 * 3) + name.getBytes().length + 1; 
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(0);// preDefined

			out.writeInt(handlerType);			
			for(int i=0; i<3; i++) out.writeInt(0);// reserved
			out.writeStr(name);// string is NULL terminated
			out.write(0);
		}
 	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class VideoMediaHeaderBox extends FullBox(’vmhd’, version = 0, 1) {
     *  template unsigned int(16) graphicsmode = 0; // copy, see below
     *  template unsigned int(16)[3] opcolor = {0, 0, 0};
     * }</pre>
	 */
	public static class Vmhd extends FullBox {
		protected short graphicsMode;
		protected short[] opColor;

		public Vmhd() {
			super(TagVmhd, 1);
			
			opColor = new short[3];
		}
		
		protected int computeSize() {
			return super.computeSize() + 2 + 2*opColor.length;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeShort(graphicsMode);
			
			for(int i=0; i<opColor.length; i++)
				out.writeShort(opColor[i]);
		}
	}
	
	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class DataReferenceBox extends FullBox(’dref’, version = 0, 0) {
     *  unsigned int(32) entry_count;
     *  for (i=1; i <= entry_count; i++) {
     *   DataEntryBox(entry_version, entry_flags) data_entry;
     *  }
     * }</pre>
	 */
	public static class Dref extends FullBox {
		protected int entryCount;
		
		public Dref() {
			super(TagDref, 0);
		}
		
		protected int computeSize() {
			return super.computeSize() + 4;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			// The entry count is taken from the children, so it always matches the entries written
			// after it.
			out.writeInt(children.size());
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class DataEntryUrlBox (bit(24) flags)
     *  extends FullBox(’url ’, version = 0, flags) {
     *  string location;
     * }</pre>
	 */
	public static class DUrl extends FullBox {
		protected static final int FlagSameFile = 1;

		public DUrl() {
			// Flag 1 marks the media data as being in this same file, so no location string
			// follows.
			super(TagDUrl, FlagSameFile);
		}
	}
	
	// --------------------------------------------------------------------

	/**
	 * <pre>
	 * aligned(8) class SampleDescriptionBox (unsigned int(32) handler_type)
	 *  extends FullBox(’stsd’, 0, 0){
	 *  int i ;
	 *  unsigned int(32) entry_count;
	 *  for ( i = 1 ; i <= entry_count ; i++){
	 *   switch (handler_type){
	 *    // for a media stream
	 *    case ’soun ’:
	 *     AudioSampleEntry();
	 *     break ;
	 *    case ’vide ’:
	 *     VisualSampleEntry(); 
	 *     break ;
	 * 
	 *    // for a hint stream
	 *    case ’hint ’:
	 *     HintSampleEntry(); 
	 *     break ;
	 *    case 'meta':
	 *     MetadataSampleEntry();
	 *     break ;
	 *   }
	 *  }
	 * }
	 * </pre>
	 */
	public static class Stsd extends FullBox {
		protected int entryCount;
		
		public Stsd() {
			super(TagStsd, 0);
			
		}
		
		protected int computeSize() {
			return super.computeSize() + 4;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(children.size());
		}
	}
 	
	// --------------------------------------------------------------------

	/**
	 * <pre>
     * class SampleEntry (unsigned int(32) format)
     *  extends Box (format){
     *  const unsigned int(8)[6] reserved = 0;
     *  unsigned int(16) data_reference_index;
     * }
	 * </pre>
	 */
	public static abstract class SampleEntry extends Box {
		protected short dataReferenceIndex;

		public SampleEntry(String tag) {
			super(tag);
			// This is a 1-based index into the dref entries.
			dataReferenceIndex = 1; // Indicates which DataReferenceBox to use to retrieve the sample data
		}
		
		protected int computeSize() {
			return super.computeSize() + 6 + 2;
		}
		
		public void writeHeader(TypeOutputStream out) throws IOException {
			super.writeHeader(out);
			out.write(new byte[6]);// reserved;
			out.writeShort(dataReferenceIndex);
		}
	}
	    	 
	// --------------------------------------------------------------------

	/**
	 * <pre>
     * aligned(8) class VisualSampleEntry(codingname)
     *  extends SampleEntry (codingname){
     *  unsigned int(16) pre_defined = 0;
     *  const unsigned int(16) reserved = 0;
     *  unsigned int(32)[3] pre_defined = 0;
     *  unsigned int(16) width;
     *  unsigned int(16) height;
     *  template unsigned int(32) horizresolution = 0x00480000; // 72 dpi 
     *  template unsigned int(32) vertresolution = 0x00480000; // 72 dpi 
     *  const unsigned int(32) reserved = 0;
     *  template unsigned int(16) frame_count = 1;
     *  string[32] compressorname; // First Byte is the Length
     *  template unsigned int(16) depth = 0x0018; // 24
     *  int(16) pre_defined = -1; 
     *  // other boxes from derived specifications
     *  CleanApertureBox clap; // optional
     *  PixelAspectRatioBox pasp; // optional
     * }
	 * </pre>
	 */
	public static class Vspl extends SampleEntry {
		protected short width, height;

		protected int horizResolution, vertResolution;
		protected short frameCount;
		protected byte[] compressorName;
		protected short depth; // Bit depth (e.g., 24)

		public Vspl(String codingName, int width, int height) {
			super(codingName);
			// The width and height are truncated to 16 bits.
			this.width  = (short) width;
			this.height = (short) height;

			this.horizResolution = 0x00480000;//72dpi
			this.vertResolution  = 0x00480000;//72dpi
			
			this.frameCount      = 1;// default: always 1
			// The compressor name is 32 zero bytes, which means an empty name with a zero length
			// byte.
			this.compressorName  = new byte[32];
			this.depth           = 0x0018;
		}
		
		// ----------------------------------------------------------------
		
		protected int computeSize() {
			return super.computeSize() + 2 + 2 + 4*3 + 2 + 2 +
			       4 + 4 + 4 + 2 + compressorName.length + 2 + 2;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeShort((short) 0);//        2 byte
			out.writeShort((short) 0);//        2 byte
			
			for(int i=0; i<3; i++) out.writeInt(0);
			
			out.writeShort(width);//            2 byte
			out.writeShort(height);//           2 byte
			
			out.writeInt(horizResolution);//    4 byte
			out.writeInt(vertResolution);//     4 byte

			out.writeInt(0);//                 4 byte - reserved (must be 0)
			out.writeShort(frameCount);//       2 byte
			out.write(compressorName);//       32 byte
			out.writeShort(depth);//            2 byte
			out.writeShort((short) -1);//       2 byte
		}
	}


	// --------------------------------------------------------------------

	/**
     *<pre>
     * class AVCConfigurationBox
     *  extends Box(’avcC’) {
     *  AVCDecoderConfigurationRecord() AVCConfig;
     * }
     *
     * aligned(8) class AVCDecoderConfigurationRecord {
     *  unsigned int(8) configurationVersion = 1;
     *  unsigned int(8) AVCProfileIndication;
     *  unsigned int(8) profile_compatibility;
     *  unsigned int(8) AVCLevelIndication;
     *  bit(6) reserved = ‘111111’b;
     *  unsigned int(2) lengthSizeMinusOne;
     *  bit(3) reserved = ‘111’b;
     *  unsigned int(5) numOfSequenceParameterSets;
     *  for (i=0; i< numOfSequenceParameterSets; i++){
     *   unsigned int(16) sequenceParameterSetLength ;
     *   bit(8*sequenceParameterSetLength) sequenceParameterSetNALUnit ;
     *  }
     *  unsigned int(8) numOfPictureParameterSets;
     *  for (i=0; i< numOfPictureParameterSets; i++) {
     *   unsigned int(16) pictureParameterSetLength ;
     *   bit(8*pictureParameterSetLength) pictureParameterSetNALUnit ;
     *  }
     *  if( profile_idc == 100 || profile_idc == 110 ||
     *      profile_idc == 122 || profile_idc == 144 )
     *  {
     *   bit(6) reserved = ’111111’b;
     *   unsigned int(2) chroma_format;
     *   bit(5) reserved = ’11111’b;
     *   unsigned int(3) bit_depth_luma_minus8;
     *   bit(5) reserved = ’11111’b;
     *   unsigned int(3) bit_depth_chroma_minus8;
     *   unsigned int(8) numOfSequenceParameterSetExt;
     *   for (i=0; i< numOfSequenceParameterSetExt; i++) {
     *    unsigned int(16) sequenceParameterSetExtLength;
     *    bit(8*sequenceParameterSetExtLength)
     *     sequenceParameterSetExtNALUnit;
     * } }}</pre>
	 */
	public static class AvcC extends Box {
		public AvcC(AVCMetadata meta) {
			super(TagAvcC);
			
			AVC.SPS sps = meta.getSps();
			avcProfileIndication        = sps.profileIndication;
			profileCompatibility        = sps.profileCompatibility;
			avcLevelIndication          = sps.levelIndication;

			lengthSizeMinusOne          = sps.lengthSizeMinusOne;

			// Each count is cast to a byte, so a list with more than 127 entries gives a negative
			// array size.
			numOfSeqParamSets = (byte) meta.sps.size();
			bytesSeqParamSets = new byte[numOfSeqParamSets][];
			for(int i=0; i<numOfSeqParamSets; i++)
				bytesSeqParamSets[i] = meta.sps.get(i).bytes;

			numOfPicParamSets = (byte) meta.pps.size();
			bytesPicParamSets = new byte[numOfPicParamSets][];
			for(int i=0; i<numOfPicParamSets; i++)
				bytesPicParamSets[i] = meta.pps.get(i).bytes;

			chromaFormat                = sps.chromaFormat;
			bitDepthLumaMinus8          = sps.bitDepthLumaMinus8;
			bitDepthChromaMinus8        = sps.bitDepthChromaMinus8;
			numOfSeqParSetExt           = sps.numOfSeqParSetExt;
		}
		
        protected byte
        	configurationVersion = 1,
            avcProfileIndication,
            profileCompatibility,// constraints and level
            avcLevelIndication,
            // reserved --> version: 6bit, length: 2bit
            lengthSizeMinusOne,
            // reserved --> params: 3bit, count: 5bit            
            numOfSeqParamSets,
            bytesSeqParamSets[][],
            numOfPicParamSets,
            bytesPicParamSets[][],

            // Only set for profile_idc == 100, 110, 122, 144
            chromaFormat,
            // 5bit reserved + 3bit luma - 8
            bitDepthLumaMinus8,
            // 5bit reserved + 3bit chroma - 8
            bitDepthChromaMinus8,
            numOfSeqParSetExt;
        
        protected int computeSize() {
        	// The sizes are: 5 header bytes, 1 PPS count byte, 2 length bytes, the SPS and PPS NAL
        	// bytes, 1, 2, and then 4 for the high-profile extension (only for those profiles) + 1.
        	// This sum has to match the bytes writeContent emits for the profile in use.
        	return super.computeSize() + 5 + 1 + 2 + size(bytesSeqParamSets) + 1 + 2 + size(bytesPicParamSets) +
        	       ((avcProfileIndication == 100 ||
        	         avcProfileIndication == 110 ||
        	         avcProfileIndication == 122 ||
        	         avcProfileIndication == 144) ? 4 : 0) + 1;
        }
        private static int size(byte[][] b) {
        	int l = 0;
            for(int i=0; i<b.length; i++)
            	l += b[i].length;
            return l;
        }        
		
		public void writeContent(TypeOutputStream out) throws IOException {
			out.write(configurationVersion);// 8 bit integer - 1
			out.write(avcProfileIndication);
			out.write(profileCompatibility);
			out.write(avcLevelIndication);

			// The reserved high bits must be set to 1. OR-ing with 0xFC keeps only the two low
			// bits of the value.
			out.write(lengthSizeMinusOne | 0xFC); // Lower two bit
			
			// The three reserved high bits are set to 1. The SPS count goes in the low five bits,
			// so at most 31 sets can be signalled.
			out.write(numOfSeqParamSets | 0xE0); // Lower five bit
			for(int i=0; i<numOfSeqParamSets; i++) {
				out.writeShort((short) bytesSeqParamSets[i].length);
				out.write(       bytesSeqParamSets[i]);
			}

			out.write(numOfPicParamSets);
			for(int i=0; i<numOfPicParamSets; i++) {
				// Each PPS is written with one trailing zero byte, and the length written counts
				// that byte. computeSize includes only 2 bytes per table besides the NAL bytes.
				out.writeShort((short) (bytesPicParamSets[i].length + 1));
				out.write(             (bytesPicParamSets[i]));
				out.write(0);
			}
			
			// The extension fields are written only for these profile_idc values.
			if(avcProfileIndication == 100 ||
			   avcProfileIndication == 110 ||
			   avcProfileIndication == 122 ||
			   avcProfileIndication == 144) {

				out.write(chromaFormat | 0xFC); // Lower two bit
				out.write(bitDepthLumaMinus8 | 0xF8); // Lower three bit
				out.write(bitDepthChromaMinus8 | 0xF8); // Lower three bit
				out.write(numOfSeqParSetExt);
			}
		}
	}		
	
	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class TimeToSampleBox
     *  extends FullBox(’stts’, version = 0, 0) {
     *  unsigned int(32) entry_count;
     *  int i;
     *  for (i=0; i < entry_count; i++)
     *  {
     *   unsigned int(32) sample_count;
     *   unsigned int(32) sample_delta;
     *  }
     * }</pre>
	 */
	public static class Stts extends FullBox {
		protected List<Sample> entries;
		
		
		protected static class Sample {
			int sampleCount, sampleDelta;

			public Sample(int count, int delta) {
				this.sampleCount  = count;
				this.sampleDelta  = delta;
			}
		}
		
		
		public Stts(AVCMetadata meta) {
			super(TagStts, 0);

			entries = new LinkedList<Sample>();

			// Stts entries are built by run-length encoding the gaps between pts values of sample
			// NALUs. The first sample only sets base. The second fixes the first delta with n = 1.
			// Each later sample with the same delta extends the run. For example, pts 0, 3000,
			// 6000, 9000 gives one run with n = 3 and delta 3000.
			int n = 0;
			long base = -1, delta = -1;
			for(AVC.NALU<?> nalu : meta.nalus) {
				if(!nalu.naluType.isSample())
					continue;

				if(base == -1)
					base = nalu.pts;
				else if(delta == -1) {
					delta = nalu.pts - base;
					base = nalu.pts;
					n = 1;
				} else if(delta == nalu.pts - base) {
					base = nalu.pts;
					n++;
				} else {
					entries.add(new Sample(n, (int) delta));
					delta = nalu.pts - base;
					base  = nalu.pts;
					n  = 1;
				}
			}

			// This closes the last open run. If fewer than two samples were seen, delta is still
			// -1 here.
			entries.add(new Sample(n, (int) delta));
			// One more entry is added with half the last delta and a count of 1. The total sample
			// count across the stts entries is then one more than the number of differences
			// measured, which matches the number of samples.
			entries.add(new Sample( 1, (int) (delta / 2)));
		}
		
		protected int computeSize() {
			return super.computeSize() + 4 + entries.size() * 8;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(entries.size());
			for(int i=0; i<entries.size(); i++) {
				out.writeInt(entries.get(i).sampleCount);
				out.writeInt(entries.get(i).sampleDelta);
			}
		}		
	}
	
	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class SyncSampleBox
     *  extends FullBox(’stss’, version = 0, 0) {
     *  unsigned int(32) entry_count;
     *  int i;
     *  for (i=0; i < entry_count; i++) {
     *   unsigned int(32) sample_number;
     *  } 
     * }</pre>
	 */
	public static class Stss extends FullBox {
		protected List<Integer> entries;

		public Stss(AVCMetadata meta) {
			super(TagStss, 0);

			entries = new LinkedList<Integer>();
			
			// Sync sample numbers are 1-based and count only sample NALUs. A sync NALU that is not
			// itself a sample takes the number of the last sample counted before it, or 0 if none
			// has been counted yet.
			int nr = 0;
			for(AVC.NALU<?> nalu : meta.nalus) {
				if(nalu.naluType.isSample())
					nr++;

				if(nalu.naluType.isSync())
					entries.add(nr);
			}
		}
		
		protected int computeSize() {
			return super.computeSize() + 4 + entries.size() * 4;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(entries.size());
			for(int i=0; i<entries.size(); i++)
				out.writeInt(entries.get(i));
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class SampleToChunkBox
     *  extends FullBox(’stsc’, version = 0, 0) {
     *  unsigned int(32) entry_count;
     *  for (i=1; i <= entry_count; i++) {
     *   unsigned int(32) first_chunk;
     *   unsigned int(32) samples_per_chunk;
     *   unsigned int(32) sample_description_index;
     *  }
     * }</pre>
	 */
	public static class Stsc extends FullBox {
		protected List<ChunkMapping> entries;

		protected static class ChunkMapping {
			int firstChunk, samplesPerChunk, sampleDescriptionIndex; 

			public ChunkMapping(int firstChunk, int samplesPerChunk, int sampleDescriptionIndex) {
				this.firstChunk            = firstChunk;
				this.samplesPerChunk       = samplesPerChunk;
				this.sampleDescriptionIndex = sampleDescriptionIndex;
			}
		}
		
		public Stsc(AVCMetadata meta) {
			super(TagStsc, 0);
			entries = new LinkedList<ChunkMapping>();
			
			int firstChunk = 1;
			// A new entry is only added when the samples-per-chunk count changes. Runs of chunks
			// with equal counts share one entry that points to their first chunk. Chunk numbering
			// starts at 1.
			for(Iterator<AVCMetadata.Chunk> itr=meta.chunks.iterator(); itr.hasNext(); firstChunk++) {
				AVCMetadata.Chunk chunk = itr.next();

				ChunkMapping cm = entries.isEmpty() ? null : entries.get(entries.size() - 1);
				if((cm == null) || (cm.samplesPerChunk != chunk.sampleCount))
					entries.add(new ChunkMapping(firstChunk, chunk.sampleCount, 1));
			}	
		}
		
		protected int computeSize() {
			return super.computeSize() + 4 + entries.size() * 12;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(entries.size());
			for(int i=0; i<entries.size(); i++) {
				out.writeInt(entries.get(i).firstChunk);
				out.writeInt(entries.get(i).samplesPerChunk);
				out.writeInt(entries.get(i).sampleDescriptionIndex);
			}		
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class SampleSizeBox
     *  extends FullBox(’stsz’, version = 0, 0) {
     *  unsigned int(32) sample_size;
     *  unsigned int(32) sample_count;
     *  unsigned int(32) entry_size[sample_count];
     * }</pre>
	 */
	public static class Stsz extends FullBox {
		protected int sampleSize;
		protected List<Integer> entries;

		public Stsz(AVCMetadata meta) {
			super(TagStsz, 0);

			entries = new LinkedList<Integer>();
			// A sampleSize of 0 means each sample's size is listed separately in entries.
			sampleSize = 0;

			// Non-sample NALUs are added into the size of the next sample NALU, so each entry
			// holds that sample together with the NALUs before it. Any bytes after the last sample
			// are not recorded.
			int size = 0;
			for(AVC.NALU<?> nalu : meta.nalus) {
				size += nalu.getTotalSize();

				if(nalu.naluType.isSample()) {
					entries.add(size);
					size = 0;
				}
			}	
		}
		
		protected int computeSize() {
			return super.computeSize() + 4 + 4 + entries.size() * 4;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(sampleSize);
			out.writeInt(entries.size());
			
			for(int i=0; i<entries.size(); i++)
				out.writeInt(entries.get(i));
		}
	}

	// --------------------------------------------------------------------

	/**
     *<pre>
     * aligned(8) class ChunkOffsetBox
     *  extends FullBox(’stco’, version = 0, 0) {
     *  unsigned int(32) entry_count;
     *  int i;
     *  for (i=0; i < entry_count; i++) {
     *   unsigned int(32) chunk_offset;
     *  }
     * }</pre>
	 */
	public static class Stco extends FullBox {
		protected List<Integer> entries;
		/**
		 * This is the container this box sits in. getOffsetToMDat() is asked for again on every
		 * write, so moving or resizing any box ahead of mdat changes the written offsets.
		 */
		protected Cont cont;

		public Stco(AVCMetadata meta, Cont cont) {
			super(TagStco, 0);

			this.cont  = cont;
			entries = new LinkedList<Integer>();

			// Offsets are collected relative to the start of the mdat payload. Each entry is added
			// before its chunk's size is added, so the first chunk is at 0. For example, chunk
			// sizes 500 and 300 give entries 0 and 500.
			int totalOffset = 0;
			for(Iterator<AVCMetadata.Chunk> itr=meta.chunks.iterator(); itr.hasNext();
			)	{
				entries.add(totalOffset);

				AVCMetadata.Chunk chunk = itr.next();
				totalOffset += chunk.chunkSize;
			}
		}
		
		protected int computeSize() {
			// The first 4 bytes hold the entry count, followed by 4 bytes for each chunk offset,
			// as 32-bit offsets.
			return super.computeSize() + 4 + entries.size() * 4;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(entries.size());//4
			for(int i=0; i<entries.size(); i++) {//4*n
				// Each chunk offset is absolute in the file: the bytes of every box before mdat,
				// plus the 8-byte mdat header (size and tag), plus the chunk's offset inside the
				// mdat payload. It is computed at write time because moov, which holds this box,
				// must be complete before its own size is known.
				out.writeInt(cont.getOffsetToMDat() + 4 + 4 + entries.get(i));
			}
		}
	}


	// --------------------------------------------------------------------

	/**
     *<pre>    
     * aligned(8) class UserDataBox extends Box(’udta’){
     * }</pre>
	 */
	public static class Udta extends Box {
		protected byte custom[];

		public Udta(String userData) {
			super(TagUdta);
			custom = userData.getBytes();
		}

		protected int computeSize() {
			return super.computeSize() + custom.length; 
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.write(custom);
		}
	}

	// --------------------------------------------------------------------

	/**
    *<pre>
    * aligned(8) class UserDataBox extends Box(’wide’){
    * }</pre>
	*/
	public static class Wide extends Box {
		protected byte custom[];

		public Wide() {
			super(TagWide);
			custom = new byte[0];
		}

		protected int computeSize() {
			return super.computeSize() + custom.length; 
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.write(custom);
		}
	}

	// --------------------------------------------------------------------

	public static class Colr extends Box {
		protected int colorParameterType;
		protected short primariesIdx, transferFunctionIdx, matrixIdx;

		public Colr() {
			super(TagColr);
			
			colorParameterType     = strToInt("nclx");
			primariesIdx           = 0x01;
			transferFunctionIdx    = 0x01;
			matrixIdx              = 0x01;
		}
		
		protected int computeSize() {
			// The primaries, transfer and matrix values are each 16 bits, followed by one byte for
			// full_range_flag and the reserved bits.
			return super.computeSize() + 4 + 2 + 2 + 2 + 1;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(colorParameterType);
			out.writeShort(primariesIdx);
			out.writeShort(transferFunctionIdx);
			out.writeShort(matrixIdx);

			out.write(0); // full_range_flag and reserved bits
		}
	}

	// --------------------------------------------------------------------

	public static class Pasp extends Box {
		protected int hSpacing, vSpacing;

		public Pasp() {
			super(TagPasp);

			hSpacing = 1;
			vSpacing = 1;
		}
		
		protected int computeSize() {
			return super.computeSize()  + 4 + 4;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(hSpacing);
			out.writeInt(vSpacing);			
		}
	}	

	// --------------------------------------------------------------------

	public static class Btrt extends Box {
		protected int bufferSize;
		protected int maxBitRate, avgBitRate;

		public Btrt() {
			super(TagBtrt);
			
			maxBitRate = 2029954;
			avgBitRate = maxBitRate;
		}
		
		protected int computeSize() {
			return super.computeSize()  + 4 + 4 + 4;
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.writeInt(bufferSize);
			out.writeInt(maxBitRate);
			out.writeInt(avgBitRate);			
		}
	}	

	// --------------------------------------------------------------------

	public static class Free extends Box {
		protected byte empty[];

		public Free(int freeSpace) {
			super(TagFree);
			empty = new byte[freeSpace];
		}

		protected int computeSize() {
			return super.computeSize() + empty.length; 
		}

		public void writeContent(TypeOutputStream out) throws IOException {
			out.write(empty);
		}
	}
    
}
