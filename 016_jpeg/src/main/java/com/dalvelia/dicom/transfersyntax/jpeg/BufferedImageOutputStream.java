/*
 * Writes decoded pixel data into a BufferedImage's raster in row-major order, storing one sample
 * per pixel into band 0. The byte form packs a fixed number of bytes per sample before storing: 1
 * for byte buffers, 2 for short buffers and 4 otherwise. The int forms store each int as one
 * sample. All forms share the x/y cursor, so calls can be mixed.
 */
package com.dalvelia.dicom.transfersyntax.jpeg;

import com.dalvelia.utils.stream.IIntegerOutputStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;

public class BufferedImageOutputStream extends OutputStream implements IIntegerOutputStream {
	protected WritableRaster target;
	protected int width;
	protected int height;
	/**
	 * Starts at -1 because every write form advances the column before storing, so the first
	 * sample lands at (0,0).
	 */
	protected int x = -1;
	protected int y = 0;
	protected int samples;
	protected int s = 0;
	protected int sample;

	public BufferedImageOutputStream(BufferedImage bi) {
		super();
		this.width = bi.getWidth();
		this.height = bi.getHeight();
		this.target = bi.getRaster();
		DataBuffer db = bi.getData().getDataBuffer();
		if (db instanceof DataBufferByte) {
			samples=1;
		} else
		if ((db instanceof DataBufferShort) ||
				(db instanceof DataBufferUShort)) {
			samples=2;
		} else {
			samples=4;
		}
		s = 0;
	}

	@Override
	public void write(int b) throws IOException {
		// Bytes arrive most significant first: for a 2-byte sample, 0x01 then 0x2c gives 0x012c
		// (300).
		sample = (sample << 8) | (b & 0xff);
	
		s++;
		if (s==samples) {
			s = 0;
			x++;
			if (x>=width) {
				x=0;
				y++;
			}
			// s was just reset to 0, so the sample always goes to band 0.
			target.setSample(x, y, s, sample);
			sample = 0;
		}
	}

	
	/**
	 * Advances to the next position before writing, like the array form.
	 */
	public void write(int b, int bytesUsed) throws IOException {
		x++;
		if (x>=width) {
			x=0;
			y++;
		}
		target.setSample(x, y, 0, b);
	}

	public void write(int[] b, int bytesUsed) throws IOException {
		write(b, 0, b.length, bytesUsed);
	}

	@Override
	public void write(int[] b, int off, int len, int bytesUsed) throws IOException {
		for (int i=off;i<off+len;i++) {
			x++;
			if (x>=width) {
				x=0;
				y++;
			}
			target.setSample(x, y, 0, b[i]);
		}
	}
}
