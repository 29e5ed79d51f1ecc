package com.dalvelia.data.nondicom.svs.tiff;

import com.dalvelia.data.nondicom.svs.tiff.decoder.Decoder;
import com.dalvelia.data.nondicom.svs.tiff.decoder.ImageIODecoder;
import com.dalvelia.data.nondicom.svs.tiff.decoder.JpegTables;
import com.dalvelia.data.nondicom.svs.tiff.decoder.SlimDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.stream.ImageInputStream;

/** 
 * Pixel data of a TIFF image. 
 */
public abstract class TiffPixelData {
	
	/** Width of the image in pixels.*/
	protected int imgWi;
	/** Height of the image in pixels.*/
	protected int imgHi;
	/** The TIFF compression code.*/
	protected int compr;
	/** Width of the tile in pixels.*/
	protected int tileWi;
	/** Height of the tile in pixels.*/
	protected int tileHi;
	/** Amount of tile columns in the image.*/
	protected int tileCo;	
	/** (Optional) JpegTables.*/
	protected JpegTables jpegTables;

	/**
	 * @param wi the image width
	 * @param hi the image height
	 * @param cp the TIFF compression code
	 * @param tbl (optional) the JpegTables for decompression (only for compression type=JPEG)
	 */
	public TiffPixelData(int wi, int hi, int cp, JpegTables tbl) {
		imgWi = wi;
		imgHi = hi;
		compr = cp;
		jpegTables = tbl;
	}
	
	public int getWidth() {
		return imgWi;
	}

	public int getHeight() {
		return imgHi;
	}
	
	public int getTileWidth() {
		return tileWi;
	}
	
	public int getTileHeight() {
		return tileHi;
	}
	
	/**
	 * @return the amount of tile columns
	 */
	public int getTileCols() {
		return tileCo;
	}
	
	/**
	 * @return {@code true} unless pixel data is being recompressed in the
	 * background and not fully available yet.
	 */
	public boolean pixelAvailable() {
		return true;
	}

	public void doPrefetch() {
		// do nothing
	}
	
	/**
	 * @return the progress (for background compression tasks).
	 * Returns -1 if there are no background tasks active.
	 */
	public double getProgress() {
		return -1;
	}
	
	/** 
	 * Get the raw compressed byte data for the given tile.
	 * @param tileIdx the zero-based tile number
	 * @return the compressed data
	 */
	public abstract byte[] getData(int tileIdx);

	/**
	 * Get the uncompressed image for the given tile.
	 * @param tileIdx the zero-based tile number
	 * @return the image tile
	 */
	public BufferedImage getImage(int tileIdx) {
		return getImage(getData(tileIdx));
	}

	/**
	 * @param tileData the tile data to uncompress
	 * @return the uncompressed image
	 */
	public BufferedImage getImage(byte[] tileData) {
		// Every failure, including an unsupported code, ends in a null return rather than an
		// exception, so callers must check for null.
		try {
			switch(compr) {
				case 1: // none
					return decompressNone(tileData);
				case 5: // LZW
					return decompressLZW(tileData);
				case 7: // JPEG
					return decompressJpg(tileData);
				case 1024: // zip
					return decompressZip(tileData);
				default:
					System.out.println("Not implemented compression: "+compr);
			}
		}
		catch(Throwable th) {
			th.printStackTrace();
		}
		return null;		
	}

	/**
	 * @param tileData the tile data to uncompress
	 * @param w the image width
	 * @param h the image height
	 * @return a decoder for the tile data, or {@code null} if the compression
	 * is not supported
	 */
	public Decoder getDecoder(byte[] tileData, int w, int h) {
		try {
			switch(compr) {
				// Only JPEG (7) goes to SlimDecoder on the raw bytes; the other supported codes
				// decode a full BufferedImage first and wrap it.
				case 1: 	return new ImageIODecoder(getImage(tileData));
				case 5: 	return new ImageIODecoder(getImage(tileData));
				case 7: 	return new SlimDecoder(tileData,w,h);
				case 1024: 	return new ImageIODecoder(getImage(tileData));
				default:
					System.out.println("Not implemented compression: "+compr);
			}
		}
		catch(Throwable th) {
			th.printStackTrace();
		}
		return null;		
	}	
	
	protected BufferedImage decompressNone(byte[] ibData) throws IOException {
		// The result is always tile-sized 3-byte BGR, so the input must hold at least
		// tileWi*tileHi*3 bytes, e.g. 786432 for a 512x512 tile. Any extra bytes are ignored.
		BufferedImage bImg = new BufferedImage(getTileWidth(),getTileHeight(),BufferedImage.TYPE_3BYTE_BGR);
		byte[] pBits = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
		System.arraycopy(ibData,0,pBits,0,pBits.length);
		return bImg;
	}

	protected BufferedImage decompressLZW(byte[] ibData) throws IOException {
		// LZW decoding is not supported
		return null;
	}

	protected BufferedImage decompressJpg(byte[] ibData) throws IOException {
		// The reader is chosen by sniffing the content; if no reader matches, null is returned.
		ImageInputStream is = ImageIO.createImageInputStream(new ByteArrayInputStream(ibData));
		
        final Iterator<ImageReader> iter = ImageIO.getImageReaders(is);
        if (!iter.hasNext()) return null;
        
        ImageReader reader = iter.next();
        ImageReadParam param = reader.getDefaultReadParam();
        // The reader is opened forward-only and ignores metadata, and it uses this stream until it
        // is disposed.
        reader.setInput(is, true, true);
        // Abbreviated JPEG tiles carry no tables of their own. The tables from the TIFF JpegTables
        // tag are supplied only when the reader accepts a JPEGImageReadParam.
        if (param instanceof JPEGImageReadParam && jpegTables != null) {
            ((JPEGImageReadParam) param).setDecodeTables(jpegTables.qTables, jpegTables.dcHuffmanTables, jpegTables.acHuffmanTables);
        }
        BufferedImage bi;
    	try {
    		bi = reader.read(0, param);
        } finally {
            // Dispose and close run even when read throws.
            reader.dispose();
            is.close();
        }
		
		return bi;
	}

	protected BufferedImage decompressZip(byte[] ibData) throws IOException {
		try {
			 Inflater decompresser = new Inflater();
			 decompresser.setInput( ibData );
			 // The initial capacity is only a hint; the stream grows as needed.
			 ByteArrayOutputStream bos = new ByteArrayOutputStream(  ibData.length );
			 byte[] buf = new byte[1024];
			 // only the bytes of one tile are used by decompressNone
			 long limit = (long) getTileWidth() * (long) getTileHeight() * 3L;
			 while (!decompresser.finished() && bos.size() < limit) {
				int count = decompresser.inflate(buf);
				// truncated or incomplete data: no further progress possible
				if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) return null;
				// The last chunk is clipped, so bos never holds more than limit bytes.
				bos.write(buf, 0, (int) Math.min(count, limit - bos.size()));
			 }
			 decompresser.end();
			 bos.close();
			 byte [] unCompData = bos.toByteArray();
			 // The inflated bytes are read as an uncompressed BGR tile.
			 return decompressNone(unCompData);
		} catch (DataFormatException df) {
			df.printStackTrace();
		}
		return null;		
	} 
		
}
