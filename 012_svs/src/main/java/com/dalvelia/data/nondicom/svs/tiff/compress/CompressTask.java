/*
 * Runs as one worker thread that compresses, in place, every tile of a given row in a shared tile
 * array. It uses Deflate when compMethod is 1024 and JPEG when it is 7; any other value leaves the
 * tiles unchanged. A pool hands a row to the thread through compress, which wakes run. After
 * finishing that row, run reports back through notifyReady. The thread keeps a running total of
 * the compressed output size, and terminate ends its loop.
 */
package com.dalvelia.data.nondicom.svs.tiff.compress;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

public class CompressTask extends Thread {
	
	protected CompressTasks cts;
	protected byte[][] tiles;
	protected int tileCo;
	protected int compMethod;
	protected boolean running = true;
	/**
	 * A value of -1 means idle; any value of 0 or more is a row waiting to be compressed. It is
	 * read and written only while holding this object's monitor.
	 */
	protected int rowToProcess = -1;
	
	/**
	 * This total is updated only by this thread, one tile at a time.
	 */
	public long bytesCompressed = 0;
	
	public CompressTask(CompressTasks cts, byte[][] tiles, int tileCo, int compMethod) {
		super("COMPR-"+System.currentTimeMillis());
		this.cts = cts;
		this.tiles = tiles;
		this.tileCo = tileCo;
		this.compMethod = compMethod;
	}

	/**
	 * Each pass waits up to 60 s for the next call to compress or terminate unless a row is
	 * already pending, then compresses that row and reports back as ready.
	 */
	public void run() {
		while (running) {
			boolean done = false;
			synchronized(this) {
				if (rowToProcess < 0) {
					try {
						// The timeout lets the loop recheck running at least once a minute even if
						// no notify arrives.
						wait(60000);
					} catch (Throwable th) {}
				}
				try {
					if (rowToProcess >= 0) compress_(rowToProcess);
				} catch (Throwable th) {
					th.printStackTrace();
				}
				done = rowToProcess >= 0;
				rowToProcess = -1;
			}
			// Reported only after a row has been compressed, so the pool sees this thread as
			// ready again.
			if (running && done) cts.notifyReady(this);
		}
	}
	
	/**
	 * The row is set before notify inside the monitor, so the worker either finds it on its next
	 * check or is woken from wait.
	 */
	public synchronized void compress(int row) {
		this.rowToProcess = row;
		this.notify();
	}
	
	protected void compress_(int row) throws IOException {
		if (this.compMethod == 1024) {
			this.compressZip(row);
		} else if (this.compMethod == 7) {
			this.compressJpg(row);
		}
	}
	
	protected void compressZip(int row){
		byte[] buffer = new byte[1024];
		for (int c=0;c<tileCo;c++){
			// Tiles are stored row by row, with tileCo tiles per row; for example, with tileCo 4,
			// row 2 and c 1 give index 9.
			byte[] raw = tiles[c + row*tileCo];
			Deflater deflater = new Deflater();
		    deflater.setInput(raw);
		    
		    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(raw.length);
		    deflater.finish();
		    // Output is drained in chunks of up to 1024 bytes until the deflater reports that all
		    // input has been written.
		    while (!deflater.finished()) {
		    	int count = deflater.deflate(buffer);
		    	outputStream.write(buffer, 0, count);
		    }
		    try {
		    	outputStream.close();
		    } catch (Throwable th) {
		    	th.printStackTrace();
		    }
		    byte[] compr = outputStream.toByteArray();
		    tiles[c + row*tileCo] = compr;
		    bytesCompressed += compr.length;
		}
	}
	
	protected void compressJpg(int row) throws IOException {
		// The image size is fixed at 512 by 512 BGR, and each tile is copied straight into its
		// buffer, so a tile may hold at most 786432 bytes.
		BufferedImage bImg = new BufferedImage(512, 512, BufferedImage.TYPE_3BYTE_BGR);
		byte[] pixels = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
		for (int c=0;c<tileCo;c++){
			byte[] raw = tiles[c + row*tileCo];
			for (int i=0;i<raw.length;i++) pixels[i] = raw[i];
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(raw.length);
			ImageIO.write(bImg, "jpg", outputStream);
		    
		    byte[] compr = outputStream.toByteArray();
		    tiles[c + row*tileCo] = compr;
		    bytesCompressed += compr.length;
		}
	}
	
	public synchronized void terminate() {
		running = false;
		notify();
	}
}
