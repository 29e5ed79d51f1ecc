package com.dalvelia.data.nondicom.svs.tiff;

import com.dalvelia.data.nondicom.svs.tiff.compress.CompressTasks;
import com.dalvelia.data.nondicom.svs.tiff.decoder.Decoder;
import com.dalvelia.data.nondicom.svs.tiff.decoder.JpegTables;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

/** 
 * With strip based TIFF files, large strips are converted to tiles (512x512) upon
 * activation of the {@link #doPrefetch()} method or retrieval of the pixel data.
 */
public class TiffPixelDataStrip extends TiffPixelData {

	protected static final int eventRendererDirty = EventManager.getEventId("rendererDirty");	
	
	public static final int TileSize = 512;
	
	/** Height of the strips in pixels.*/
	protected int stripHi;
	/** The strip buffers.*/
	protected byte[][] strips;

	/** Whether the strip is split into 512x512 tiles on the fly*/
	protected boolean virtualSplit=false;
	/** The 512x512 tile buffers */
	protected byte[][] vTiles = null;
	/** prefetch thread */
	protected Prefetcher prefetcher;
	/** fraction of rows recompressed; -1 before recompression started */
	protected double progress = -1;
	
	
	/**
	 * sh is the strip height in rows, and stripNum is the number of strips.
	 */
	public TiffPixelDataStrip(int wi, int hi, int cp, JpegTables tbl, int sh, int stripNum) {
		super(wi, hi, cp, tbl);
		
		stripHi = sh;
		strips = new byte[stripNum][];
		tileWi = wi;
		tileHi = sh;
		// Long arithmetic avoids int overflow for wide images.
		long memSize = (long) sh * (long) wi; //strips are loaded in memory
		// A strip above 262144 pixels is served as virtual 512x512 tiles. The width is capped at
		// 512 and the height is forced to 512.
		if(memSize > TileSize * TileSize) { //>512x512 are tiled on demand (also see tileStrips)
			virtualSplit = true;
			if(tileWi > TileSize) tileWi = TileSize;
			tileHi = TileSize;
		}
		// Ceiling division: wi=1300 with tileWi=512 gives 3 columns.
		tileCo = wi / tileWi;
		if(((double) wi / tileWi) - tileCo > 0) tileCo ++;		
	}
	
	public void setStrip(int stripIdx, byte[] data) {
		strips[stripIdx] = data;
	}
	
	@Override
	public byte[] getData(int tileIdx) {
		if(virtualSplit) {
			// This uses the same monitor as Prefetcher, so only one conversion ever runs. The
			// strips are dropped afterwards to free memory.
			synchronized(this) {
				if(vTiles == null) {
					vTiles = tileStrips(EventManager.getInstance());
					strips = null;
				}
			}
			// In split mode the index refers to the virtual tile grid, not to strips.
			return vTiles[tileIdx];
		}
		
		return strips[tileIdx];
	}
	
	@Override
	public boolean pixelAvailable() {
		if(!virtualSplit) return true;
			
		if(vTiles != null) return true;
		
		return false;
	}
	
	@Override
	public synchronized void doPrefetch() {
		if(!virtualSplit) return;
		
		//dispatch a background recompression thread
		if(prefetcher == null && vTiles == null) {
			prefetcher = new Prefetcher(EventManager.getInstance());
			prefetcher.start();
		}
	}
	
	protected class Prefetcher extends Thread {
		protected EventManager man;
		protected Prefetcher(EventManager man) { this.man = man; }
		public void run() {
			synchronized(TiffPixelDataStrip.this) {
				if(vTiles == null) {
					vTiles = tileStrips(man);
					strips = null;
					notifyProgress(man);
				}
			}
		}
	}
	
	public double getProgress() {
		return progress;
	}


	/**
	 * Converts the strips to appropriately sized tiles.
	 * @param man the EventManager for posting update progress events
	 * @return the tile data buffers
	 */
	protected byte[][] tileStrips(EventManager man) {
		// Ceiling division, as for tileCo.
		int tileRo = imgHi / tileHi;
		if(((double) imgHi / tileHi) - tileRo > 0) tileRo ++;
	
		byte[][] tiles = new byte[tileCo * tileRo][];
		byte[][] rowTiles = new byte[tileCo][];
		
		//smaller images are recompressed with zip, large ones with jpeg
		Decoder dec=null;
		// Below 100,000,000 pixels the tiles are recompressed with zip (1024), otherwise with JPEG
		// (7); 10000x10000 lands exactly on the limit and uses JPEG.
		int recompression = ((long) imgWi * imgHi) < 100000000L ? 1024 : 7;
		
		//background compression
		CompressTasks comprs = new CompressTasks(tiles,tileCo, recompression);

		try {
			int row = 0;
			for(; row < imgHi; row++) {
				// This is a fraction in [0,1), updated per row and read by getProgress.
				progress = (double) row / (double) imgHi;
	
				if((row % TileSize) == 0) {//new row of tiles
					for(int col=0; col < tileCo; col++) {
						// A full row of tile buffers is allocated; tiles keeps them and rowTiles
						// is the decode target. Using TileSize matches tileHi, since tileHi is
						// TileSize whenever virtualSplit is set.
						tiles[col + ((row / TileSize) * tileCo)] = rowTiles[col] = new byte[TileSize * TileSize * 3];
					}
				}
				
				// A decoder is created at the first row of each strip and then fed row by row.
				if((row % stripHi) == 0) dec = getDecoder(strips[row/stripHi],imgWi,imgHi);
				dec.decode(rowTiles,imgWi,row);
				
				if(((row + 1) % TileSize) == 0) {//end of tile row
					// This compresses the tile row just completed, e.g. row 511 gives tile row 0.
					comprs.compress((row + 1) / TileSize - 1);
					notifyProgress(man);
				}
			}
			//last tile row
			comprs.compress(row / TileSize);
		}	
		catch(Throwable th) {
			th.printStackTrace();
		}
		finally {
			//stop comprs threadpool
			comprs.terminate();
		}
		
		long bytesJpgCompressed = 0;
		for(int x = 0; x < strips.length; x++) bytesJpgCompressed += strips[x].length;
		long bytesZipCompressed = comprs.getTotalCompressedBytes();
		long bytesUnCompressed = (long) imgWi * imgHi * 3;
		System.out.println("Memory: jpg="+(bytesJpgCompressed / 1048576)+"MB zip="+(bytesZipCompressed / 1048576)+"MB raw="+(bytesUnCompressed / 1048576)+"MB ("+recompression+")");
	
		// This must follow recompression so that getImage decodes the new tiles with the new codec
		// instead of the strip format.
		compr = recompression;
		
		return tiles;
	}

	protected void notifyProgress(EventManager man) {
		IEvent update = man.createEvent(eventRendererDirty);
		update.setDestination(null,"ren");
		update.sendAsync();
	}

	public String toString() {
		return "STRIP ("+strips.length+") h="+stripHi;
	}	
		
}
