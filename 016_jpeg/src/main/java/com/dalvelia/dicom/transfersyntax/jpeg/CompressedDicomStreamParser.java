/*
 * Maps logical byte positions inside one frame of DICOM encapsulated pixel data to absolute stream
 * positions, acting as the segment mapper for a segmented image stream. Fragment items are read
 * lazily, only when a requested position lies beyond those already known, and each is appended to
 * a list. Each entry records the fragment's stream offset, its offset within its frame and its
 * frame number. Callers set the current frame before requesting segments.
 */
package com.dalvelia.dicom.transfersyntax.jpeg;

import com.github.jaiimageio.stream.StreamSegment;
import com.github.jaiimageio.stream.StreamSegmentMapper;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.stream.ImageInputStream;

public class CompressedDicomStreamParser implements StreamSegmentMapper {
	
	protected static class FragItem {
		public long streamOffset;
		public long logicalOffset;
		public int length;
		public int frame;
		
		public FragItem(long streamOffset, long logicalOffset, int length, int frame) {
			super();
			this.streamOffset = streamOffset;
			this.logicalOffset = logicalOffset;
			this.length = length;
			this.frame = frame;
		}
	}
	protected byte[] fragHeader = new byte[8];
	protected List<FragItem> fragments = new ArrayList<FragItem>();
	protected FragItem currFrag;
	protected int currIndex=-1;
	protected int currFrame;
	
	protected ImageInputStream is;
	
	public CompressedDicomStreamParser(ImageInputStream is, int frames) throws IOException {
		super();
		this.is = is;
		skipBasicOffsetTable();
	}
	

	public void setCurrentFrame(int currFrame) {
		this.currFrame = currFrame;
	}


	public StreamSegment getStreamSegment(long pos, int length) {
		StreamSegment seg = new StreamSegment();
		getStreamSegment(pos, length, seg);
		return seg;
	}

	/**
	 * Re-locates only when pos lies outside currFrag or currFrag belongs to another frame, then
	 * clips the segment to the rest of that fragment. Example: a fragment at stream offset 50,
	 * logical offset 0 and length 100, queried with pos 30 and length 1000, gives start 80 and
	 * length 70. A read error yields length -1.
	 */
	public void getStreamSegment(long pos, int length, StreamSegment seg) {
		try {
			if (pos<currFrag.logicalOffset ||
				  pos>=(currFrag.logicalOffset+currFrag.length) ||
				  currFrame!=currFrag.frame) {
				adjustFragCurr(pos);
			}
			long offset = pos-currFrag.logicalOffset;
			int segLength = Math.min(length, currFrag.length-(int)offset);
			seg.setSegmentLength(segLength);
			seg.setStartPos(currFrag.streamOffset+offset);
		} catch (IOException io) {
			io.printStackTrace();
			seg.setSegmentLength(-1);
		}
	}
	
	private void skipBasicOffsetTable() throws IOException {
		is.seek(0);
		is.read(fragHeader);
		// A tag other than 0xfffee000 is only printed, and parsing continues.
		if (0xfffee000!=getItemTag(fragHeader)) {
			System.out.println("invalid header read: "+getItemTag(fragHeader));
		}
		// The table's length plus its 8-byte header is the stream position of the first fragment
		// item.
		int boLength = fragHeader.length+getItemLength(fragHeader);
		readNextFragment(boLength, 0);
	}
	
	private void adjustFragCurr(long pos) throws IOException {
		while (pos<currFrag.logicalOffset || currFrame<currFrag.frame) {
			currIndex--;
			currFrag = fragments.get(currIndex);
		}
		// Stops at a zero-length fragment; past the end of the list it reads new items, and
		// running out of input throws EOFException.
		while ((pos>=(currFrag.logicalOffset+currFrag.length) || currFrame>currFrag.frame) && currFrag.length>0) {
			if (currIndex<(fragments.size()-1)) {
				currIndex++;
				currFrag = fragments.get(currIndex);
			} else {
				readNextFragment(currFrag.streamOffset+currFrag.length, currFrag.logicalOffset+currFrag.length);
			}
		}
	}
	
	private void readNextFragment(long streamNextFrame, long logicNextFrame) throws IOException {
		is.seek(streamNextFrame);
		
		int read = is.read(fragHeader);
		if (read<fragHeader.length) {
			throw new EOFException();
		}
		int frameLength = getItemLength(fragHeader);
		// Starts at -1 before any fragment is read, so a first fragment with a start marker
		// becomes frame 0.
		int frame = currFrag!=null?currFrag.frame:-1;
		// Reuses the header buffer to peek at the first 8 data bytes for a frame start marker.
		is.read(fragHeader);
		/* a fragment starting with a JPEG SOI, a J2K SOC or a JP2 signature box begins a new frame */
		if ((fragHeader[0] == (byte)0xff && (fragHeader[1] == (byte)0xd8) ||
			((fragHeader[1] == (byte)0x4f && (fragHeader[0] == (byte)0xff))))
		    ||
			(0 == fragHeader[0] && fragHeader[1] == 0 && fragHeader[2] == 0 && fragHeader[3] == 0xc) 
			) {
			frame++;
			logicNextFrame=0;
		}
		currFrag = new FragItem(streamNextFrame+fragHeader.length,
				logicNextFrame,
				frameLength,
				frame);
		fragments.add(currFrag);
		currIndex++;
	}
	/**
	 * Tag bytes are little-endian group then element: fe ff 00 e0 yields 0xfffe0000 | 0xe000 =
	 * 0xfffee000.
	 */
	private int getItemTag(byte[] b) {
		return (((int)b[0] & 0xff)<<16|
				((int)b[1] & 0xff)<<24 |
				((int)b[2] & 0xff)<<0|
				((int)b[3] & 0xff)<<8);
	}

	/**
	 * Little-endian 32-bit length taken from bytes 4 to 7 of the item header.
	 */
	private int getItemLength(byte[] b) {
		return (((int)b[4] & 0xff)<<0|
				((int)b[5] & 0xff)<<8 |
				((int)b[6] & 0xff)<<16|
				((int)b[7] & 0xff)<<24);
	}

}
