/*
 * Parses a tagged binary ultrasound volume file and turns it into a DICOM header plus an 8-bit
 * rectangular voxel volume. readDicom skips the fixed header, then reads records made of a 4-byte
 * code and a 4-byte little-endian length, and stores each record whose code is in knownTags in the
 * shared content table as a decoder/value pair. toDicom derives the output grid size from the
 * sizes, angle arrays and distance factor in content, and records the source geometry in an
 * OriginalAttributesSequence item. getData must then be given that DICOM object: it takes the raw
 * or chunked pixels, unfolds wavelet data if present, resamples the fan-shaped source onto the
 * grid, despeckles and smooths it, and caches the result.
 */
package com.dalvelia.data.nondicom.kretz.internal;

import com.dalvelia.data.nondicom.kretz.internal.tag.Bts;
import com.dalvelia.data.nondicom.kretz.internal.tag.Bzp;
import com.dalvelia.data.nondicom.kretz.internal.tag.Dbl;
import com.dalvelia.data.nondicom.kretz.internal.tag.Dbs;
import com.dalvelia.data.nondicom.kretz.internal.tag.Int;
import com.dalvelia.data.nondicom.kretz.internal.tag.Ints;
import com.dalvelia.data.nondicom.kretz.internal.tag.Jpg;
import com.dalvelia.data.nondicom.kretz.internal.tag.Str;
import com.dalvelia.data.nondicom.kretz.internal.tag.Wav;
import com.dalvelia.data.nondicom.kretz.internal.wav.LeGall53;
import com.dalvelia.data.nondicom.kretz.internal.wav.WaveletTransform;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;
import com.dalvelia.utils.IntHashtable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Iterating yields the stored {decoder, value} pairs. Parse state (content, scratch arrays, cached
 * volume) is never reset, so one instance should handle exactly one file.
 */
public class Kretzfile implements Iterable<Object[]> {
	/**
	 * Header 
	 */
	public static final byte[] Header = "KRETZFILE 1.0   ".getBytes();
	
	
	/**
	 * Maps record codes to the decoder that turns a payload into a value; addTag stores only
	 * records whose code is found here.
	 */
	protected static final IntHashtable<KretzTag> knownTags = new IntHashtable<KretzTag>();
	/**
	 * A second code-to-decoder table, mostly with null names; addTag does not look codes up in it.
	 */
	protected static final IntHashtable<KretzTag> knownForm = new IntHashtable<KretzTag>();

	/**
	 * Number of voxel's on X-Axes without resampling
	 */
	public static final int  SizeX = 0x00c00100;
	/**
	 * Number of voxel's on Y-Axes without resampling
	 */
	public static final int  SizeY = 0x00c00200;
	/**
	 * Number of voxel's on Z-Axes without resampling
	 */
	public static final int  SizeZ = 0x00c00300;
	/**
	 * Distance from rotation center to probe
	 */
	public static final int  DistFactor = 0x00c10100;
	/**
	 * Rotation angle on Z axes
	 */
	public static final int  AngleZ = 0x00c30100;
	/**
	 * Rotation angle on Y axes
	 */
	public static final int  AngleY = 0x00c30200;
	/**
	 * The source pixels not resampled.
	 */
	public static final int  PixelData = 0x00d00100;
	/**
	 * Parameters decoded by Wav; when present, getData passes them to reorder to unfold wavelet
	 * coefficients.
	 */
	public static final int  WaveletInfo = 0x00d10100;
	/**
	 * First of five chunk codes spaced 0x100 apart; collectWTCompression joins the chunks in code
	 * order.
	 */
	public static final int  PixelDataWT = 0x00d10200;

	/**
	 * Id of the patient 
	 */
	public static final int  PatientId = 0x10010100;
	/**
	 * Name of the patient 
	 */
	public static final int  PatientsName = 0x10010200;
	/**
	 * Sex of the patient 
	 */
	public static final int  PatientsSex = 0x10010400;
	/**
	 * Which hospital is it 
	 */
	public static final int  Hospital = 0x20010100;
	
	
	static {
		// The value type each decoder yields must match the casts in toDicom, getData and
		// collectWTCompression: Integer for the sizes, double[] for the angle arrays, Double for
		// DistFactor and byte[] for pixel data.
		knownTags.put(SizeX,        new Int("SizeX"));
		knownTags.put(SizeY,        new Int("SizeY"));
		knownTags.put(SizeZ,        new Int("SizeZ"));
		knownTags.put(PatientId,    new Str("PatientId"));
		knownTags.put(PatientsName, new Str("PatientsName"));
		knownTags.put(PatientsSex,  new Int("PatientSex"));
		knownTags.put(Hospital,     new Str("Hospital"));
		knownTags.put(PixelData,         new Bts("PixelData"));
		// Chunk codes step by 256 (0x100), which is the stride collectWTCompression uses to find
		// the next chunk.
		knownTags.put(PixelDataWT,       new Bzp("PixelData WT-0"));
		knownTags.put(PixelDataWT + 256, new Bzp("PixelData WT-1"));
		knownTags.put(PixelDataWT + 512, new Bzp("PixelData WT-2"));
		knownTags.put(PixelDataWT + 768, new Bzp("PixelData WT-3"));
		knownTags.put(PixelDataWT + 1024,new Bzp("PixelData WT-4"));
		knownTags.put(DistFactor,   new Dbl("DistFactor"));
		knownTags.put(AngleZ,       new Dbs("AngleZ"));
		knownTags.put(AngleY,       new Dbs("AngleY"));
		knownTags.put(WaveletInfo,  new Wav("WaveletInfo"));
		
		// Entries here are not read by any method of this class.
		knownForm.put(0x01000200, new Ints(null));
		knownForm.put(0x01000300, new Ints(null));
		knownForm.put(0x01000400, new Ints(null));
		knownForm.put(0x01000500, new Ints(null));
		knownForm.put(0x01000600, new Ints(null));
		knownForm.put(0x01000700, new Ints(null));
		knownForm.put(0x01000800, new Ints(null));
		knownForm.put(0x08000100, new Jpg("JPGImage"));
		knownForm.put(0x10000500, new Dbs(null));
		knownForm.put(0x10000700, new Dbs(null));
		knownForm.put(0x10000F00, new Dbs(null));
		knownForm.put(0x10001300, new Dbs(null));
		knownForm.put(0x10001E00, new Dbs(null));
		knownForm.put(0x10002200, new Dbs(null));
		knownForm.put(0x10002500, new Dbs(null));
		knownForm.put(0x10002800, new Dbs(null));
		knownForm.put(0x10002900, new Dbs(null));
		knownForm.put(0x10002F00, new Dbs(null));
		
		knownForm.put(0x30010100, new Str(null));

		knownForm.put(0x40010200, new Str("Manufacturer"));
		knownForm.put(0x40010300, new Str("ContentDate"));
		knownForm.put(0x40010400, new Str("ContentTime"));
		knownForm.put(0x40011300, new Dbs(null));
		knownForm.put(0x40011600, new Dbs(null));
		knownForm.put(0x40012100, new Dbs(null));
		knownForm.put(0x40012200, new Dbs(null));
		knownForm.put(0x40012300, new Dbs(null));
		
		knownForm.put(0x50011200, new Dbs(null));
		knownForm.put(0x50011300, new Str(null));
		knownForm.put(0x50011400, new Str(null));
		knownForm.put(0x50011600, new Dbs(null));
		knownForm.put(0x50011700, new Dbs(null));
		knownForm.put(0x50011800, new Str(null));
		
		knownForm.put(0x00C20100, new Dbs(null));
		knownForm.put(0x00C20200, new Dbs(null));
		knownForm.put(0x00C20400, new Dbs(null));
		
		knownForm.put(0x50012900, new Str(null));
		knownForm.put(0x50012A00, new Str(null));
		knownForm.put(0x50012B00, new Str(null));
		knownForm.put(0x50012C00, new Str(null));
		
		knownForm.put(0x60011200, new Ints(null));
		knownForm.put(0x60011400, new Ints(null));

		knownForm.put(0x00d40100, new Int("MultiFrameNumber?"));
		knownForm.put(0x00d60100, new Bts("MultiFramePixelData?"));
		knownForm.put(0x00d70100, new Wav("MultiWaveletInfo?"));
		knownForm.put(0x00d70200, new Bzp("PixelDataWav WT-0?"));
		knownForm.put(0x00d70300, new Bzp("PixelDataWav WT-1?"));
		knownForm.put(0x00d70400, new Bzp("PixelDataWav WT-2?"));
	}


