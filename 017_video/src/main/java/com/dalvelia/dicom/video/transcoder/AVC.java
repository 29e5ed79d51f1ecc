/*
 * Models H.264 NAL units. NALUType maps a numeric type to a short name and to sample and sync
 * flags, and create builds the matching NALU subclass from a type, size, reference idc and
 * timestamp. Calling initialize with the unit's bytes fills the payload d through a
 * TypeInputStream: access unit delimiters and sequence parameter sets are parsed, picture
 * parameter sets keep only their raw bytes, and slices keep no payload. The SPS parser walks the
 * fields in stream order to derive the chroma format, the bit depths and the cropped frame size.
 * SkipPrefixInputStream returns bytes four behind the underlying stream and reports -1 where the
 * bytes 00 00 00 01 occur.
 */
package com.dalvelia.dicom.video.transcoder;

import com.dalvelia.utils.stream.TypeInputStream;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AVC {
	
	public enum NALUType {
		CodedSliceNonIDRPicture(1, "NDR", true, false),
		
		CodedSliceIDRPicture(5, "IDR", true, true),
		
		SequenceParameterSet(7, "SPS", false, false),
		
		PictureParameterSet(8, "PPS", false, false),
		
		AccessUnitDelimiter(9, "AUD", false, false),
		
		/**
		 * Id 0 stands for every type not listed above; the Unknown NALU keeps the raw type
		 * separately.
		 */
		Unknown(0, "UNK", false, false);
		
		/** The NAL unit type id */
		private int id;
		/**
		 * True only for the two coded slice types; AVCMetadata.collectSamples uses it to decide
		 * where a sample ends.
		 */
		private boolean isSample;
		/**
		 * True only for IDR slices.
		 */
		private boolean isSync;
		private String name;
		
		private NALUType(int id, String name, boolean isSample, boolean isSync) {
			this.id = id;
			this.isSample = isSample;
			this.isSync = isSync;
			this.name = name;
		}
		
		public int getId() {
			return id;
		}
		
		/**
		 * is sample property?
		 */
		public boolean isSample() {
			return isSample;
		}
		
		/**
		 * is sync property?
		 */
		public boolean isSync() {
			return isSync;
		}
		
		/** Retrieves the short name of this type */
		@Override
		public String toString() {
			return name;
		}
		
		/** Finds a NALUType by its type id */
		public static NALUType fromValue(int val) {
			if (val == CodedSliceNonIDRPicture.id)
				return CodedSliceNonIDRPicture;
			if (val == CodedSliceIDRPicture.id)
				return CodedSliceIDRPicture;
			if (val == SequenceParameterSet.id)
				return SequenceParameterSet;
			if (val == PictureParameterSet.id)
				return PictureParameterSet;
			if (val == AccessUnitDelimiter.id)
				return AccessUnitDelimiter;
			// Any other value, such as 6 or 12, falls through to Unknown, whose id 0 no longer
			// tells those types apart.
			return Unknown;
		}
		
	}
	
	/**
	 * Builds the subclass for the type without parsing any bytes. For a type fromValue does not
	 * know, the raw type goes into the Unknown payload so getTypeNr can still report it. refIdc is
	 * narrowed to a byte by the NALU constructor.
	 */
	public static NALU<?> create(int type, int size, int refIdc, long pts) {
		NALUType nuType = NALUType.fromValue(type);
		if (nuType == NALUType.AccessUnitDelimiter)
			return new AccessUnitDelimiter(nuType, size, refIdc, pts);
		if (nuType == NALUType.SequenceParameterSet)
			return new SequenceParameterSet(nuType, size, refIdc, pts);
		if (nuType == NALUType.PictureParameterSet)
			return new PictureParameterSet(nuType, size, refIdc, pts);
		
		if (nuType == NALUType.CodedSliceNonIDRPicture)
			return new CodedSliceNonIDRPicture(nuType, size, refIdc, pts);
		if (nuType == NALUType.CodedSliceIDRPicture)
			return new CodedSliceIDRPicture(nuType, size, refIdc, pts);
		
		return new Unknown(nuType, size, refIdc, pts, type);
	}
	
	/**
	 * Common header of a unit: the type, the payload size, the reference idc and the timestamp. d
	 * holds the type-specific payload and stays null for slice types.
	 */
	public static class NALU<T> {
		
		public NALUType naluType;
		
		private int size;
		
		public byte refIdc;
		
		public long pts;
		
		public T d;
		
		public NALU(NALUType naluType, int size, int refIdc, long pts) {
			super();
			this.naluType = naluType;
			this.size = size;
			this.pts = pts;
			this.refIdc = (byte) refIdc;
		}
		
		public final NALUType getType() {
			return naluType;
		}
		
		public int getTypeNr() {
			return naluType.id;
		}
		
		/**
		 * Adds four bytes per unit, matching the lengthSizeMinusOne of 3 written into SPS; a
		 * 1000-byte unit counts as 1004 toward sample and chunk sizes.
		 */
		public int getTotalSize() {
			return size + 4;
		}
		
		public int getNaluSize() {
			return size;
		}
		
		/**
		 * SPS and PPS override this to store their raw bytes before parsing. The base stream
		 * parser does nothing, so a plain slice gets no payload.
		 */
		public void initialize(byte[] naluBytes) throws IOException {
			initialize(wrap(naluBytes));
		}
		
		@SuppressWarnings("unused")
		protected void initialize(TypeInputStream in) throws IOException {
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(naluType).append(" ");
			sb.append(String.format("%6s", size)).append(" ");
			sb.append(String.format("%8s", pts)).append(" ");
			sb.append(refIdc);
			// Slices have no payload, so their text ends after refIdc.
			if (d != null)
				sb.append(" [").append(d).append("]");
			return sb.toString();
		}
		
	}
	
	public static class AUD {
		
		public int primaryPicType;
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ppt=").append(primaryPicType);
			return sb.toString();
		}
		
	}
	
	public static class AccessUnitDelimiter extends NALU<AUD> {
		
		public AccessUnitDelimiter(NALUType naluType,
				int size, int refIdc, long pts) {
			super(naluType, size, refIdc, pts);
		}
		
		@Override
		public void initialize(TypeInputStream in) throws IOException {
			// The first value read is discarded, and the next is stored as primaryPicType.
			d = new AUD();
			in.read();
			d.primaryPicType = in.read();
			in.skipUnalignedBits();
		}
		
	}
	
	/**
	 * Values taken from a sequence parameter set, plus its raw bytes; width and height are the
	 * pixel sizes after cropping.
	 */
	public static class SPS {
		public byte[] bytes;
		public byte profileIndication;
		public byte profileCompatibility;
		public byte levelIndication;
		public byte lengthSizeMinusOne;
		public byte chromaFormat;
		public byte bitDepthLumaMinus8;
		public byte bitDepthChromaMinus8;
		public byte numOfSeqParSetExt;

		public int width;
		public int height;
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("wi=").append(width).append(", ");
			sb.append("hi=").append(height).append(", ");
			sb.append("pi=").append(profileIndication).append(", ");
			sb.append("li=").append(levelIndication);
			return sb.toString();
		}
	}
	
	public static class SequenceParameterSet extends NALU<SPS> {
		
		public SequenceParameterSet(NALUType naluType,
				int size, int refIdc, long pts) {
			super(naluType, size, refIdc, pts);
		}

		@Override
		public void initialize(byte[] naluBytes) throws IOException {
			// d must exist before super.initialize, because the stream parser writes its fields
			// into it.
			d = new SPS();
			d.bytes = naluBytes;
			super.initialize(naluBytes);
		}
		
		@SuppressWarnings("unused")
		@Override
		protected void initialize(TypeInputStream in) throws IOException {
			// The first value read is discarded; profile, constraint flags and level then take one
			// read each.
			in.read();
			int profileIdc = in.read();
			int constraintFlags = in.read();
			// Keeps the upper six flag bits and clears the two lowest.
			constraintFlags &= 0xFC;
			int levelIdc = in.read();
			long seqParSetId = in.readGolomb(); // seqParSetIdGolomb
			
			boolean separateColorPlane = false;
			d.chromaFormat = 1;
			
			// Only these profiles carry chroma format, bit depth and scaling lists; for others
			// chromaFormat stays at the 4:2:0 default set above.
			if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122
					|| profileIdc == 244 || profileIdc == 44 || profileIdc == 83
					|| profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138
					|| profileIdc == 139 || profileIdc == 134 || profileIdc == 135) {
				// Chroma format 3 carries an extra one-bit colour plane flag, which must be read
				// to keep the later fields aligned.
				long chromaFormatIdc = in.readGolomb();
				if (chromaFormatIdc == 3)
					separateColorPlane = in.readBits(1) == 1;
				
				long bitDpthLumaMin8 = in.readGolomb();
				long bitDpthChromaMin8 = in.readGolomb();
				
				boolean qpPrimeYZeroBypass = in.readBits(1) == 1;
				boolean seqScalingMatrPres = in.readBits(1) == 1;
				if (seqScalingMatrPres) {
					// Chroma format 3 has 12 scaling list flags and other formats have 8; lists 0
					// to 5 have 16 entries and the rest have 64.
					int len = chromaFormatIdc == 3 ? 12 : 8;
					for (int i = 0; i < len; i++) {
						boolean seqScalingListPres = in.readBits(1) == 1;
						if (seqScalingListPres) {
							if (i < 6)
								handleScalingList(in, 16);
							else
								handleScalingList(in, 64);
						}
					}
				}
				// Each value is truncated to its low byte with & 0xFF.
				d.chromaFormat = (byte) (chromaFormatIdc & 0xFF);
				d.bitDepthLumaMinus8 = (byte) (bitDpthLumaMin8 & 0xFF);
				d.bitDepthChromaMinus8 = (byte) (bitDpthChromaMin8 & 0xFF);
			}
			long x = in.readGolomb();
			
			// Type 1 has three codes plus one per cycle entry, type 0 has one code and any other
			// type has none. They are read so that the size fields after them line up.
			long picOrderCntType = in.readGolomb();
			if (picOrderCntType == 1) {
				boolean deltaPicOrderAlwaysZero = in.readBits(1) == 1;
				in.readGolomb();
				in.readGolomb();
				long numRefFramesInPicOrderCntCycle = in.readGolomb();
				for (int i = 0; i < numRefFramesInPicOrderCntCycle; i++) {
					in.readGolomb();
				}
			} else if (picOrderCntType == 0) {
				in.readGolomb(); // log2_max_pic_order_cnt_lsb_minus4
			}
			in.readGolomb(); // num_ref_frames
			boolean gapsInFrameNumValueAllowed = in.readBits(1) == 1;
			long picWidthInMbsMinus1 = in.readGolomb();
			long picHeightInMbsMinus1 = in.readGolomb();
			boolean frameMbsOnly = in.readBits(1) == 1;
			// The adaptive field flag is present only when frameMbsOnly is false.
			if (!frameMbsOnly) {
				boolean mbAdaptiveFrameFileds = in.readBits(1) == 1;
			}
			boolean direct8x8Inference = in.readBits(1) == 1;
			boolean frameCropping = in.readBits(1) == 1;
			long frameCropLeftOffset = 0;
			long frameCropRightOffset = 0;
			long frameCropTopOffset = 0;
			long frameCropBottomOffset = 0;
			// The crop offsets stay 0 when the cropping flag is clear.
			if (frameCropping) {
				frameCropLeftOffset = in.readGolomb();
				frameCropRightOffset = in.readGolomb();
				frameCropTopOffset = in.readGolomb();
				frameCropBottomOffset = in.readGolomb();
			}
			in.skipUnalignedBits();
			
			d.profileIndication = (byte) profileIdc;
			d.profileCompatibility = (byte) constraintFlags;
			d.levelIndication = (byte) levelIdc;
			d.lengthSizeMinusOne = 3;
			
			int subWidthC = 0;
			int subHeightC = 0;
			
			// These sub-sampling factors turn crop offsets into pixels: 2x2 for 4:2:0, 2x1 for
			// 4:2:2 and 1x1 for 4:4:4.
			if (d.chromaFormat == 0 && !separateColorPlane) {// monochrome
				subWidthC = 0;
				subHeightC = 0;
			} else if (d.chromaFormat == 1 && !separateColorPlane) {// 4:2:0
				subWidthC = 2;
				subHeightC = 2;
			} else if (d.chromaFormat == 2 && !separateColorPlane) { // 4:2:2
				subWidthC = 2;
				subHeightC = 1;
			} else if (d.chromaFormat == 3 && !separateColorPlane) { // 4:4:4
				subWidthC = 1;
				subHeightC = 1;
			} else if (d.chromaFormat == 3 && separateColorPlane) {
				subWidthC = 0;
				subHeightC = 0;
			}
			int picWidthInMbs = (int) picWidthInMbsMinus1 + 1;
			int picHeightInMapUnits = (int) picHeightInMbsMinus1 + 1;
			// Without frameMbsOnly the coded height counts field pairs, so the number of map units
			// is doubled.
			int frameHeightInMbs = (frameMbsOnly ? picHeightInMapUnits : 2 * picHeightInMapUnits);
			// Example: picWidthInMbsMinus1 119, picHeightInMbsMinus1 67, frameMbsOnly, 4:2:0 and a
			// bottom crop of 4 give width 120*16 = 1920 and height 68*16 - 2*4*1 = 1080.
			d.width = (picWidthInMbs * 16) - subWidthC * (int) (frameCropLeftOffset + frameCropRightOffset);
			d.height = (frameHeightInMbs * 16) - subHeightC * (int) (frameCropTopOffset + frameCropBottomOffset) * (frameMbsOnly ? 1 : 2);
        }

		/**
		 * Consumes one scaling list of the given size so the fields after it line up. The scale
		 * values are worked out only to know when reading stops, and none are stored.
		 */
		private void handleScalingList(TypeInputStream in, int sizeOfScalingList) throws IOException {
			long lastScale = 8;
			long nextScale = 8;
			for (int i = 0; i < sizeOfScalingList; i++) {
				// Once nextScale reaches 0, no more codes are read and the remaining entries
				// repeat lastScale.
				if (nextScale != 0) {
					long codeNum = in.readGolomb();
					// Maps the unsigned code to a signed delta: 1 gives +1, 2 gives -1, 3 gives +2
					// and 4 gives -2. For example, lastScale 8 and code 3 give nextScale 10.
					long deltaScale = (codeNum % 2 == 1) ? (codeNum + 1) / 2 : -(codeNum / 2);
					nextScale = (lastScale + deltaScale + 256) % 256;
				}
				lastScale = (nextScale == 0) ? lastScale : nextScale;
			}
		}
		
	}
	
	public static class PPS {
		public byte[] bytes;
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			return sb.toString();
		}
	}
	
	public static class PictureParameterSet extends NALU<PPS> {
		
		public PictureParameterSet(NALUType naluType,
				int size, int refIdc, long pts) {
			super(naluType, size, refIdc, pts);
		}
		
		@Override
		public void initialize(byte[] naluBytes) throws IOException {
			// Only the raw bytes are kept; the base stream parser reads nothing for a PPS.
			d = new PPS();
			d.bytes = naluBytes;
			super.initialize(naluBytes);
		}
		
	}
	
	/**
	 * Slices carry no parsed data, so their d stays null.
	 */
	public static class IDR { }
	
	public static class CodedSliceIDRPicture extends NALU<IDR> {
		
		public CodedSliceIDRPicture(NALUType naluType,
				int size, int refIdc, long pts) {
			super(naluType, size, refIdc, pts);
		}
		
	}
	
	public static class NDR { }
	
	public static class CodedSliceNonIDRPicture extends NALU<NDR> {
		
		public CodedSliceNonIDRPicture(NALUType naluType,
				int size, int refIdc, long pts) {
			super(naluType, size, refIdc, pts);
		}
		
	}
	
	public static class UNK {
		
		protected int type;
		
		public UNK(int type) {
			this.type = type;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(type);
			return sb.toString();
		}
		
	}
	
	public static class Unknown extends NALU<UNK> {
		
		public Unknown(NALUType naluType,
				int size, int refIdc, long pts, int nalUnitType) {
			super(naluType, size, refIdc, pts);
			// The payload keeps the raw type number, which getTypeNr returns in place of id 0, so
			// AVCMetadata statistics count each unlisted type separately.
			d = new UNK(nalUnitType);
		}
		
		@Override
		public int getTypeNr() {
			return d.type;
		}
		
	}
	
	/**
	 * Every initialize call reads the unit bytes through this wrapper.
	 */
	private static TypeInputStream wrap(byte[] b) {
		return new TypeInputStream(new ByteArrayInputStream(b), false);
	}
	
	/**
	 * Keeps the last four bytes of the underlying stream in boundaryBuffer and returns each byte
	 * only after four more have been read. This lets the four-byte pattern be seen before any of
	 * its bytes are returned.
	 */
	public static class SkipPrefixInputStream extends FilterInputStream {
		
		private int boundaryBuffer = 0;
		
		private int validBytesInBuffer = 4;
		
		protected SkipPrefixInputStream(InputStream in) {
			super(in);
		}
		
		@Override
		public int read() throws IOException {
			
			// The buffer equals 1 exactly when the last four bytes were 00 00 00 01. That pattern
			// is discarded by shifting in four new bytes, and the caller gets -1 to mark the
			// boundary.
			if (boundaryBuffer == 1) {
				
				flushBoundary();
				return -1;
				
			} else {
				
				// The byte returned is the oldest of the four in the buffer, taken before the next
				// byte is shifted in.
				int high = (boundaryBuffer & 0xFF000000) >> 24 & 0xFF;
				
				int next = in.read();
				if (next < 0) {
					if (validBytesInBuffer-- <= 0)
						return -2;
				}
				
				boundaryBuffer = (boundaryBuffer << 8) | (next & 0xFF);
				return high;
			}
		}
		
		private void flushBoundary() throws IOException {
			// Reads four bytes, counting end of stream as 0, which replaces the pattern in the
			// buffer.
			for (int i = 0; i < 4; i++) {
				int next = in.read();
				if (next < 0)
					next = 0;
				boundaryBuffer = (boundaryBuffer << 8) | (next & 0xFF);
			}
		}
		
	}
	
	
}
