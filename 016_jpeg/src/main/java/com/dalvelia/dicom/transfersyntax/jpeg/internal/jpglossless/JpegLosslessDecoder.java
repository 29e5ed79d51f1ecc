package com.dalvelia.dicom.transfersyntax.jpeg.internal.jpglossless;

import com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegDecoder;
import com.dalvelia.dicom.transfersyntax.jpeg.internal.jpgls.DecoderException;

import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * Decoder of lossless JPEG, Huffman coded (process 14, ITU T.81 Annex H) with any of the
 * predictors 1 to 7 and point transform; components sampled 1x1, interleaved in one scan or one
 * scan each.
 */
public class JpegLosslessDecoder extends JpegDecoder {

	private static final int SOI = 0xffd8;
	private static final int SOF3 = 0xffc3;
	private static final int DHT = 0xffc4;
	private static final int DRI = 0xffdd;
	private static final int SOS = 0xffda;
	private static final int EOI = 0xffd9;

	/** Huffman table (T.81 F.2.2.3), by the code lengths and values of its DHT segment. */
	protected static class HuffmanTable {
		int[] maxCode = new int[18];
		int[] valPtr = new int[17];
		int[] minCode = new int[17];
		int[] values;
	}

	protected FrameHeader frameHeader;
	protected HuffmanTable[] tables = new HuffmanTable[4];
	protected int restartInterval;
	protected int marker;

	// scan data bits
	protected int bitBuf;
	protected int bitCnt;
	protected int scanMarker;

	/**
	 * Reads the segments up to the first scan; the decoder starts anew on every call.
	 */
	public void readHeader() throws IOException {
		bufferCursor = bufferLength = BUFFER_LENGTH;
		frameHeader = null;
		restartInterval = 0;
		if (get16() != SOI)
			throw new DecoderException("Not a JPEG file");
		marker = nextMarker();
		while (marker != SOS && marker != EOI) {
			readSegment();
			marker = nextMarker();
		}
		if (frameHeader == null)
			throw new DecoderException("No lossless frame header (SOF3)");
	}

	public FrameHeader getHeader() {
		return frameHeader;
	}

	public void readImageOneComponent(WritableRaster raster) throws IOException {
		readImage(raster);
	}

	/**
	 * Decodes all scans into the raster, component i into band i.
	 */
	public void readImage(WritableRaster raster) throws IOException {
		while (marker != EOI) {
			if (marker == SOS) {
				decodeScan(raster);
				marker = scanMarker != 0 ? scanMarker : nextMarker();
			} else {
				readSegment();
				marker = nextMarker();
			}
		}
	}

	protected int nextMarker() throws IOException {
		int b = get8();
		while (true) {
			while (b != 0xff)
				b = get8();
			while (b == 0xff)
				b = get8();
			if (b != 0)
				return 0xff00 | b;
		}
	}

	protected void readSegment() throws IOException {
		switch (marker) {
		case SOF3:
			frameHeader = new FrameHeader();
			frameHeader.read(this);
			break;
		case DHT:
			readHuffmanTables();
			break;
		case DRI:
			get16();
			restartInterval = get16();
			break;
		default:
			if ((marker & 0xfff0) == 0xffc0 && marker != 0xffc8 && marker != 0xffcc)
				throw new DecoderException("Not a lossless Huffman coded JPEG, frame marker " + Integer.toHexString(marker));
			skip(get16() - 2);
		}
	}

	protected void readHuffmanTables() throws IOException {
		int left = get16() - 2;
		while (left > 0) {
			int tcth = get8();
			HuffmanTable t = new HuffmanTable();
			int[] bits = new int[17];
			int n = 0;
			for (int l = 1; l <= 16; l++) {
				bits[l] = get8();
				n += bits[l];
			}
			t.values = new int[n];
			for (int i = 0; i < n; i++)
				t.values[i] = get8();
			// codes of one length are consecutive, each length continues the previous one doubled
			int code = 0, k = 0;
			for (int l = 1; l <= 16; l++) {
				t.valPtr[l] = k;
				t.minCode[l] = code;
				code += bits[l];
				k += bits[l];
				t.maxCode[l] = bits[l] == 0 ? -1 : code - 1;
				code <<= 1;
			}
			t.maxCode[17] = Integer.MAX_VALUE;
			tables[tcth & 3] = t;
			left -= 17 + n;
		}
	}