	/**
	 * Convert the file to a DICOM file
	 * @param file        content complete
	 * @param includeOriginal 
	 * @param meta 
	 * @return 
	 */
	public DicomObject readDicom(byte[] file, boolean includeOriginal, DicomObject meta) {
		// Records begin right after the header, at offset 16.
		int idx = readHeader();
		// The bound idx < length - 7 guarantees that the eight code and length bytes exist; e.g.
		// for a 24-byte file the loop runs only at idx 16 and reads bytes 16 to 23. readTag
		// returns the next record offset, or buff.length to stop.
		for (; idx < file.length - 7; idx = readTag(idx, file))
			;
		// Called only when a debug sink has been set, and only after every record has been read.
		if (dbg != null) {
			dbg.finished();
		}
		
		// With includeOriginal the whole file is handed on and stored as a private OB element;
		// otherwise null skips that step.
		return toDicom(includeOriginal ? file : null, meta);
	}
	
	protected int readHeader() {
		return Header.length;
	}

	/**
	 * Scratch arrays for the current record header; they are instance fields shared by every
	 * readTag call, so an instance must not parse on two threads at once.
	 */
	protected int[] code = new int[4];
	protected int[] leng = new int[4];
	protected DebugFile dbg;
	protected int readTag(int idx, byte[] buff) {
		for (int i = 0; i < code.length; i++)
			code[i] = buff[i + idx] & 0xff;
		idx += code.length;
		for (int i = 0; i < leng.length; i++)
			leng[i] = buff[i + idx] & 0xff;
		idx += leng.length;
		// Little-endian: bytes 0x10 0x01 0x00 0x00 give 16 + 256 = 272.
		int len = leng[0] + (leng[1] << 8) + (leng[2] << 16) + (leng[3] << 24);
		// A top byte of 0x80 or more makes len negative. A negative or overlong length ends
		// parsing by returning buff.length, and the remaining bytes are ignored.
		if (len < 0 || len > buff.length - idx) {
			return buff.length;
		}
		addTag(code, buff, idx, idx + len);
		// Records with an unknown code are still skipped by their length, so parsing goes on past
		// them.
		return idx + len;
	}

	/**
	 * Folds the four code bytes into one int key via KretzTag.toCode and delegates to the int
	 * overload.
	 */
	protected boolean addTag(int[] code, byte[] buff, int from, int to) {
		int cd = KretzTag.toCode(code);
		return addTag(cd, buff, from, to);
	}
	/**
	 * Returns false and stores nothing when the code has no decoder in knownTags; otherwise
	 * decodes buff[from, to).
	 */
	protected boolean addTag(int code, byte[] buff, int from, int to) {
		KretzTag tag = knownTags.get(code);
		if (tag == null) {
			return false;
		}
		// Entry layout is {decoder, value}; every reader of content takes the value from index 1.
		content.put(code, new Object[] { tag, tag.create(buff, from, to) });
		return true;
	}

	protected IntHashtable<Object[]> content = new IntHashtable<Object[]>();
	@Override
	public Iterator<Object[]> iterator() {
		return content.iterator();
	}

	final double rescale = 0.5;
	
	/**
	 * Volume with x varying fastest: the voxel (x, y, z) sits at x + y*xSize + z*xSize*ySize.
	 */
	protected static class Buffer {
		public int xSize, ySize, zSize;
		public byte[] data;
		public Buffer(byte[] data, int xSize, int ySize, int zSize) {
			this.data = data;
			this.xSize = xSize;
			this.ySize = ySize;
			this.zSize = zSize;
		}
	}

	/**
	 * Resample the spherical data onto a rectangular grid, split into four parallel parts.
	 */
	protected byte[] resample(Buffer zyl, Buffer rec, double[] yAngles, double[] zAngles, double distance, double rescal) {
		// Assigning rec.data here is what lets despeckle read the resampled volume through the
		// same Buffer afterwards. Voxels that no quadrant writes stay 0.
		byte[] buf = rec.data = new byte[rec.xSize * rec.ySize * rec.zSize];
		for (int i=0; i<buf.length; i++) buf[i] = 0;
		List<Runnable> runns = new ArrayList<Runnable>(4);
		// Four quadrants split at zSize/2 and ySize/2. For an odd size such as 7 they cover [0,3)
		// and [3,7), so every slice is visited. Each task writes only its own y/z range of
		// rec.data, so the tasks never write the same voxel.
		runns.add(new Resampler(zyl, rec, yAngles, zAngles, distance, rescal, 0, rec.zSize/2, 0, rec.ySize/2));
		runns.add(new Resampler(zyl, rec, yAngles, zAngles, distance, rescal, 0, rec.zSize/2, rec.ySize/2, rec.ySize));
		runns.add(new Resampler(zyl, rec, yAngles, zAngles, distance, rescal, rec.zSize/2, rec.zSize, 0, rec.ySize/2));
		runns.add(new Resampler(zyl, rec, yAngles, zAngles, distance, rescal, rec.zSize/2, rec.zSize, rec.ySize/2, rec.ySize));
		Parallel para = new Parallel(runns);
		para.waitForDone();
		return buf;
	}
	
