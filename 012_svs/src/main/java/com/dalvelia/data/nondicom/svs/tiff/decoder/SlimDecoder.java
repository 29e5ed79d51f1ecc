package com.dalvelia.data.nondicom.svs.tiff.decoder;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import slim.texture.io.JPEGDecoder;

/**
 * Decodes images with the Slim JPEG decoder
 *
 */
public class SlimDecoder extends Decoder {
	
	protected JPEGDecoder dec;
	
	//the pixels are decoded in bulk for every row of MCUs and copied from this buffer
	protected int bufferHeight;
	protected int imgWidth;
	protected ByteBuffer buffer;
	protected byte[] bufferPixels;
	
	
	/**
	 * Any failure here is only printed, leaving the decoder unusable for later decode calls.
	 */
	public SlimDecoder(byte[] data, int imgWi, int imgHi) {
		try {
			//the image dimensions are known, so they override the ones of the decoder
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			this.dec = new JPEGDecoder(stream);
			this.dec.overrideWidth(imgWi);
			this.dec.overrideHeight(imgHi);
			this.dec.startDecode();
			
			// One MCU row of pixels is decoded at a time into a 4-bytes-per-pixel buffer.
			this.bufferHeight = this.dec.getMCURowHeight();
			this.imgWidth = this.dec.getImageWidth();
			this.buffer = ByteBuffer.allocate(4*this.imgWidth*this.bufferHeight);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	public void decode(byte[][] rowTiles, int imgWi, int row) {
		try {
			// Rows must arrive in order from 0, since a new MCU row is decoded only when row
			// reaches a multiple of the MCU height.
			if (row%this.bufferHeight == 0) {
				this.buffer.clear();
				dec.decodeRGB(this.buffer, 4*this.imgWidth, 1);
				this.bufferPixels = this.buffer.array();
			}
			
			// Each 4-byte pixel is written as three bytes in reversed order, bytes 2, 1, 0, with
			// the fourth byte dropped.
			for (int c=0;c<imgWi;c++){
				rowTiles[(3*c)/(Decoder.TileSize*3)][(3*c)%(Decoder.TileSize*3) + (row%Decoder.TileSize) * Decoder.TileSize*3] = 
					bufferPixels[4*c + 2 + (row%this.bufferHeight) * 4*this.imgWidth]; 
				rowTiles[(3*c + 1)/(Decoder.TileSize*3)][(3*c + 1)%(Decoder.TileSize*3) + (row%Decoder.TileSize) * Decoder.TileSize*3] = 
					bufferPixels[4*c + 1 + (row%this.bufferHeight) * 4*this.imgWidth];
				rowTiles[(3*c + 2)/(Decoder.TileSize*3)][(3*c + 2)%(Decoder.TileSize*3) + (row%Decoder.TileSize) * Decoder.TileSize*3] = 
					bufferPixels[4*c + 0 + (row%this.bufferHeight) * 4*this.imgWidth];
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

}
