/*
 * Walks a TIFF stream forward one image directory at a time, relying on mark and reset to revisit
 * bytes it has passed. posCurr tracks the absolute file offset and posMark the offset of the last
 * mark. skip moves to an absolute offset and rewinds to the mark when the target lies behind.
 * nextImage reads the header once, then for each directory reads its entries, fetches out-of-line
 * values in offset order, loads each tile or strip as raw bytes and marks the stream after them.
 * peekHeader resolves only the first directory and resets the stream.
 */
package com.dalvelia.data.nondicom.svs.tiff;

import com.dalvelia.data.nondicom.svs.tiff.decoder.JpegTables;
import com.dalvelia.utils.IntHashtable;
import com.dalvelia.utils.queue.SortedQueue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TiffParser
{
	protected static final boolean Dbg = false;

	protected InputStream in;

	protected static final int LittleEndian = 0;
	protected static final int BigEndian    = 1;
	protected int order ;
	protected boolean isLe;

	protected boolean end = false;
	/**
	 * posCurr counts bytes taken from the stream since its start, which serves as the file offset;
	 * posMark is posCurr at the last mark.
	 */
	protected long posCurr = 0;
	protected long posMark;
	protected long posIFDStart;
	protected long posIFDEnd;
	protected long posIFDNext;
	protected long posTagEnd;

	/**
	 * Scratch space for the header and the current directory, enlarged by read(int,int) when a
	 * directory needs more room.
	 */
	protected byte[] buf = new byte[4096];
	protected int bufPos = 0;
	protected int bufAva = 0;

	protected List<TiffEntry> tagsAvail = new ArrayList<TiffEntry>();
	/**
	 * Entries whose values still sit at an offset, ordered by that offset.
	 */
	protected SortedQueue<TiffEntry> tagsPending = new SortedQueue<TiffEntry>();

	/**
	 * Pending entries keyed by value offset across all directories, so a later entry pointing at
	 * the same offset reuses the earlier entry and its value.
	 */
	protected IntHashtable<TiffEntry> tagsShared = new IntHashtable<TiffEntry>();

	public TiffParser(InputStream in)
	{
		this.in = in;
	}

	/**
	 * Needs a stream that supports mark and reset; the stream returns to where it stood before the
	 * call.
	 */
	public Map<TiffTag, TiffEntry> peekHeader() throws IOException
	{
		in.mark(Integer.MAX_VALUE);
		handleImgFileHeader();
		handleImgFileDirectory();
		Map<TiffTag, TiffEntry> tags = handleImgFileTags();
		in.reset();
		return tags;
	}

	public TiffLoDImage nextImage() throws IOException
	{
		// end is set once a directory's next offset is 0, so the call after the last image returns
		// null.
		if (end) return null;

		if (posCurr == 0)
		{
			handleImgFileHeader();

			// Marking after the 8-byte header keeps the header out of every later rewind.
			in.mark(Integer.MAX_VALUE);
			posMark = posCurr;
		}
		
		handleImgFileDirectory();
		Map<TiffTag, TiffEntry> tags = handleImgFileTags();
		TiffPixelData data = handleImgPixels(tags);
		TiffLoDImage img = new TiffLoDImage(tags, data);
		// In some cases posTagEnd > posIFDEnd
		long endOfImg = Math.max(posIFDEnd, posTagEnd);
		// Moves past both the directory and its values before marking, so the next rewind cannot
		// land inside this image's metadata.
		skip(endOfImg);

		in.mark(Integer.MAX_VALUE);
		posMark = posCurr;

		return img;
	}

	/**
	 * Returns true only when the stream is empty; a header that starts with neither II nor MM
	 * throws.
	 */
	protected boolean handleImgFileHeader() throws IOException
	{
		// d[0..1]  0x4d4d = Big Endian 0x4949 = Little Endian
		// d[2..3]  identifier 42 for TIFF
		// d[4..7]  offset of FID in file
		int read = in.read(buf, 0, 8);
		if (read == -1) return true;
		posCurr += 8;

		bufAva = 8;
		bufPos = 0;

		if (buf[0] == 'I' && buf[1] == 'I') order = LittleEndian;
		else if (buf[0] == 'M' && buf[1] == 'M') order = BigEndian;
		else
		{
			throw new RuntimeException("Can not determine byte order");
		}
		isLe = order == LittleEndian;

		posIFDNext = SvsUtils.readInt(buf, 4, isLe);
		return false;
	}

	protected void handleImgFileDirectory() throws IOException
	{
		// Values left unresolved by an earlier directory are printed and discarded.
		if (tagsPending.peek() != null)
		{
			System.out.println("Warning! Pending entries not empty!");
			while (tagsPending.peek() != null)
			{
				System.out.println("  "+tagsPending.remove());
			}
		}
		tagsAvail.clear();

		skip(posIFDNext);
		posIFDStart = posCurr;

	    read(0, 2);
	    // Masked so that counts above 32767 stay positive.
	    int cnt = SvsUtils.readShort(buf, 0, isLe) & 0xFFFF;
	    for (int c = 0; c < cnt; c ++)
	    {
	    	// Entries land in buf after the 2-byte count, so the whole directory sits in buf; 15
	    	// entries fill bytes 2 to 181, and the next-directory offset is read at 182.
	    	int entryOff = c * 12 + 2;
	    	read(entryOff, 12);
	    	int tagId = SvsUtils.readShort(buf, entryOff  , isLe) & 0xFFFF;
	    	int typeId= SvsUtils.readShort(buf, entryOff + 2, isLe) & 0xFFFF;
	    	int count = SvsUtils.readInt(buf, entryOff + 4, isLe) & 0xFFFFFFFF;
	    	int valueAdr = SvsUtils.readInt(buf, entryOff + 8, isLe) & 0xFFFFFFFF;

	    	TiffType type = TiffType.get(typeId);
	    	TiffTag tag = TiffTag.get(tagId);

	    	// An offset already held by a pending entry returns that entry, whether or not it is
	    	// resolved yet.
	    	TiffEntry entry = tagsShared.get(valueAdr);
	    	if (entry == null)
	    	{
	    		entry = new TiffEntry(tag, type, valueAdr, count);
	    		if (entry.isPending())
	    		{
	    			tagsPending.add(entry);
	    			tagsShared.put(valueAdr, entry);
	    		}
	    	}
	    	tagsAvail.add(entry);
	    }
	    // This is the offset of the 4-byte next-directory field, just past the last entry.
	    posIFDEnd = posCurr;
	    read(cnt * 12 + 2, 4);
	    int offset = SvsUtils.readInt(buf, cnt * 12 + 2, isLe);
	    posIFDNext = offset;
	    // Zero marks the last directory; nextImage checks end before any further directory is
	    // read.
	    if (offset == 0)
	    {
	    	end = true;
	    	posIFDNext = Long.MAX_VALUE;
	    }
	}

	protected Map<TiffTag, TiffEntry> handleImgFileTags() throws IOException
	{
		// Rewinds to the mark so every pending offset lies ahead, and ascending offset order then
		// keeps skip moving forward.
		reset();
	    while (tagsPending.peek() != null)
	    {
	    	TiffEntry e = tagsPending.remove();
			skip(e.adr);
			byte[] data = readBlock((long)e.len * e.typ.getBytesPerValue());
			e.setValue(data, isLe);
	    }
	    posTagEnd = posCurr;
	    Map<TiffTag, TiffEntry> tags = new HashMap<TiffTag, TiffEntry>();
		// A tag listed twice in one directory keeps its last entry.
		for (int i = 0; i < tagsAvail.size(); i++)
		{
			tags.put(tagsAvail.get(i).tag, tagsAvail.get(i));
		}
		return tags;
	}

	/**
	 * Tile layout is chosen whenever TileOffset is present; otherwise strip tags are read.
	 */
	protected TiffPixelData handleImgPixels(Map<TiffTag, TiffEntry> tags) throws IOException
	{
		TiffEntry tileOffs = tags.get(TiffTag.TileOffset);
		if (tileOffs != null)
		{
			return handleImgPixelsTile(tags);
		}
		return handleImgPixelsStripe(tags);
	}

	/**
	 * Needs image size, Compression, tile offsets, byte counts and tile size; JpegTables is
	 * optional.
	 */
	protected TiffPixelData handleImgPixelsTile(Map<TiffTag, TiffEntry> tags) throws IOException
	{
		TiffEntry imgWi = tags.get(TiffTag.ImageWidth);
		TiffEntry imgHi = tags.get(TiffTag.ImageHeight);
		TiffEntry compr = tags.get(TiffTag.Compression);
		TiffEntry tileOffs = tags.get(TiffTag.TileOffset);
		TiffEntry tileLens = tags.get(TiffTag.TileByteCounts);
		TiffEntry tileWi = tags.get(TiffTag.TileWidth);
		TiffEntry tileHi = tags.get(TiffTag.TileLength);
		TiffEntry jpgTables = tags.get(TiffTag.JpegTables);
		int iWi = (Integer)imgWi.getValue();
		int iHi = (Integer)imgHi.getValue();

		int comp = (Integer)compr.getValue();
		int[] tOffs = (int[])tileOffs.getValue();
		int[] tLens = (int[])tileLens.getValue();
		int tHi = (Integer)tileHi.getValue();
		int tWi = (Integer)tileWi.getValue();
		JpegTables jpegTables = jpgTables != null ? (JpegTables)jpgTables.getValue() : null;

		reset();

		TiffPixelDataTile ti = new TiffPixelDataTile(iWi, iHi, comp, jpegTables, tWi, tHi, tOffs.length);
		for (int i = 0; i < tOffs.length; i ++)
		{
			long tOff = tOffs[i] & 0xFFFFFFFF;
			long tLen = tLens[i] & 0xFFFFFFFFL;
			// A tile stored before the current position forces a rewind to the mark, and each
			// block is read whole into memory.
			if (tOff < posCurr) reset();
			skip(tOff);
			byte[] img = readBlock(tLen);
			ti.setTile(i, img);
		}
		return ti;
	}

	protected TiffPixelData handleImgPixelsStripe(Map<TiffTag, TiffEntry> tags) throws IOException
	{
		TiffEntry imgWi = tags.get(TiffTag.ImageWidth);
		TiffEntry imgHi = tags.get(TiffTag.ImageHeight);
		TiffEntry compr = tags.get(TiffTag.Compression);
		TiffEntry stripOffs = tags.get(TiffTag.StripOffset);
		TiffEntry stripLens = tags.get(TiffTag.StripByteCnt);
		TiffEntry stripHi = tags.get(TiffTag.RowsPerStrip);
		TiffEntry jpgTables = tags.get(TiffTag.JpegTables);
		int iWi = (Integer)imgWi.getValue();
		int iHi = (Integer)imgHi.getValue();

		int comp = (Integer)compr.getValue();
		// A single strip has its offset and length stored inline as one Integer, so each is
		// wrapped into a one-element array.
		int[] sOffs = stripOffs.getValue() instanceof int[] ? (int[])stripOffs.getValue() : new int[]{(Integer)stripOffs.getValue()};
		int[] sLens = stripLens.getValue() instanceof int[] ? (int[])stripLens.getValue() : new int[]{(Integer)stripLens.getValue()};
		int sHi = (Integer)stripHi.getValue();
		JpegTables jpegTables = jpgTables != null ? (JpegTables)jpgTables.getValue() : null;

		reset();

		TiffPixelDataStrip si = new TiffPixelDataStrip(iWi, iHi, comp, jpegTables, sHi, sOffs.length);
		for (int i = 0; i < sOffs.length; i ++)
		{
			long tOff = sOffs[i] & 0xFFFFFFFF;
			long tLen = sLens[i] & 0xFFFFFFFFL;
			if (tOff < posCurr) reset();
			skip(tOff);
			byte[] img = readBlock(tLen);
			si.setStrip(i, img);
		}
		return si;
	}

	protected void reset() throws IOException
	{
		in.reset();
		posCurr = posMark;
	}

	/**
	 * Takes an absolute offset; a target behind posCurr rewinds to the mark first, and a target
	 * still behind the mark is printed and ignored, leaving the position unchanged.
	 */
	protected void skip(long adr) throws IOException
	{
	 	long skip = adr - posCurr;
	 	if (skip < 0)
	 	{
	 		reset();
	 		skip = adr - posCurr;
	 	}
	 	if (skip < 0)
	 	{
	 		System.out.println("Severe error skip is < 0: " + skip);
	 		return;
	 	}
		while (skip > 0)
		{
			long n = in.skip(skip);
			// InputStream.skip may skip nothing before the end, so one byte is read to tell end of
			// stream from a stall.
			if (n <= 0)
			{
				if (in.read() < 0) throw new EOFException();
				n = 1;
			}
			skip -= n;
			posCurr += n;
		}
	}

	protected void read(int off, int len) throws IOException
	{
		// Grows buf while keeping its first off bytes; a 400-entry directory needs 2 + 4800 = 4802
		// bytes, which exceeds the initial 4096.
		if (off + len > buf.length)
	    {
			byte[] bufN = new byte[off + len];
			System.arraycopy(buf, 0, bufN, 0, off);
			buf = bufN;
	    }
	    read(buf, off, len);
	}

	protected void read(byte[] b, int off, int len) throws IOException
	{
	    while (len > 0)
	    {
	    	int read = in.read(b, off, len);
	    	if (read < 0) throw new EOFException();
	    	off += read;
	    	len -= read;
	    	posCurr += read;
	    }
	}

	/**
	 * Reads exactly len bytes in chunks of at most 64 KiB, so memory grows only with the data
	 * actually read; a length of 0 gives an empty array, and a length too large for a Java array
	 * throws.
	 */
	private byte[] readBlock(long len) throws IOException
	{
		if (len < 0 || len > Integer.MAX_VALUE - 8) throw new IOException("Invalid block length: " + len);
		int chunkSize = (int)Math.min(len, 65536);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		long remaining = len;
		while (remaining > 0)
		{
			int read = in.read(chunk, 0, (int)Math.min(remaining, chunk.length));
			if (read < 0) throw new EOFException();
			out.write(chunk, 0, read);
			remaining -= read;
			posCurr += read;
		}
		return out.toByteArray();
	}

	protected String dbgAdr()
	{
		// Zero-padded to eight hex digits, so offset 0x1a2b gives 00001a2b.
		String adr = Long.toHexString(posCurr);
		return ("00000000"+adr).substring(adr.length());
	}
}