	/**
	 * Inner class so run can call the outer per-range resample; it holds one quadrant's bounds.
	 */
	protected class Resampler implements Runnable {
		protected Buffer zyl,rec;
		protected double[] yAngles, zAngles;
		protected double distance;
		protected double rescal;
		protected int zF,zT,yF,yT;
		public Resampler(Buffer zyl, Buffer rec, double[] yAngles, double[] zAngles, double distance, double rescal, int zF, int zT, int yF, int yT) {
			this.zyl = zyl;
			this.rec = rec;
			this.yAngles = yAngles;
			this.zAngles = zAngles;
			this.distance = distance;
			this.rescal = rescal;
			this.zF = zF;
			this.zT = zT;
			this.yF = yF;
			this.yT = yT;
		}
		public void run() {
			resample(zyl.data, zyl.xSize, zyl.ySize, zyl.zSize, rec.data, rec.xSize, rec.ySize, rec.zSize, yAngles, zAngles, distance, rescal, zF, zT, yF, yT);
		}
	}
	
	/**
	 * For each output voxel, converts its offset from the rotation centre into two angles and a
	 * radius. It finds the bracketing source angle indices and source x, then writes a trilinear
	 * interpolation of the eight surrounding source bytes. Only z in [zF, zT) and y in [yF, yT)
	 * are written.
	 */
	protected byte[] resample(byte[] dataZyl, int xSizeZyl, int ySizeZyl, int zSizeZyl, byte[] dataRec, int xSizeRec, int ySizeRec, int zSizeRec, double[] yAngles, double[] zAngles, double distance, double rescal, int zF, int zT, int yF, int yT) {
		// The rotation centre lies distance voxels along x; getData passes -distZ/2 from toDicom,
		// which puts the centre before x = 0.
		final double xRotCtr = distance;
		final double yRotCtr = ySizeRec * 0.5;
		final double zRotCtr = zSizeRec * 0.5;
		// 1/rescal is the upper limit for the radial fraction cx.
		final double rescaling    = (1.0/rescal);
		final double rescalingInv = 2.0 * rescaling;
		final double minYAng = yAngles[0];
		final double minZAng = zAngles[0];
		final double maxYAng = yAngles[yAngles.length - 1];
		final double maxZAng = zAngles[zAngles.length - 1];
		final int xySizeZyl = (xSizeZyl * ySizeZyl);
		// Twice the x extent from the centre. With toDicom's sizes this equals total: xSizeRec -
		// (-distZ/2) = (total - distZ)/2 + distZ/2 = total/2.
		final double xTotal = 2.0 * (xSizeRec - xRotCtr);
		// tan of the smallest angle sets how far along x the fan edge lies for a given offset from
		// the middle slice; zStart and yStart use it to skip voxels before that edge.
		final double dZSkip = java.lang.Math.tan(minZAng);
		final double dYSkip = java.lang.Math.tan(minYAng);
		final int zSizeRecHalf = zSizeRec / 2;
		final int ySizeRecHalf = ySizeRec / 2;
		// Limits are size - 2, so that the +1 neighbours used for interpolation stay inside the
		// source.
		final int xSizeZylMax = xSizeZyl-2;
		final int ySizeZylMax = ySizeZyl-2;
		final int zSizeZylMax = zSizeZyl-2;
		
		// Bracket indices persist across voxels within one call. Neighbouring voxels have close
		// angles, so the walks below usually move them only a step or two.
		int cy = 0, cz = 0;
		for (int z = zF; z < zT; z++) {
			// Offsets are doubled because toDicom halved every output dimension, so one output
			// voxel spans two source-scale units.
			final double disZ = ((double)z - zRotCtr) * 2.0;
			final double radZ = disZ * disZ;
			final int idxZ = z * xSizeRec * ySizeRec;
			// Before x = zStart the voxel lies outside the z fan; Math.max keeps the start at 0 or
			// later.
			final int zStart = (int)((z < zSizeRecHalf ? dZSkip * (zSizeRecHalf - z) : dZSkip * (z - zSizeRecHalf)) + distance);
			final int z0 = Math.max(zStart, 0);
			for (int y = yF; y < yT; y++) {
				final double disY = ((double)y - yRotCtr) * 2.0;
				final double radY = disY * disY;
				final int idxY = y * xSizeRec;
				final int yStart = (int)((y < ySizeRecHalf ? dYSkip * (ySizeRecHalf - y) : dYSkip * (y - ySizeRecHalf)) + distance);
				// The later of the two edge starts is used, so x loops skip voxels outside either
				// fan.
				final int x0 = Math.max(z0, yStart);
				for (int x = x0; x < xSizeRec; x++) {
					final double disX = ((double)x - xRotCtr) * 2.0;
					final double radX = disX * disX;
					final double radRec = java.lang.Math.sqrt(radX + radY + radZ);
					final int idxRec = x + idxY + idxZ;

					// Angles are measured from the y and z axes, so a voxel straight along x gets
					// pi/2. That is why toDicom re-centres both angle arrays at pi/2.
					final double angY = java.lang.Math.atan2(disX, disY);
					final double angZ = java.lang.Math.atan2(disX, disZ);
					// Voxels outside the angle range are skipped and keep the value 0 written at
					// allocation.
					if (angY <= minYAng || angY >= maxYAng || angZ <= minZAng || angZ >= maxZAng)
						continue;

					// After these walks yAngles[cy] <= angY <= yAngles[cy + 1] (bar clamping at
					// the array ends), and likewise for cz.
					while (cy > 0 && yAngles[cy] > angY)
						cy--;
					while (cz > 0 && zAngles[cz] > angZ)
						cz--;
					while (cy < yAngles.length - 1 && yAngles[cy + 1] < angY)
						cy++;
					while (cz < zAngles.length - 1 && zAngles[cz + 1] < angZ)
						cz++;

					// Radial fraction, 1 at the centre and 0 at radius xTotal. With getData's
					// arguments (rescal = distFact, xTotal = total = xSizeZyl*distFact), only
					// radii between distX and total pass, and the mapping below gives cx = radRec
					// - distX. For example, with xSizeZyl 200 and distFact 1.5, total is 300;
					// radRec 250 gives a fraction of 0.1667 and cx = 200 - 0.1667*200/0.6667 =
					// 150.
					double cx = (xTotal - radRec) / xTotal; 
					if (cx < 0.0 || cx >= rescaling) 	
						continue;
					cx = xSizeZyl - cx * xSizeZyl / rescaling; 
					// Clamping keeps cx+1, cy+1 and cz+1 valid indices into the source.
					if (cx > xSizeZylMax) cx = xSizeZylMax;
					if (cy > ySizeZylMax) cy = ySizeZylMax;
					if (cz > zSizeZylMax) cz = zSizeZylMax;
					
					double difY = (yAngles[cy + 1] - yAngles[cy]); 
					double difZ = (zAngles[cz + 1] - zAngles[cz]);
					
					// Repeated angle values would give a zero span; 1.0 avoids division by zero.
					if (difY <= 0.0) difY = 1.0; 
					if (difZ <= 0.0) difZ = 1.0; 

					// Interpolation weights: the fractional part of cx, and each angle's position
					// within its bracket.
					double alpX = (cx - (int)cx); 
					double alpY = (angY - yAngles[cy]) / difY;
					double alpZ = (angZ - zAngles[cz]) / difZ;

					// The source z index is mirrored (zSizeZyl-1-cz), so increasing z angle reads
					// slices from the end of the source volume.
					final int idxZyl000 = (int)cx     + cy*xSizeZyl     + (zSizeZyl-1-cz    )*xySizeZyl;
					final int idxZyl100 = (int)(cx+1) + cy*xSizeZyl     + (zSizeZyl-1-cz    )*xySizeZyl;
					final int idxZyl010 = (int)cx     + (cy+1)*xSizeZyl + (zSizeZyl-1-cz    )*xySizeZyl;
					final int idxZyl110 = (int)(cx+1) + (cy+1)*xSizeZyl + (zSizeZyl-1-cz    )*xySizeZyl;
					final int idxZyl001 = (int)cx     + cy*xSizeZyl     + (zSizeZyl-1-(cz+1))*xySizeZyl;
					final int idxZyl101 = (int)(cx+1) + cy*xSizeZyl     + (zSizeZyl-1-(cz+1))*xySizeZyl;
					final int idxZyl011 = (int)cx     + (cy+1)*xSizeZyl + (zSizeZyl-1-(cz+1))*xySizeZyl;
					final int idxZyl111 = (int)(cx+1) + (cy+1)*xSizeZyl + (zSizeZyl-1-(cz+1))*xySizeZyl;

					// Bytes are unsigned intensities 0..255.
					final int val000 = dataZyl[idxZyl000] & 0xff;
					final int val100 = dataZyl[idxZyl100] & 0xff;
					final int val010 = dataZyl[idxZyl010] & 0xff;
					final int val110 = dataZyl[idxZyl110] & 0xff;
					final int val001 = dataZyl[idxZyl001] & 0xff;
					final int val101 = dataZyl[idxZyl101] & 0xff;
					final int val011 = dataZyl[idxZyl011] & 0xff;
					final int val111 = dataZyl[idxZyl111] & 0xff;

					// Interpolates along z first, then y, then x.
					final double val00 = val000 * (1 - alpZ) + val001 * alpZ;
					final double val10 = val100 * (1 - alpZ) + val101 * alpZ;
					final double val01 = val010 * (1 - alpZ) + val011 * alpZ;
					final double val11 = val110 * (1 - alpZ) + val111 * alpZ;

					final double val0 = val00 * (1 - alpY) + val01 * alpY;
					final double val1 = val10 * (1 - alpY) + val11 * alpY;

					// The interpolated value stays within 0..255; the cast truncates it, and 255
					// is stored as byte -1, which & 0xff reads back as 255.
					dataRec[idxRec] = (byte)(val0 * (1 - alpX) + val1 * alpX);
				}           
			}
		}
		return dataRec;
	}


