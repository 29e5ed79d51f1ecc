/*
 * Parses a JPEG tables stream made of an SOI marker, then DQT and DHT segments, then EOI. The
 * result is quantization tables and DC and AC Huffman tables in the forms the javax.imageio JPEG
 * plugin accepts. The constructor reads one marker at a time and appends the tables from each
 * segment to the matching public array. Any other marker throws DataLoadingException. The input
 * stream is closed in every case.
 */
package com.dalvelia.data.nondicom.svs.tiff.decoder;

import com.dalvelia.data.DataLoadingException;
import com.dalvelia.utils.stream.TypeInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGQTable;

public class JpegTables {

	/**
	 * These are the two-byte JPEG marker codes for start of image, quantization table, Huffman
	 * table and end of image.
	 */
	private static final int SOI = 0xffd8;
	private static final int DQT = 0xffdb;
    private static final int DHT = 0xffc4;
    private static final int EOI = 0xffd9;
	
	public JPEGQTable[] qTables = null;
	public JPEGHuffmanTable[] dcHuffmanTables = null;
	public JPEGHuffmanTable[] acHuffmanTables = null;
	
	public JpegTables(byte[] bits, int len) throws IOException {
		final boolean isLe = bits[1] == 0xff;
		ByteArrayInputStream byteIn = new ByteArrayInputStream(bits, 0, len);
		final TypeInputStream in = new TypeInputStream(byteIn, isLe);
		
		try {
			// The value is masked so the marker compares as an unsigned 16-bit number.
			int tag = in.readShort() & 0xFFFF;
	        if (tag != SOI) {
	            throw new DataLoadingException(null, "Image decoding exception", "SOI expected, but found " +
	                    Integer.toHexString(tag), null);
	        }
	        boolean read = true;
	        while (read) {
	            // Each pass reads the marker that starts the next segment; only EOI ends the loop.
	            tag = in.readShort() & 0xFFFF;
	            switch (tag) {
	            case DQT:
	            	// A later DQT segment adds its tables after the earlier ones.
	            	this.qTables = append(this.qTables, this.readDQT(in));
	                break;
	            case DHT:
	            	HuffmanTable tbls = this.readDCT(in);
	            	this.dcHuffmanTables = append(this.dcHuffmanTables, tbls.huffs);
	            	this.acHuffmanTables = append(this.acHuffmanTables, tbls.acHuffs);
	                break;
	            case EOI:
	            	read = false;
	                break;
	            default:
	                throw new DataLoadingException(null, "Image decoding exception", "DQT or DHT expected, but found " +
	                                Integer.toHexString(tag), null);
	            }
			}
		} finally {
			in.close();
		}
	}
	
	private static <T> T[] append(T[] a, T[] b) {
		// An empty b returns a unchanged, which may still be null, and a null a returns b itself.
		// Otherwise both arrays are copied into a new one with a's entries first.
		if (b.length == 0) return a;
		if (a == null) return b;
		T[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
	
	/**
	 * For each row-major position of an 8x8 block, this gives the index of that coefficient in the
	 * order the segment stores it, as the loop in readDQT uses it.
	 */
	private static final int[] zigzag = { 
		 0,  1,  5,  6, 14, 15, 27, 28,
		 2,  4,  7, 13, 16, 26, 29, 42,
		 3,  8, 12, 17, 25, 30, 41, 43,
		 9, 11, 18, 24, 31, 40, 44, 53,
		10, 19, 23, 32, 39, 45, 52, 54,
		20, 22, 33, 38, 46, 51, 55, 60,
		21, 34, 37, 47, 50, 56, 59, 61,
		35, 36, 48, 49, 57, 58, 62, 63
	};
	
	private JPEGQTable[] readDQT(TypeInputStream in) throws IOException {
		// The segment length counts its own two bytes, so those are subtracted before the table
		// bytes are counted.
		int lQ = in.readShort() & 0xFFFF;
        lQ -= 2;
        List<JPEGQTable> huffs = new ArrayList<JPEGQTable>();
        while (lQ > 0) {
            int pQtQ = in.read();
            lQ -= 1;
            // The high nibble gives the precision: 0 means 8-bit entries, and any other value
            // means 16-bit entries.
            int pQ = (pQtQ >> 4)& 0xFF;
            int tQ = pQtQ & 0xFF;
            
            int[] quants = new int[64];
            
            if (pQ == 0) {
            	in.readBytes(quants);
            } else {
            	in.readShorts(quants);
            }
            // Example: a segment with length 67 leaves 65 bytes. One header byte and 64 one-byte
            // entries bring that to 0, so exactly one table is read.
            lQ -= (1 + pQ) * 64;
            
            int[] regular = new int[64];
            // This reorders the entries into the row-major order that JPEGQTable expects.
            for (int i=0;i<regular.length;i++) regular[i] = quants[zigzag[i]];
            
            huffs.add(new JPEGQTable(regular));
        }
        return huffs.toArray(new JPEGQTable[huffs.size()]);
	}
	
	protected class HuffmanTable {
		public JPEGHuffmanTable[] huffs;
		public boolean isDc;
		public JPEGHuffmanTable[] acHuffs = new JPEGHuffmanTable[0];
		public HuffmanTable(JPEGHuffmanTable[] huffs, boolean isDc) {
			this.huffs = huffs;
			this.isDc = isDc;
		}
	}
	
	/**
	 * Reads one DHT segment, which may hold several tables. Each table is a class/id byte, 16 code
	 * counts and the code values, and it is sorted into the DC list or the AC list.
	 */
	private HuffmanTable readDCT(TypeInputStream in) throws IOException {
		int lQ = in.readShort() & 0xFFFF;
        lQ -= 2;
        boolean isDc = false;
        
        List<JPEGHuffmanTable> huffs = new ArrayList<JPEGHuffmanTable>();
        List<JPEGHuffmanTable> acHuffs = new ArrayList<JPEGHuffmanTable>();
        while (lQ > 0) {
            int tCtH = in.read();
            lQ -= 1;
            // A class nibble of 0 marks a DC table; any other value is treated as AC.
            int tC = (tCtH >> 4)& 0xFF;
            int tH = tCtH & 0xFF;
            
            isDc = tC == 0;
            
            // The 16 entries count the codes of each bit length from 1 to 16, and their sum gives
            // how many code values follow.
            short[] lengths = new short[16];
            in.readBytes(lengths);
            
            lQ -= lengths.length;
            
            int length = 0;
            for (int i=0;i<lengths.length;i++) length += lengths[i];
            
            short[] values = new short[length];
            in.readBytes(values);

            // Example: counts that add up to 12 use 1 + 16 + 12 = 29 bytes of the segment.
            lQ -= length;
            
            (isDc ? huffs : acHuffs).add(new JPEGHuffmanTable(lengths, values));
        }
        // The DC list goes in huffs and the AC list in acHuffs; either may be empty, and append
        // then leaves the matching field unchanged.
        HuffmanTable result = new HuffmanTable(huffs.toArray(new JPEGHuffmanTable[huffs.size()]), true);
        result.acHuffs = acHuffs.toArray(new JPEGHuffmanTable[acHuffs.size()]);
        return result;
	}
	
}