	protected void decodeScan(WritableRaster raster) throws IOException {
		get16(); // length
		int ns = get8();
		int[] band = new int[ns];
		HuffmanTable[] tab = new HuffmanTable[ns];
		for (int i = 0; i < ns; i++) {
			int id = get8();
			tab[i] = tables[get8() >> 4];
			for (int c = 0; c < frameHeader.components.length; c++)
				if (frameHeader.components[c].id == id)
					band[i] = c;
		}
		int predictor = get8();
		get8(); // Se
		int pt = get8() & 0x0f;
		bitCnt = 0;
		scanMarker = 0;

		int w = frameHeader.imageWidth;
		int h = frameHeader.imageHeight;
		int[][] prev = new int[ns][w];
		int[][] cur = new int[ns][w];
		int[] row = new int[w * ns];
		int start = 1 << (frameHeader.bitsPerSample - pt - 1);
		int mcus = 0;
		boolean firstLine = true;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (restartInterval > 0 && mcus == restartInterval) {
					// restart marker: the bits of the interval end, prediction starts anew
					bitCnt = 0;
					if (scanMarker == 0)
						nextMarker();
					scanMarker = 0;
					mcus = 0;
					firstLine = true;
				}
				mcus++;
				for (int i = 0; i < ns; i++) {
					int px;
					if (firstLine)
						px = x == 0 ? start : cur[i][x - 1];
					else if (x == 0)
						px = prev[i][0];
					else
						px = predict(predictor, cur[i][x - 1], prev[i][x], prev[i][x - 1]);
					cur[i][x] = (px + decodeDiff(tab[i])) & 0xffff;
				}
			}
			for (int i = 0; i < ns; i++) {
				for (int x = 0; x < w; x++)
					row[x * ns + i] = cur[i][x] << pt;
				int[] t = prev[i];
				prev[i] = cur[i];
				cur[i] = t;
			}
			firstLine = false;
			if (ns == 1)
				raster.setSamples(0, y, w, 1, band[0], row);
			else
				for (int i = 0; i < ns; i++)
					for (int x = 0; x < w; x++)
						raster.setSample(x, y, band[i], row[x * ns + i]);
		}
	}

	/** Prediction of T.81 table H.1 from the sample left (a), above (b) and above left (c). */
	protected static int predict(int predictor, int a, int b, int c) {
		switch (predictor) {
		case 1: return a;
		case 2: return b;
		case 3: return c;
		case 4: return a + b - c;
		case 5: return a + ((b - c) >> 1);
		case 6: return b + ((a - c) >> 1);
		case 7: return (a + b) >> 1;
		default: return 0;
		}
	}

	/** The difference (T.81 H.1.2.2): its category by Huffman code, then that many bits. */
	protected int decodeDiff(HuffmanTable t) throws IOException {
		if (t == null)
			throw new DecoderException("Huffman table missing");
		int code = readBit();
		int l = 1;
		while (code > t.maxCode[l]) {
			code = (code << 1) | readBit();
			l++;
		}
		if (l > 16)
			throw new DecoderException("Bad Huffman code");
		int ssss = t.values[t.valPtr[l] + code - t.minCode[l]];
		if (ssss == 0)
			return 0;
		if (ssss == 16)
			return 32768;
		int v = 0;
		for (int i = 0; i < ssss; i++)
			v = (v << 1) | readBit();
		return v < (1 << (ssss - 1)) ? v - (1 << ssss) + 1 : v;
	}

	/** Next bit of the scan data; a stuffed 0 after 0xFF is dropped, from a marker on zeros follow. */
	protected int readBit() throws IOException {
		if (bitCnt == 0) {
			bitBuf = 0;
			if (scanMarker == 0) {
				int b = get8();
				if (b == 0xff) {
					int b2 = get8();
					while (b2 == 0xff)
						b2 = get8();
					if (b2 != 0)
						scanMarker = 0xff00 | b2;
					else
						bitBuf = 0xff;
				} else
					bitBuf = b;
			}
			bitCnt = 8;
		}
		return (bitBuf >> --bitCnt) & 1;
	}
}