	/**
	 * Applies a 3x3x3 median filter to rec.data into a new array. Four tasks cover the interior, z
	 * and y in [1, size-1) split at the halves, while despeckleBorder fills the six faces on the
	 * calling thread. The interior never touches index 0 or size-1 in any axis, so the two never
	 * write the same voxel. Interior voxels below the fan start stay 0.
	 */
	protected byte[] despeckle(Buffer rec, double[] zAngles, double distance) {
		byte[] result = new byte[rec.xSize * rec.ySize * rec.zSize];
		List<Runnable> runns = new ArrayList<Runnable>(4);
		runns.add(new Despeckler(rec, result, zAngles, distance, 1, rec.zSize/2, 1, rec.ySize/2));
		runns.add(new Despeckler(rec, result, zAngles, distance, 1, rec.zSize/2, rec.ySize/2, rec.ySize-1));
		runns.add(new Despeckler(rec, result, zAngles, distance, rec.zSize/2, rec.zSize-1, 1, rec.ySize/2));
		runns.add(new Despeckler(rec, result, zAngles, distance, rec.zSize/2, rec.zSize-1, rec.ySize/2, rec.ySize-1));
		Parallel para = new Parallel(runns);
		despeckleBorder(rec.data, result, rec.xSize, rec.ySize, rec.zSize);
		para.waitForDone();
		return result;
	}
	
