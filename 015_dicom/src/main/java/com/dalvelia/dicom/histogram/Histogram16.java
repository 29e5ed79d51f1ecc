package com.dalvelia.dicom.histogram;

import com.dalvelia.dicom.IHistogram;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.PixelConversion;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.dicom.util.PixelPadding;

import org.dcm4che2.data.DicomObject;

/**
 * 
 * Default implementation for an histogram. Currently supports
 * 16 Bit data only (uses an internal int[] array).
 * 
 */
public class Histogram16 implements IHistogram {

	/**
	 * -1 marks "not found yet". Each scan loop stops at the first non-padded bin with a nonzero
	 * count.
	 */
	protected int minData = -1;
	protected int maxData = -1;
	
	public Histogram16(IInstance inst, short[] pixels, int signedOffset) {
		this(inst, pixels, signedOffset, null);
	}
	
	/**
	 * Creates a histogram.
	 * @param inst the instance
	 * @param pixels the pixels
	 * @param signedOffset handling for signed values (offset to add)
	 * @param conv shift factor if multiple image, set to null else
	 */
	public Histogram16(IInstance inst, short[] pixels, int signedOffset, PixelConversion conv) {
		
		DicomObject dcm = inst.getDicomObject();
		IValueTrafo valTra = inst.getValueTrafo();		
		
		PixelPadding paddingValues = DcmValue.getPixelPaddingValues(dcm,signedOffset,valTra.getSafeValueRange());
		// One bin per stored value shifted by signedOffset, capped at 65536 because pixels are
		// indexed as unsigned 16-bit. E.g. a 4096-value range with offset 0 gives 4096 bins.
		int tableSize = Math.min(DcmValue.getClampedValueRange(dcm)+signedOffset,65536);
		int[] table = new int[tableSize];
		try {
			for (int i=0;i<pixels.length;i++) {
				// A pixel beyond the table throws IndexOutOfBoundsException, which triggers the
				// retry below.
				table[pixels[i]&0xFFFF]++;
			}
		} catch (IndexOutOfBoundsException iob) {
			// dammit inconsistent meta data found, once again compute with bits allocated
			tableSize = Math.min(1<<DcmValue.getBitsAllocated(dcm),65536);
			// The retry sizes the table from bits allocated, e.g. 12 bits gives 4096 bins. The
			// value transform is then told the new range.
			table = new int[tableSize];
			for (int i=0;i<pixels.length;i++) {
				table[pixels[i]&0xFFFF]++;
			}
			valTra.fixRange(tableSize,tableSize);
		}
				
	    for (int i=0;minData==-1&&i<table.length;i++) {
	      int count = table[i];
	      if (count>0 && (paddingValues==null||!paddingValues.isPadded(i))) {
	          minData = i;
	      }
	    }
	    for (int i=table.length-1;maxData==-1&&i>=0;i--) {
	      int count = table[i];
	      if (count>0 && (paddingValues==null||!paddingValues.isPadded(i))) {
	          maxData = i;
	      }
	    }
	    	    
		// Converts bin indices back to stored values, e.g. bin 100 with offset 32768 gives -32668.
		minData -= signedOffset;
		maxData -= signedOffset;		
		
		// in case of multiple slope/intercept map to first image data
		if (conv!=null) {	
			// Scales both bounds by the conversion shift so they match the first image's value
			// scale.
			minData <<= conv.getShift();
			maxData <<= conv.getShift();
		}
	}
	
	public int getMinValue() {
		return minData;
	}
	public int getMaxValue() {
		return maxData;
	}
}
