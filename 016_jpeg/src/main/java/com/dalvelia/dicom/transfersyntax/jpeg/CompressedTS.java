/*
 * Base for compressed DICOM transfer syntaxes that decode encapsulated pixel data with Image I/O
 * readers supplied by subclasses. split repackages each frame into its own buffer, laid out as an
 * empty offset table item followed by one fragment item. decompress decodes frame by frame and
 * writes the raw pixel bytes. Both walk the fragments with CompressedDicomStreamParser over a
 * ReusableChunkStreams view of the chunks, setting the current frame before each read.
 */
package com.dalvelia.dicom.transfersyntax.jpeg;

import com.github.jaiimageio.stream.SegmentedImageInputStream;
import com.github.jaiimageio.stream.StreamSegment;
import com.dalvelia.dicom.transfersyntax.jpeg.internal.IDecompressedStreamProvider;
import com.dalvelia.dicom.transfersyntax.jpeg.internal.jpglossless.FrameHeader;
import com.dalvelia.dicom.transfersyntax.jpeg.internal.jpglossless.JpegLosslessDecoder;
import com.dalvelia.dicom.transfersyntax.jpeg.internal.pool.BufferedImagePool;
import com.dalvelia.dicom.transfersyntaxhandler.ITransferSyntaxHandler;
import com.dalvelia.dicom.transfersyntaxhandler.VRLittleEndianTS;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public abstract class CompressedTS extends VRLittleEndianTS implements ITransferSyntaxHandler {

	public CompressedTS() {
		super();
		// Image I/O finds plugins through the context class loader, so it is switched to this
		// class's loader for the scan and restored in finally even if scanning fails.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(CompressedTS.class.getClassLoader());
			ImageIO.setUseCache(false);
			ImageIO.scanForPlugins();
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

/**
 * Shared by all instances; decompress returns the images it takes in its finally block.
 */
protected static BufferedImagePool biPool = new BufferedImagePool();

@Override
public boolean isCompressed() {
	return true;
}


@Override
public List<byte[]> split(List<byte[]> chunks, int chunkSize, long contentLength, DicomObject dcm) throws IOException {
	int frames = dcm.getInt(Tag.NumberOfFrames, 1);;
	ReusableChunkStreams streams = new ReusableChunkStreams(chunks, chunkSize, contentLength);
	ImageInputStream iis = streams.getImageInputStream();
	iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
	CompressedDicomStreamParser itemParser = new CompressedDicomStreamParser(iis, frames);
	// The last four bytes open the frame's single fragment item; each frame's 4-byte little-endian
	// length is written after them.
	byte[] header = new byte[] {
			/* item 0xfffee000 len 0x00000000 (empty basic offset table) */
			(byte)0xfe,(byte)0xff,0,(byte)0xe0,
			0,0,0,0,
			/* item 0xfffee000, length follows */
			(byte)0xfe,(byte)0xff,(byte)0,(byte)0xe0
	};
	List<byte[]> splitted = new ArrayList<byte[]>();
	for (int frame=0;frame<frames;frame++) {
		itemParser.setCurrentFrame(frame);
		// Logical position 0 of the current frame is its first fragment, and this segment covers
		// all of that fragment.
		StreamSegment seg = itemParser.getStreamSegment(0, Integer.MAX_VALUE);
		long off = seg.getStartPos();
		int len = seg.getSegmentLength();
		if (len<0 || off<0 || off>contentLength) {
			throw new IOException("invalid fragment at offset "+off+" with length "+len);
		}
		// The frame's further fragments follow at the logical positions after its first one; a
		// fragment of the next frame or the end of the items ends the frame.
		long end = off+len;
		// Each further segment is requested at the logical length gathered so far. The loop ends
		// at the end of the content, at an empty or failed segment, or at a fragment tagged with
		// another frame.
		while (end<contentLength && (seg = itemParser.getStreamSegment(len, Integer.MAX_VALUE)).getSegmentLength()>0 && itemParser.currFrag.frame==frame) {
			len += seg.getSegmentLength();
			end = seg.getStartPos()+seg.getSegmentLength();
		}
		// Truncates a frame that runs past the content instead of failing.
		if (end>contentLength) {
			len -= (int)(end-contentLength);
		}
		// Keeps header, length field and rounding slack within int range.
		if (len>Integer.MAX_VALUE-2*12-header.length) {
			throw new IOException("fragment length "+len+" too large");
		}
		// Rounds up to a multiple of 12 with at least one spare byte: header 12 and len 100 need
		// 116 and give (115/12+1)*12 = 120, zero-filled at the end.
		int allocSize = (((header.length+len+3)/12)+1)*12;
		byte[] buf = new byte[allocSize];
		System.arraycopy(header, 0, buf, 0, header.length);
		buf[header.length]=(byte)(len & 0xff);
		buf[header.length+1]=(byte)((len >> 8) & 0xff);
		buf[header.length+2]=(byte)((len >> 16) & 0xff);
		buf[header.length+3]=(byte)((len >> 24) & 0xff);
		iis.seek(off);
		// Reads through the parser so a frame's fragments are joined without their item headers.
		new SegmentedImageInputStream(iis, itemParser).readFully(buf, header.length+4, len);
		splitted.add(buf);
		// The loop stops once the content is used up, so fewer buffers than frames can be
		// returned.
		if (end>=contentLength) {
			break;
		}
	}
	return splitted;
}

public List<byte[]> decompress(List<byte[]> chunks, int chunkSize, long contentLength, DicomObject dcm, int frames) throws IOException {

	ImageReader reader = getImageReader();
	// A reader that is an IDecompressedStreamProvider writes its output itself, so no pooled image
	// is taken for it.
	BufferedImage bi = reader instanceof IDecompressedStreamProvider?null:biPool.getBufferedImage(dcm, isJpeg2000());
	try {
		int bitsAllocated = dcm.getInt(Tag.BitsAllocated, 8);
		int bitsStored = dcm.getInt(Tag.BitsStored, bitsAllocated);
		int pixelRepresentation = dcm.getInt(Tag.PixelRepresentation, 0);
		boolean clampPixs = doClampPixels(pixelRepresentation, bitsAllocated, bitsStored);
		ReusableChunkStreams streams = new ReusableChunkStreams(chunks, chunkSize, contentLength);
		ImageInputStream iis = streams.getImageInputStream();
		iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		CompressedDicomStreamParser itemParser = new CompressedDicomStreamParser(iis, frames);
		for (int frame=0;frame<frames;frame++) {
			try {
				itemParser.setCurrentFrame(frame);
				// A fresh segmented stream per frame lets the reader see that frame's fragments as
				// one stream starting at 0.
				SegmentedImageInputStream siis = new SegmentedImageInputStream(iis, itemParser);
				reader.setInput(patchJpegLS(siis, bitsAllocated));
				ImageReadParam param = reader.getDefaultReadParam();
				if (bi!=null) {
					param.setDestination(bi);
					// The decoded image is assigned back to bi, and the finally block returns that
					// image to the pool.
					bi = reader.read(0, param);
					reader = resetImageReader(reader, frame == frames-1);
					// Gives the largest stored value: bitsStored 12 with pixelRepresentation 0
					// gives -1 >>> 20 = 4095; with pixelRepresentation 1 it gives -1 >>> 21 =
					// 2047.
					int maxVal = -1 >>> (32-bitsStored+pixelRepresentation);
					write(bi.getRaster(), streams.getOutputStream(), ByteOrder.LITTLE_ENDIAN, clampPixs, maxVal);
				} else {
					((IDecompressedStreamProvider)reader).read(streams.getIntegerOutputStream());
					resetImageReader(reader, frame == frames-1);
				}
			} catch (Throwable th) {		
				if (bi==null) {
					bi = biPool.getBufferedImage(dcm, isJpeg2000());
				}
				handleError(bi, streams.getOutputStream(), frame, frames);			
				th.printStackTrace();
				
				/* stop processing as of first error */
				return streams.getDecompressedChunks();
			}
		}
		return streams.getDecompressedChunks();
	} finally {
		if (bi!=null) {
			biPool.returnBufferedImage(bi);
		}
		if (reader!=null) {
			reader.dispose();
		}
	}
}



/**
 * Calls drawError on the image, then writes its raster unclamped once for frame f and once for
 * each later frame.
 */
protected void handleError(BufferedImage bi, OutputStream iOut, int f, int frames) throws IOException {
	drawError(bi);
	while (f<frames) {
		write(bi.getRaster(), iOut, ByteOrder.LITTLE_ENDIAN, false, Integer.MAX_VALUE);
		f++;
	}
}

protected ImageInputStream patchJpegLS(ImageInputStream iis, int bitsAllocated) throws IOException {
	return iis;
}



/**
 * Resets the reader and returns it; in the image path, decompress keeps the returned reader for
 * the next frame.
 */
protected ImageReader resetImageReader(ImageReader reader, boolean lastFrame) {
	reader.reset();
	return reader;
}



protected boolean doClampPixels(int pixelRepresentation, int bitsAllocated, int bitsStored) {
	return false;
}



public boolean isJpeg2000() {
	return false;
}



private static int[] OFF_0 = new int[1];
private static int[] OFF_0_0_0 = new int[] {0,0,0};
private static int[] OFF_0_1_2 = new int[] {0,1,2};
private static int[] OFF_2_1_0 = new int[] {2,1,0};


/**
 * Accepts only four layouts: one band at offset 0 in bank 0; three banks each at offset 0; or one
 * bank with offsets 0,1,2 or 2,1,0. Any other layout throws.
 */
private void checkSampleModel(ComponentSampleModel sm) {
	int[] bandOffsets = sm.getBandOffsets();
	int[] bankIndices = sm.getBankIndices();
	if (!(
			(Arrays.equals(OFF_0, bandOffsets) &&
			 Arrays.equals(OFF_0, bankIndices))
			 ||
			(Arrays.equals(OFF_0_0_0, bandOffsets) &&
			 Arrays.equals(OFF_0_1_2, bankIndices))
			 ||
			 (Arrays.equals(OFF_0_1_2, bandOffsets) &&
					 Arrays.equals(OFF_0_0_0, bankIndices))
					 ||
					 (Arrays.equals(OFF_2_1_0, bandOffsets) &&
							 Arrays.equals(OFF_0_0_0, bankIndices))
		)
		) {
		throw new RuntimeException(sm.getClass().getName()+" with "+
				"bandOffsets="+bandOffsets[0]+"/"+bandOffsets[1]+"/"+bandOffsets[2]+
				" with "+
				"bankIndices="+bankIndices[0]+"/"+bankIndices[1]+"/"+bankIndices[2]+
				" not supported");
	}
}

protected void write(Raster raster, OutputStream out, ByteOrder byteOrder,
		boolean clampPixelValue, int maxVal) throws IOException {
	DataBuffer buffer = raster.getDataBuffer();
	ComponentSampleModel sm = (ComponentSampleModel) raster.getSampleModel();
	checkSampleModel(sm);
	int stride = sm.getScanlineStride();
	int h = raster.getHeight();
	int w = raster.getWidth();
	int numBands = sm.getNumBands();
	int numBanks = buffer.getNumBanks();
	// Gives the elements per row in one bank: width 512 with three interleaved bands gives 1536,
	// while three banks give 512 each.
	int l = w*numBands/numBanks;
	int[] bandOffsets = sm.getBandOffsets();
	// For 2,1,0 order the output is told to shuffle, so out must then be a
	// ReusableChunksOutputStream.
	if (Arrays.equals(OFF_2_1_0, bandOffsets)) {
		((ReusableChunkStreams.ReusableChunksOutputStream)out).setShuffle(bandOffsets);
	}
	// Banks are written one after another, so three banks give plane-by-plane output; rows start
	// at multiples of the stride, so anything past l in a row is skipped.
	for (int b=0;b<numBanks;b++) {
		switch (buffer.getDataType()) {
		case DataBuffer.TYPE_BYTE:
			for (int i=0;i<h;i++) {
				out.write(((DataBufferByte)buffer).getData(b), i*stride,l);
			}
			break;
		case DataBuffer.TYPE_USHORT:
			if (byteOrder==ByteOrder.LITTLE_ENDIAN) {
				for (int i=0;i<h;i++) {
					writeShortLE(((DataBufferUShort)buffer).getData(b), i*stride,l,out,clampPixelValue, maxVal);
				}
			} else {
				for (int i=0;i<h;i++) {
					writeShortBE(((DataBufferUShort)buffer).getData(b), i*stride,l,out,clampPixelValue, maxVal);
				}
			}
			break;
		case DataBuffer.TYPE_SHORT:
			if (byteOrder==ByteOrder.LITTLE_ENDIAN) {
				for (int i=0;i<h;i++) {
					writeShortLE(((DataBufferShort)buffer).getData(b), i*stride,l,out,clampPixelValue, maxVal);
				}
			} else {
				for (int i=0;i<h;i++) {
					writeShortBE(((DataBufferShort)buffer).getData(b), i*stride,l,out,clampPixelValue, maxVal);
				}
			}
			break;
		default:
			throw new RuntimeException(buffer.getClass().getName()+" not supported");
		}
	}
}

/**
 * Writes the low byte first. With clamping the sample is read unsigned and capped: -1 becomes
 * 65535, which with maxVal 4095 is written as 0xff 0x0f. Without clamping the raw 16 bits go out,
 * so 0x1234 is written as 0x34 0x12.
 */
private void writeShortLE(short[] data, int off, int len,
		OutputStream out, boolean clampPixelValue, int maxVal) throws IOException {
	if (clampPixelValue) {
		int s;
		int end = off+len;
		for (int i=off;i<end;i++) {
			s = Math.min(data[i] &0xffff, maxVal);
			out.write(s & 0xff);
			out.write(s >>> 8 & 0xff);
		}
	} else {
		short s;
		int end = off+len;
		for (int i=off;i<end;i++) {
			s = data[i];
			out.write(s & 0xff);
			out.write(s >>> 8 & 0xff);
		}
	}
}
/**
 * Same as writeShortLE but with the high byte first.
 */
private void writeShortBE(short[] data, int off, int len,
		OutputStream out, boolean clampPixelValue, int maxVal) throws IOException {
	if (clampPixelValue) {
		int s;
		int end = off+len;
		for (int i=off;i<end;i++) {
			s = Math.min(data[i] &0xffff, maxVal);
			out.write(s >>> 8 & 0xff);
			out.write(s & 0xff);
		}
	} else {
		short s;
		int end = off+len;
		for (int i=off;i<end;i++) {
			s = data[i];
			out.write(s >>> 8 & 0xff);
			out.write(s & 0xff);
		}
	}
}

/**
 * Called once per decompress call; decompress disposes the reader when it finishes.
 */
protected abstract ImageReader getImageReader();



/**
 * Reads only the frame header with JpegLosslessDecoder from the start of the chunks and returns
 * width then height; any failure yields null.
 */
@Override
public int[] getDimensions(List<byte[]> chunks, int chunkSize, long contentLength,
		DicomObject checkExif) {
	try {
		ReusableChunkStreams streams = new ReusableChunkStreams(chunks, chunkSize, contentLength);
		ImageInputStream in = streams.getImageInputStream();
		JpegLosslessDecoder dec = new JpegLosslessDecoder();
		dec.setInputStream(in);
		dec.readHeader();
		FrameHeader header = dec.getHeader();
		return new int[] {header.imageWidth,header.imageHeight};
	} catch (Throwable th) {
	}
	return null;
}


}