	/**
	 * One interior quadrant of the median filter; run delegates to the per-range despeckle.
	 */
	public class Despeckler implements Runnable {
		protected Buffer rec;
		protected byte[] result;
		protected double[] zAngles;
		protected double distance;
		protected int zF,zT,yF, yT;
		public Despeckler(Buffer rec, byte[] result, double[] zAngles, double distance, int zF, int zT, int yF, int yT) {
			this.rec = rec;
			this.result = result;
			this.zAngles = zAngles;
			this.distance = distance;
			this.zF = zF;
			this.zT = zT;
			this.yF = yF;
			this.yT = yT;
		}
		public void run() {
			despeckle(rec.data, result, rec.xSize, rec.ySize, rec.zSize, zAngles, distance, zF, zT, yF, yT);
		}
	}
	
	
	/**
	 * Despeckling of resampled spherical datas 
	 * @param data 
	 * @param result 
	 * @param xSize 
	 * @param ySize 
	 * @param zSize 
	 * @param zAngles 
	 * @param distance 
	 * @param zF 
	 * @param zT 
	 * @param yF 
	 * @param yT 
	 */
	protected void despeckle(byte[] data, byte[] result, int xSize, int ySize, int zSize, double[] zAngles, double distance, int zF, int zT, int yF, int yT) {
		// Each call allocates its own values array, so parallel quadrants share only the read-only
		// input and disjoint parts of result.
		final int kernelSize = 3;
		final int kernelOffset = (kernelSize-1)/2;

		final int[] values = new int[kernelSize * kernelSize * kernelSize];
		final int xySize = xSize * ySize;
		final int zSizeHalf = zSize / 2;
		
		
		// Starts one voxel before the resampler's edge (distance - 1), so voxels just outside the
		// fan edge are filtered too.
		final double distTol = distance - 1.0;
		final double dZSkip = java.lang.Math.tan(zAngles[0]);
		for (int z=zF; z<zT; z++) {
			final int idxZ = z * xySize;
			final int zStart = (int)((z < zSizeHalf ? dZSkip * (zSizeHalf - z) : dZSkip * (z - zSizeHalf)) + distTol);
			// x starts at 1 or later so that x-1 stays in range.
			final int z0 = zStart > kernelOffset ? zStart : kernelOffset;
			for (int y=yF; y<yT; y++) {
				final int idxYZ = y * xSize + idxZ;
				for (int x=z0; x<xSize-kernelOffset; x++) {
					final int resultIdx = x + idxYZ;
					
					int valueIdx = 0;
					// The innermost three reads are written out by hand for a kernel width of 3;
					// changing kernelSize would also require changing this loop.
					for (int k=-kernelOffset; k<=kernelOffset; k++) {
						final int zData = (z+k)*xySize;
						for (int j=-kernelOffset; j<=kernelOffset; j++) {
							final int yData = (y+j)*xSize;
							int src = (x-kernelOffset) + yData + zData;
							values[valueIdx++] = data[src++] & 0xff;
							values[valueIdx++] = data[src++] & 0xff;
							values[valueIdx++] = data[src++] & 0xff;
						}
					}
					
					// Partial selection sort: after placing the 14 smallest of the 27 values,
					// index 13 holds the median.
					for (int l=0; l<=values.length/2; l++) {
						int minIdx = l;
						for (int m=l+1; m < values.length; m++) {
							if (values[m] < values[minIdx]) {
								minIdx = m;
							}
						}
						int temp = values[l];
						values[l] = values[minIdx];
						values[minIdx] = temp;
					}
					result[resultIdx] = (byte)values[values.length/2];
				}
			}
		}
	}
	
	
	/**
	 * Despeckle the border voxels with a clamped kernel.
	 * @param data
	 * @param result
	 * @param xSize
	 * @param ySize
	 * @param zSize
	 */
	protected void despeckleBorder(byte[] data, byte[] result, int xSize, int ySize, int zSize) {
		// Uses the clamped filter so that neighbours outside the volume repeat the nearest edge
		// voxel. Edges and corners are visited by more than one face loop, but each visit reads
		// only data, so the stored value is the same each time.
		final int kernelSize = 3;
		final int kernelOffset = (kernelSize-1)/2;

		final int[] values = new int[kernelSize * kernelSize * kernelSize];
		
		final int xySize = xSize * ySize;
		// Faces are done in this order: z = 0, z = last, y = 0, y = last, x = 0, x = last.
		for (int z=0, y=0; y < ySize; y++) {
			for (int x=0; x < xSize; x++) {
				filter(values, kernelOffset, data, result, x + (y * xSize) + (z * xySize), x, y, z, xSize, ySize, zSize);
			}
		}
		for (int z=zSize-1, y=0; y < ySize; y++) {
			for (int x=0; x < xSize; x++) {
				filter(values, kernelOffset, data, result, x + (y * xSize) + (z * xySize), x, y, z, xSize, ySize, zSize);
			}
		}
		for (int z=0, y=0; z < zSize; z++) {
			for (int x=0; x < xSize; x++) {
				filter(values, kernelOffset, data, result, x + (y * xSize) + (z * xySize), x, y, z, xSize, ySize, zSize);
			}
		}
		for (int z=0, y=ySize-1; z < zSize; z++) {
			for (int x=0; x < xSize; x++) {
				filter(values, kernelOffset, data, result, x + (y * xSize) + (z * xySize), x, y, z, xSize, ySize, zSize);
			}
		}
		for (int z=0, x=0; z < zSize; z++) {
			for (int y=0; y < ySize; y++) {
				filter(values, kernelOffset, data, result, x + (y * xSize) + (z * xySize), x, y, z, xSize, ySize, zSize);
			}
		}
		for (int z=0, x=xSize-1; z < zSize; z++) {
			for (int y=0; y < ySize; y++) {
				filter(values, kernelOffset, data, result, x + (y * xSize) + (z * xySize), x, y, z, xSize, ySize, zSize);
			}
		}
	}
	
	
	/**
	 * Median of the 3x3x3 neighbourhood with coordinates clamped into range; values is
	 * caller-owned scratch that is overwritten on each call.
	 */
	private final void filter(final int[] values, final int kernelOffset, final byte[] data, final byte[] result, int resultIdx, int x, int y, int z, int xSize, int ySize, int zSize) {
		int valueIdx = 0;
		for (int k=-kernelOffset; k<=kernelOffset; k++) {
			for (int j=-kernelOffset; j<=kernelOffset; j++) {
				for (int i=-kernelOffset; i<=kernelOffset; i++) {
					int xData = (x + i < 0) ? 0 : (x + i >= xSize) ? xSize-1 : x + i;
					int yData = (y + j < 0) ? 0 : (y + j >= ySize) ? ySize-1 : y + j;
					int zData = (z + k < 0) ? 0 : (z + k >= zSize) ? zSize-1 : z + k;
					values[valueIdx++] = data[xData + (yData * xSize) + (zData * (xSize*ySize))] & 0xFF;
				}
			}
		}
		// Same partial selection sort as the interior filter, leaving the median at index 13.
		for (int l=0; l<=values.length/2; l++) {
			int minIdx = l;
			for (int m=l+1; m < values.length; m++) {
				if (values[m] < values[minIdx]) {
					minIdx = m;
				}
			}
			int temp = values[l];
			values[l] = values[minIdx];
			values[minIdx] = temp;
		}
		result[resultIdx] = (byte)values[values.length/2];
	}
	
	
	/**
	 * Separable 5-voxel box smoothing along x, y and z.
	 * @param data 
	 * @param xSize 
	 * @param ySize 
	 * @param zSize 
	 * @return 
	 */
	protected byte[] smooth(byte[] data, int xSize, int ySize, int zSize) {
		// Three passes, each averaging 5 neighbours with clamped edges: x from data into result, y
		// from result into temp, then z from temp back into result.
		final int kernelSize = 5;
		final int kernelOffset = (kernelSize-1)/2;

		byte[] temp = new byte[xSize * ySize * zSize];
		byte[] result = new byte[xSize * ySize * zSize];
		for (int z=0; z<zSize; z++) {
			for (int y=0; y<ySize; y++) {
				for (int x=0; x<xSize; x++) {
					int resultIdx = x + y*xSize + z*xSize*ySize;
					
					double filteredValue = 0.0;
					for (int i=-kernelOffset; i<=kernelOffset; i++) {
						int xData = (x + i < 0) ? 0 : (x + i >= xSize) ? xSize-1 : x + i;
						int yData = y;
						int zData = z;

						int dataIdx = xData + yData*xSize + zData*xSize*ySize;
						filteredValue += (data[dataIdx] & 0xFF);
					}
					// Truncating average: 10, 10, 10, 10, 12 sum to 52, and 52/5 = 10.4 is stored
					// as 10.
					filteredValue /= 5.0;
					result[resultIdx] = (byte)filteredValue;
				}
			}
		}
		
		// Reads result from the x pass; this must finish before the z pass reuses result.
		for (int z=0; z<zSize; z++) {
			for (int y=0; y<ySize; y++) {
				for (int x=0; x<xSize; x++) {
					int resultIdx = x + y*xSize + z*xSize*ySize;
					
					double filteredValue = 0.0;
					for (int i=-kernelOffset; i<=kernelOffset; i++) {
						int xData = x;
						int yData = (y + i < 0) ? 0 : (y + i >= ySize) ? ySize-1 : y + i;
						int zData = z;

						int dataIdx = xData + yData*xSize + zData*xSize*ySize;
						filteredValue += (result[dataIdx] & 0xFF);
					}
					filteredValue /= 5.0;
					temp[resultIdx] = (byte)filteredValue;
				}
			}
		}
		
		// Overwriting result is possible only because the y pass has already copied its contents,
		// smoothed, into temp.
		for (int z=0; z<zSize; z++) {
			for (int y=0; y<ySize; y++) {
				for (int x=0; x<xSize; x++) {
					int resultIdx = x + y*xSize + z*xSize*ySize;
					
					double filteredValue = 0.0;
					for (int i=-kernelOffset; i<=kernelOffset; i++) {
						int xData = x;
						int yData = y;
						int zData = (z + i < 0) ? 0 : (z + i >= zSize) ? zSize-1 : z + i;

						int dataIdx = xData + yData*xSize + zData*xSize*ySize;
						filteredValue += (temp[dataIdx] & 0xFF);
					}
					filteredValue /= 5.0;
					result[resultIdx] = (byte)filteredValue;
				}
			}
		}
		
		
		return result;
	}
	
	
	
