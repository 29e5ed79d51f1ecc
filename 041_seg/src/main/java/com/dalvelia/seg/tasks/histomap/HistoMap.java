/*
 * Builds a two-dimensional intensity histogram of a volume, row by row along z. Each row covers
 * one millimetre and is shifted down by OffsetMM rows. Its 512 columns count voxel values in bins
 * of 8 within 0..4095. For each row, createMap samples one 512x512 axial section, with the
 * background mask written into the same buffer. It then clamps the counts and takes their square
 * root. createMapImage turns a map into a grey picture with z running upward. The two capture
 * methods request a synchronous secondaryCapture event and unpack its raw RGB reply into an image.
 */
package com.dalvelia.seg.tasks.histomap;

import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.dicom.util.PixelPadding;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.vol.ISectionIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IMaskSectionIterator;
import com.dalvelia.seg.MaskVisualProperties;
import com.dalvelia.seg.progress.ProgressableNone;
import com.dalvelia.seg.tasks.clearbgnd.ClearBgnd;
import com.dalvelia.seg.tasks.mask.LoadBitMask;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class HistoMap {
	
	protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
	
	/** Values from 0 to 4096 (scale 1/8). */
	protected static final int Vals = 4096;

	/**
	 * Number of map rows, one per millimetre of z.
	 */
	protected static final int HeightMM = 2500;

	/**
	 * Number of map columns: 4096 values in bins of 8 gives 512.
	 */
	protected static final int WidthVal = (Vals)/8;
	/**
	 * Rows left empty below z = 0, so the volume's first millimetre lands in map row 100.
	 */
	protected static final int OffsetMM = 100;
	

	/**
	 * Create the histo map.
	 */
	protected short[] createMap(IVolume vol) {
		// The map is stored row-major: row index is millimetre plus OffsetMM, column index is the
		// value bin.
		short[] map = new short[WidthVal * HeightMM];
		
		int factor = 8;
		int dWidth = 512;
		int dHeight = 512;
		int[] dest = new int[dWidth*dHeight];
		IValueTrafo valueTrafo = vol.getValueTrafo();
		PixelPadding padding = DcmValue.getPixelPaddingValues(vol.getDicomObject(), valueTrafo.getSafeValueRange());
		int range = valueTrafo.getStoredValueRange();
		
		// An identity lookup table, so the section iterator returns stored values rather than
		// remapped levels.
		int[] levels = new int[range];
		for (int i=0 ; i<levels.length ; i++) {
			levels[i] = i;
		}

		Vector3d columnDir = new Vector3d(1,0,0);
		Vector3d rowDir = new Vector3d(0,1,0);
		Point3d origin = new Point3d(0,0,0);
		
		ISectionIterator volSection = vol.getSectionIterator();

		// A background mask saved under this name is reused; only if none loads is one computed
		// and stored under the same name.
		IBitMask bm = new LoadBitMask("[:cleanBgnd:]").perform(vol, null);
		if (bm == null) {
			bm = new ClearBgnd().perform(vol, "[:cleanBgnd:]", new ProgressableNone());
		}
		bm.setProperties(new MaskVisualProperties(1.0f,0,0,0));
		IMaskSectionIterator maskSection = bm.getSectionIterator();

		System.out.println("Compute histo map");
		for (int i=0 ; i<HeightMM-OffsetMM ; i++) {
			// Converts millimetres to slice units; with a z spacing of 2.5, millimetre 100 becomes
			// slice 40.
			origin.z = i / vol.getZSpacing();
			if (origin.z > vol.getZSize()) {
				System.out.println("Stopped at: " + origin.z + " at mm: " + i);
				break;
			}
			// The volume section fills dest first and the mask section is then written into the
			// same buffer, so this order matters.
			volSection.section(dest, 0, dWidth, dHeight, origin, columnDir, rowDir, levels, 0);
			maskSection.section(dest, 0, dWidth, dHeight, origin, columnDir, rowDir);
			for (int d=0 ; d<dest.length ; d++) {
				int val = dest[d];
				// Padding values and negative values fall into bin 0; values of 4096 and above go
				// to the last bin.
				if ((padding != null) && (padding.isPadded(val))) {
					val = 0;
				} else if (val < 0) {
					val = 0;
				} else if (val >= Vals/**4096*/) {
					val = Vals-1;
				}
				
				// Example: millimetre 50 and value 1000 give (50+100)*512 + 125 = 76925.
				int idx = (i+OffsetMM)*WidthVal + (val/factor);
				map[idx]++;
				// Counts stop at 10000, which keeps them inside the short range.
				if (map[idx] > 10000) {
					map[idx] = 10000;
				}
			}
		}

		System.out.println("Sqrt-fit intensities.");
		for (int i=0 ; i<map.length ; i++) {
			// The square root of at most 10000 is 100, which compresses the dynamic range of the
			// counts.
			map[i] = (short)Math.sqrt(Math.abs(map[i]));
		}

		return map;
	}
	
	/**
	 * Creates an image of the histogram map.
	 */
	protected BufferedImage createMapImage(short[] map) {
		// Starting at 1 keeps the divisor positive when the map holds only zeros.
		short maxVal = 1;
		for (int i=0 ; i<map.length ; i++) {
			if (maxVal < map[i]) {
				maxVal = map[i];
			}
		}
		
		// rescale to visible range.
		double intensityRescale = 255.0 / maxVal;
		
		int width = WidthVal;
		int height = map.length / WidthVal;
		
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] pixels = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
		for (int y=0 ; y<height ; y++) {
			for (int x=0 ; x<width ; x++) {
				// Rows are flipped so that the first map row ends up at the bottom of the image.
				int idx = x + ((height-y-1) * width);
				int v = (int)(map[x+(y*width)] * intensityRescale);
				int val = ((v & 0xff) << 16) | ((v & 0xff) << 8) | ((v & 0xff) << 0);
				pixels[idx] = val;
			}
		}

		return bi;
	}
	
	/**
	 * Create secondary capture.
	 */
	protected BufferedImage capture(IVolume vol) {
		int renWidth = vol.getXSize();
		// The capture height is the volume's z extent in millimetres, matching one map row per
		// millimetre.
		int renHeight = (int)(vol.getZSize() * vol.getZSpacing());
		byte[] rawImage = capture(renWidth, renHeight, 4);
		
		BufferedImage bi = new BufferedImage(renWidth, renHeight, BufferedImage.TYPE_INT_RGB);
		int[] pixels = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
		for (int y=0 ; y<renHeight ; y++) {
			for (int x=0 ; x<renWidth ; x++) {
				int idx = x + (y*renWidth);
				// The raw buffer is indexed with a stride of renWidth pixels, 3 bytes each.
				int i = (x + (y*renWidth)) * 3;
				// If the returned buffer is shorter than the requested size, the remaining pixels
				// stay black.
				if (i < rawImage.length) {
					int r = rawImage[i];
					int g = rawImage[i+1];
					int b = rawImage[i+2];
					int val = ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
					pixels[idx] = val;
				}
			}
		}
		
		return bi;
	}
	
	/**
	 * Create a secondary capture of the image as raw RGB bytes.
	 */
	protected byte[] capture(int width, int height, int dataSetIndex) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("RenderingMode", null);
		params.put("size", new int[] {width, height});
		params.put("compression", "raw");
		params.put("rendition", null);
		
		IEvent event = EventManager.getInstance().createEvent(eventSecondaryCapture);
		// The capture is addressed to the back view of data set dataSetIndex on channel 0.
		event.setDestination(null, "ch.0.ds."+dataSetIndex+".back");
		event.setPayload(params);
		// sendSync waits for the capture; the bytes are read from the "rendition" entry of the
		// "ren0" result.
		IResultInfo captures = event.sendSync();
		
		@SuppressWarnings("unchecked")
		Map<String, Object> rendition = (Map<String, Object>)captures.get("ren0");
		return (byte[])rendition.get("rendition");
	}

}
