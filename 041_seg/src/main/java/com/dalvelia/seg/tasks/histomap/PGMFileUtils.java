/*
 * Reads and writes binary greyscale PGM ("P5") files. readFile checks the magic bytes, then parses
 * width, height and maximum value, skipping runs that start with '#'. The remaining bytes are
 * returned as raw samples without decoding. The short[] writer packs values big-endian and hands
 * them to the byte writer. The byte writer finds the largest sample, drops to one byte per sample
 * when every value is below 256, and writes a newline-separated header.
 */
package com.dalvelia.seg.tasks.histomap;

import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes pgm files.
 */
public class PGMFileUtils {
	
	protected static final byte Magic1 = (byte)'P';
	protected static final byte Magic2 = (byte)'5';
	
	public static class PGMFile {
		public int width;
		public int height;
		public int maxVal;
		public byte[] vals;
	}
	
	public static PGMFile readFile(File file) throws IOException {
		PGMFile pgmFile = new PGMFile();
		// A one-element array acts as an out parameter, so readNumber can return both the parsed
		// value and the new position.
		Integer[] result = new Integer[1];
		byte[] raw = FileUtils.readFile(file);
		
		if ((raw[0] == Magic1) && (raw[1] == Magic2)) {
			// ok, pgm file.
			int pos = 3;
			pos = skipComments(raw, pos);
			pos = readNumber(raw, pos, result);
			pgmFile.width = result[0];
			pos = skipComments(raw, pos);
			pos = readNumber(raw, pos, result);
			pgmFile.height = result[0];
			pos = skipComments(raw, pos);
			pos = readNumber(raw, pos, result);
			pgmFile.maxVal = result[0];
			pos = skipComments(raw, pos);
			
			// Every byte after the header becomes a sample, one or two bytes each according to
			// maxVal; they are not decoded here.
			pgmFile.vals = new byte[raw.length - pos];
			System.arraycopy(raw, pos, pgmFile.vals, 0, pgmFile.vals.length);
			
			
		} else {
			throw new IOException("Invalid file header. No PGM file.");
		}
		
		return pgmFile;
	}

	private static int skipComments(byte[] raw, int pos) {
		// For each '#', skips the bytes up to the next whitespace and the whitespace run after it,
		// repeating while another '#' follows.
		while (raw[pos] == '#') {
			pos++;
			while (!isWhitespace(raw[pos])) {
				pos++;
			}
			while (isWhitespace(raw[pos])) {
				pos++;
			}
		}
		return pos;
	}

	private static int readNumber(byte[] raw, int pos, Integer[] result) {
		int start = pos;
		// Reads bytes up to the next whitespace, then skips the whitespace so pos lands on the
		// next token.
		while (!isWhitespace(raw[pos])) {
			pos++;
		}
		int end = pos;
		while (isWhitespace(raw[pos])) {
			pos++;
		}
		result[0] = Integer.parseInt(new String(raw, start, end-start));
		return pos;
	}

	private static boolean isWhitespace(byte b) {
		if ((b == ' ') ||
				(b == '\n') ||
				(b == '\t') ||
				(b == '\r') ||
				(b == '\n')) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes a pgm file.
	 */
	public static void writeFile(File file, int width, int height, short[] vals) throws IOException {
		byte[] buff = new byte[vals.length*2];
		for (int i=0 ; i<vals.length ; i++) {
			buff[i*2] = (byte)((vals[i] >> 8) & 0xff);
			buff[(i*2)+1] = (byte)(vals[i] & 0xff);
		}
		writeFile(file, width, height, 2, buff);
	}

	public static void writeFile(File file, int width, int height, int bytesPerSample, byte[] vals) throws IOException {
		int maxVal = 0;
		// Any bytesPerSample other than 1 is treated as two big-endian bytes per sample.
		if (bytesPerSample == 1) {
			for (int i=0 ; i<vals.length ; i++) {
				int unsignedVal = (vals[i] & 0xff);
				if (unsignedVal > maxVal) {
					maxVal = unsignedVal;
					// Nothing can exceed 0xff, so the scan stops early.
					if (maxVal == 0xff) {
						break;
					}
				}
			}
		} else {
			if ((vals.length % 2) != 0) {
				throw new IOException("Buffer with 2 bytes per sample has to be of even number.");
			}
			for (int i=0 ; i<vals.length/2 ; i++) {
				int unsignedVal = (vals[i*2] & 0xff) << 8;
				unsignedVal |= (vals[i*2 + 1] & 0xff);
				if (unsignedVal > maxVal) {
					maxVal = unsignedVal;
					if (maxVal == 0xffff) {
						break;
					}
				}
			}
			// The high bytes are all zero here, so keeping each low byte suffices. For example,
			// the pair 0x00 0x64 becomes 0x64, which is 100.
			if (maxVal < 256) {
				// we don't need 2byte per val.
				byte[] tmp = new byte[vals.length/2];
				for (int i=0 ; i<vals.length/2 ; i++) {
					tmp[i] = vals[i*2 + 1];
				}
				vals = tmp;
			}
		}
		
		FileOutputStream fileOut = new FileOutputStream(file);
		fileOut.write(Magic1);
		fileOut.write(Magic2);
		fileOut.write('\n');
		
		// The header is width, height and maximum value, each followed by a newline, and the
		// samples start right after it.
		String header = (""+width+'\n'+height+'\n'+maxVal+'\n');
		fileOut.write(header.getBytes());
		
		fileOut.write(vals);
		fileOut.close();
	}

}