	/**
	 * Build the dcm structure
	 * @param raw      original file content, or null
	 * @param meta 
	 * @return dcm file structure
	 */
	public DicomObject toDicom(byte[] raw, DicomObject meta) {
		// AngleZ, AngleY, SizeX/Y/Z and DistFactor must all have been read; only the patient tags
		// are checked for absence.
		double[] zAngles = (double[])content.get(AngleZ)[1];
		double[] yAngles = (double[])content.get(AngleY)[1];
		// Angle spans, from the first to the last entry of each array.
		double zAngle = zAngles[zAngles.length-1] - zAngles[0];
		double yAngle = yAngles[yAngles.length-1] - yAngles[0];
		double xSizeZyl = (Integer)content.get(SizeX)[1];
		double ySizeZyl = (Integer)content.get(SizeY)[1];
		double zSizeZyl = (Integer)content.get(SizeZ)[1];
		double distFact = ((Double)content.get(DistFactor)[1]) * 10000.0;
		
		// Worked example: xSizeZyl 200, DistFactor 0.00015 (distFact 1.5), both spans pi/2. Then
		// distX = 100, distY = 70.71, total = 300, and distZ = 50 + 60 = 110.
		double distX = (xSizeZyl * distFact) - xSizeZyl;
		double distY = (distX * Math.cos(yAngle*0.5));
		double distZ = (distY * Math.cos(zAngle*0.5));
		double total = distX + xSizeZyl;
		double skipX = 60;
		double skipY = 30;
		double skipZ = 30;
		distZ += skipX;
		// Continuing the example: xSizeRec = 0.5*(300-110) = 95 and ySizeRec = 0.5*(300*1.4142-30)
		// = 197. The factor 0.5 is undone by the doubled offsets in resample.
		int xSizeRec = (int)(0.5 * (total         - distZ));
		int ySizeRec = (int)(0.5 * (total * Math.sin(yAngle*0.5)*2 - skipY));
		int zSizeRec = (int)(0.5 * (total * Math.sin(zAngle*0.5)*2 - skipZ));
		// When DebugRen.isZyl() is true, the output keeps the source dimensions and getData
		// returns the source voxels without resampling.
		if (DebugRen.isZyl()) {
			// recording as es come from the apparat
			xSizeRec = (int)xSizeZyl;
			ySizeRec = (int)ySizeZyl;
			zSizeRec = (int)zSizeZyl;
		
		}
		// Halved to match the half-scale grid; it is stored negated and becomes resample's
		// rotation centre.
		distZ *= 0.5;

		// shift the angle ranges so that they are centred at 90 degrees
		final double yAnglCtr = yAngles[0] + yAngle * 0.5;
		final double zAnglCtr = zAngles[0] + zAngle * 0.5;
		final double yAngleDiff = (Math.PI*0.5 - yAnglCtr);
		final double zAngleDiff = (Math.PI*0.5 - zAnglCtr);
		for (int i=0; i<yAngles.length; i++)
			yAngles[i] += yAngleDiff;
		for (int i=0; i<zAngles.length; i++)
			zAngles[i] += zAngleDiff;
		
		final Date now = new Date();
		DicomObject dcm = new BasicDicomObject();
		DcmConstr.putFileMetaInformation(dcm, "1.3.6.1.4.1.40771.1001", "1.2.840.10008.1.2.1");
		dcm.putStrings(Tag.ImageType,               VR.CS, new String[] { "DERIVED", "PRIMARY", "VOL" });
		dcm.putDate(   Tag.InstanceCreationDate,    VR.DA, now);
		dcm.putDate(   Tag.InstanceCreationTime,    VR.TM, now);
		dcm.putString( Tag.SOPClassUID,             VR.UI, "1.3.6.1.4.1.40771.1001");

		// Without a PatientId record, the current time in milliseconds becomes the id.
		String pId = content.get(PatientId) != null       ? (String)content.get(PatientId)[1]         : ""+System.currentTimeMillis();
		String pNm = content.get(PatientsName) != null    ? (String)content.get(PatientsName)[1]      : "";
		String patId = pId;
		String patNm = pNm;
		String styUid = null;
		String serUid = null;
		int instNr = 1;
		// Values in meta take precedence over those from the file; the study and series UIDs are
		// new only when meta lacks them.
		if (meta != null) {
			patId = meta.getString(Tag.PatientID, pId);
			patNm = meta.getString(Tag.PatientName, pNm); 
			styUid = meta.getString(Tag.StudyInstanceUID, VaUIDUtils.createUID());
			serUid = meta.getString(Tag.SeriesInstanceUID, VaUIDUtils.createUID());
			// Numbers this instance one after meta's instance; a missing value counts as 0, giving
			// 1.
			instNr = meta.getInt(Tag.InstanceNumber, 0) + 1;
		} else {
			styUid = VaUIDUtils.createUID();
			serUid = VaUIDUtils.createUID();
		}
		
		dcm.putString( Tag.PatientID,               VR.LO, patId);
		dcm.putString( Tag.PatientName,             VR.PN, patNm);
		dcm.putString( Tag.StudyInstanceUID,        VR.UI, styUid);
		dcm.putString( Tag.SeriesInstanceUID,       VR.UI, serUid);
		dcm.putString( Tag.SOPInstanceUID,          VR.UI, VaUIDUtils.createUID());
		dcm.putInt(    Tag.InstanceNumber,          VR.IS, instNr);
		dcm.putString( Tag.FrameOfReferenceUID,     VR.UI, VaUIDUtils.createUID());

		// Output grid dimensions; getData reads them back to size the resampled volume.
		dcm.putInt( Tag.NumberOfFrames,       VR.IS, zSizeRec);
		dcm.putInt( Tag.Columns,              VR.US, xSizeRec);
		dcm.putInt( Tag.Rows,                 VR.US, ySizeRec);
		dcm.putDouble( Tag.WindowCenter,      VR.DS, 128);
		dcm.putDouble( Tag.WindowWidth,       VR.DS, 258);
		dcm.putString( Tag.Modality,          VR.CS, "US");
		dcm.putDouble( Tag.SpacingBetweenSlices, VR.DS, 1.0);
		dcm.putDouble( Tag.SliceThickness,    VR.DS, 1.0);
		dcm.putInt( Tag.BitsAllocated,        VR.US, 8);
		dcm.putInt( Tag.BitsStored,           VR.US, 8);
		dcm.putInt( Tag.SamplesPerPixel,      VR.US, 1);
		dcm.putString( Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putString( Tag.StudyDescription,  VR.LO, "3D Reco Baby US");
		dcm.putString( Tag.SeriesDescription, VR.LO, "3D Reco Baby US");
		
		dcm.putString( 0x00321060,            VR.LO, "3D Baby US"   );   
		DicomElement ppcSeq =  dcm.putSequence(Tag.ProcedureCodeSequence); 
		DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
		ppcPriv.putString(Tag.CodeValue, VR.SH, "3D Baby US");
		ppcPriv.putString(Tag.CodeMeaning, VR.LO, "Type");
		ppcPriv.putString(Tag.CodingSchemeDesignator, VR.SH, "DALVELIA");
		
		// Source dimensions, shifted angles and both distances go into this item; getData reads
		// its geometry only from here.
		DicomElement oris = dcm.putSequence(Tag.OriginalAttributesSequence);
		DicomObject  ori  = oris.addDicomObject(new BasicDicomObject()); 
		ori.putInt( Tag.NumberOfFrames,   VR.IS, (int)zSizeZyl);
		ori.putInt( Tag.Columns,          VR.US, (int)xSizeZyl);
		ori.putInt( Tag.Rows,             VR.US, (int)ySizeZyl);
		ori.putDoubles(Tag.PositionerPrimaryAngle, VR.DS, zAngles);
		ori.putDoubles(Tag.PositionerSecondaryAngle, VR.DS, yAngles);
		// Stored negated; getData passes it unchanged as the resample distance.
		ori.putDouble( Tag.DistanceSourceToEntrance, VR.DS, -distZ);
		ori.putDouble( Tag.DistanceSourceToDetector, VR.DS, distFact);

		// Only readDicom with includeOriginal supplies raw.
		if (raw != null) { //from the reader
			ori.putBytes(ori.resolveTag(0x00910010, "DALVELIA-CONVERTING", true), VR.OB, raw);
		}
		
		return dcm;
	}

	/**
	 * Cache filled by the first getData call; later calls return it without reading dcm.
	 */
	protected byte[] resampled;
	/**
	 * Decode and resample the pixel data
	 * @param dcm 
	 * @return 
	 * @throws IOException 
	 */
	public byte[] getData(DicomObject dcm) throws IOException {

		if (resampled == null) {
			// Uncompressed pixel data takes precedence; otherwise the wavelet chunks are joined.
			Object[] pixels = content.get(PixelData);
			if (pixels == null) { 
				pixels = collectWTCompression();
			}
			
			
			byte[] dataZyl = (byte[])pixels[1];
			// Source geometry comes from the OriginalAttributesSequence written by toDicom, so dcm
			// must be the object toDicom built or must carry the same attributes.
			DicomObject ori = dcm.get(Tag.OriginalAttributesSequence).getDicomObject();
			int xSizeZyl = ori.getInt(Tag.Columns);
			int ySizeZyl = ori.getInt(Tag.Rows);
			int zSizeZyl = ori.getInt(Tag.NumberOfFrames);
			int xSizeRec = dcm.getInt(Tag.Columns);
			int ySizeRec = dcm.getInt(Tag.Rows);
			int zSizeRec = dcm.getInt(Tag.NumberOfFrames);
			
			double[] zAngles = ori.getDoubles(Tag.PositionerPrimaryAngle);
			double[] yAngles = ori.getDoubles(Tag.PositionerSecondaryAngle);
			double distanc = ori.getDouble(Tag.DistanceSourceToEntrance);
			double factor = ori.getDouble(Tag.DistanceSourceToDetector);
			
			// Reorder failures are printed and the joined bytes are used as they are.
			if (content.get(WaveletInfo) != null) {
				try {
					dataZyl = reorder(dataZyl, xSizeZyl, ySizeZyl, zSizeZyl, (Wav.Info)content.get(WaveletInfo)[1]); // collect and unfold computed coefficients  
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}

			// The long product avoids int overflow for large volumes; too little data raises
			// IOException before any resampling.
			if (xSizeZyl <= 0 || ySizeZyl <= 0 || zSizeZyl <= 0
					|| (long)xSizeZyl * ySizeZyl * zSizeZyl > dataZyl.length) {
				throw new IOException("pixel data does not match the volume size");
			}

			if (DebugRen.isZyl()) {
				resampled = dataZyl;
			} else {
				final Buffer zyl = new Buffer(dataZyl, xSizeZyl, ySizeZyl, zSizeZyl);
				final Buffer rec = new Buffer(null, xSizeRec, ySizeRec, zSizeRec);
				// The order matters: resample fills rec.data, despeckle reads rec, and smooth
				// works on the median output.
				resampled = resample(zyl, rec, yAngles, zAngles, distanc, factor); // twistet result of resampling. 
				resampled = despeckle(rec, zAngles, distanc); // twistet result of despeckling 
				resampled = smooth(resampled, xSizeRec, ySizeRec, zSizeRec); //output as rectangled datas, a little bit smoothed. 
			}

		}

		return resampled;
	}
	

	/**
	 * Measures all consecutive chunks from PixelDataWT in steps of 0x100 and then copies them in
	 * order. The first missing code ends the series, so chunks after a gap are ignored. Since only
	 * five chunk codes are in knownTags, at most five are joined.
	 */
	protected Object[] collectWTCompression() {
		int baseTag = PixelDataWT;
		int size = 0;
		while (content.get(baseTag) != null) {
			Object[] pixels = content.get(baseTag);
			size += ((byte[])pixels[1]).length;
			baseTag += 0x100;
		}
		// null when no chunk was read.
		if (size == 0) return null;
		
		byte[] collect = new byte[size];
		baseTag = PixelDataWT;
		int idx = 0;
		while (content.get(baseTag) != null) {
			Object[] pixels = content.get(baseTag);
			byte[] data = (byte[])pixels[1];
			System.arraycopy(data, 0, collect, idx, data.length);
			idx += data.length;
			baseTag += 0x100;
		}
		
		// Index 1 holds the bytes, as in content entries; index 0 holds the code rather than a
		// decoder.
		return new Object[] { PixelDataWT, collect };
	}

	/**
	 * Size and start voxel of one block of coefficients within the full volume.
	 */
	private static class ReorderPos {
		public int xTile, yTile, zTile;
		public int xOff,  yOff,  zOff;
		public ReorderPos(int xTile, int yTile, int zTile, int xOff, int yOff, int zOff) {
			this.xTile = xTile;
			this.yTile = yTile;
			this.zTile = zTile;
			this.xOff  = xOff;
			this.yOff  = yOff;
			this.zOff  = zOff;
		}
	}

	/**
	 * Reads the data as 16-bit little-endian samples, places them block by block into the
	 * positions listed in posis, and runs WaveletTransform.foldZYX over the result. The low byte
	 * of each sample becomes the output voxel.
	 */
	protected byte[] reorder(byte[] dataZyl, int xSizeZyl, int ySizeZyl, int zSizeZyl, Wav.Info info) {
		int xySizeZyl = xSizeZyl * ySizeZyl;
		
		short[] ordered = new short[xySizeZyl * zSizeZyl];
		
		// Example with 200x100x41: the large blocks are 100x50 with zTileL 20 and zTileM 21; the
		// small blocks are 50x25 with zTileS 10 and zTileR 10.
		final int xTileL = xSizeZyl / 2;
		final int yTileL = ySizeZyl / 2;
		final int zTileL = zSizeZyl / 2;
		final int zTileM = zSizeZyl - zTileL;
		final int xTileS = xTileL / 2;
		final int yTileS = yTileL / 2;
		final int zTileS = zTileL / 2;
		final int zTileR = zTileL - zTileS;

		// Twelve small blocks (0-11) followed by eleven large ones (12-22); the source is consumed
		// in this order.
		ReorderPos[] posis = new ReorderPos[23];
		
		posis[0]  = new ReorderPos(xTileS, yTileS, zTileS,           0,       0,            0);
		// Blocks with depth zTileR - zTileS or zTileM - zTileL hold the leftover slice of an odd
		// size: in the example zTileM - zTileL = 1 gives one slice at zSizeZyl-1, and zTileR -
		// zTileS = 0 makes block 1 empty.
		posis[1]  = new ReorderPos(xTileS, yTileS,     zTileR - zTileS,  0,       0,        zTileL - 1);
		posis[2]  = new ReorderPos(xTileS, yTileS, zTileS,           0,       0,        zTileS);
		
		posis[3]  = new ReorderPos(xTileS, yTileS, zTileS,           0,       yTileS,       0);
		posis[4]  = new ReorderPos(xTileS, yTileS, zTileS,           xTileS,  0,            0);
		posis[5]  = new ReorderPos(xTileS, yTileS,     zTileR - zTileS,  0,       yTileS,   zTileL - 1);
		
		posis[6]  = new ReorderPos(xTileS, yTileS,     zTileR - zTileS,  xTileS,  yTileS,   zTileL - 1);
		posis[7]  = new ReorderPos(xTileS, yTileS, zTileS,           xTileS,  yTileS,       zTileS);
		posis[8]  = new ReorderPos(xTileS, yTileS, zTileS,           xTileS,  0,        zTileS);
		posis[9]  = new ReorderPos(xTileS, yTileS, zTileS,           xTileS,  yTileS,       0);
		
		posis[10] = new ReorderPos(xTileS, yTileS,     zTileR - zTileS,  xTileS,  0,       zTileL - 1);
		posis[11] = new ReorderPos(xTileS, yTileS, zTileS,           0,       yTileS,  zTileS);
		
		posis[12] = new ReorderPos(xTileL, yTileL,     zTileM - zTileL,  0,       0,       zSizeZyl-1);
		posis[13] = new ReorderPos(xTileL, yTileL,     zTileL,           0,       0,       zTileL);
		posis[14] = new ReorderPos(xTileL, yTileL,     zTileL,           0,       yTileL,      0);
		posis[15] = new ReorderPos(xTileL, yTileL,     zTileL,           xTileL,  0,           0);
		
		posis[16] = new ReorderPos(xTileL, yTileL,     zTileM - zTileL,  0,       yTileL,  zSizeZyl-1);
		posis[17] = new ReorderPos(xTileL, yTileL,     zTileM - zTileL,  xTileL,  yTileL,  zSizeZyl-1);
		posis[18] = new ReorderPos(xTileL, yTileL,     zTileL,           xTileL,  yTileL,      zTileL);
		posis[19] = new ReorderPos(xTileL, yTileL,     zTileL,           xTileL,  0,       zTileL);
		posis[20] = new ReorderPos(xTileL, yTileL,     zTileL,           xTileL,  yTileL,      0);
		posis[21] = new ReorderPos(xTileL, yTileL,     zTileM - zTileL,  xTileL,  0,       zSizeZyl-1);
		posis[22] = new ReorderPos(xTileL, yTileL,     zTileL,           0,       yTileL,  zTileL);
		
		// Counts 16-bit samples consumed so far, so sample i sits at bytes 2i and 2i+1.
		int srcIdx = 0;
		for (int i=0; i<posis.length; i++) {
			ReorderPos pos = posis[i];
			if (pos != null) {
				srcIdx = reorder(ordered, dataZyl, xSizeZyl, xySizeZyl, srcIdx, pos, i);
			}
		}
		// Compares consumed samples with the available ones (bytes / 2) and only prints a message;
		// processing continues.
		if (srcIdx < dataZyl.length / 2) 
			System.out.println("input size missmatch: " + srcIdx + " != " + dataZyl.length / 2);

		WaveletTransform trans = new WaveletTransform(new LeGall53());
		trans.foldZYX(ordered, xSizeZyl, ySizeZyl, zSizeZyl, xTileL, yTileL, zTileL, zTileM, zTileS);
		
		
		
		// Keeps only the low 8 bits of each folded sample.
		byte[] data = new byte[xSizeZyl * ySizeZyl * zSizeZyl];
		for (int i=0; i<data.length; i++)
			data[i] = (byte)(ordered[i] & 0xff);
		return data;
	}
	
	/**
	 * Copies one block from src, starting at sample iSrc, into dst at its offset, and returns the
	 * next sample index.
	 */
	protected int reorder(short[] dst, byte[] src, int xSizeZyl, int xySizeZyl, int iSrc, ReorderPos pos, int posIdx) {
		int xTile = pos.xTile;
		int yTile = pos.yTile;
		int zTile = pos.zTile;
		int xOff = pos.xOff;
		int yOff = pos.yOff;
		int zOff = pos.zOff;
		int d;
		short val;
		for (int z = 0; z < zTile; z++) {
			for (int y = 0; y < yTile; y++) {
				for (int x = 0; x < xTile; x++) {
					d = x + xOff + (y + yOff) * xSizeZyl + (z + zOff) * xySizeZyl;
					// A destination past the end of dst ends this block at once, returning the
					// samples consumed so far.
					if (d < dst.length) {
						try {
							// A failed read leaves dst[d] unchanged and does not advance iSrc; the
							// position is printed.
							val = (short)((src[2 * iSrc] & 0xff) + ((src[2 * iSrc + 1] & 0xff) << 8));
							dst[d] = val;
							iSrc++;
						} catch (Throwable th) {
							System.out.println("Exception: x=" + x + "/" + xTile + " y=" + y + "/" + yTile + " z=" + z + "/" + zTile + " " + 2*iSrc + "/" + src.length);
						}
					} else {
						return iSrc;
					}
				}
			}
		}
		return iSrc;
	}

}
