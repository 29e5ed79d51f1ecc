/*
 * Creates one RefInstance per object under "<SOP Instance UID>#0", with a reference check chosen
 * from whichever referencing attributes are present, and later attaches a 16-bit pixel container
 * to it. The container size is rows times columns times slices times SegmentSequence items, with
 * slices from computeSliceCount and int overflow rejected by computeMaskSize.
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.internal.Instance;
import com.dalvelia.dicom.internal.RefInstance;
import com.dalvelia.dicom.internal.Series;
import com.dalvelia.dicom.reference.ReferenceFrameOfReference;
import com.dalvelia.dicom.reference.ReferenceInstance;
import com.dalvelia.dicom.reference.ReferenceSeriesInstance;
import com.dalvelia.dicom.util.DcmValue;

import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SegmentationSOPClassHandler extends SingleFrameSOPClassHandler
{
	@Override
	public void handleLightWeight(DicomObject dcm, Series series, List<IInstance> generatedInstances)
	{
		if(series != null)
		{
			IInstance inst = series.getInstance(dcm.getString(Tag.SOPInstanceUID) + "#" + 0);
			if(inst != null) 
			{
				return; 
			}
		}
		// Unlike the single-frame base, no value transform is attached; the reference check is
		// null when no referencing attribute is found.
		Instance created = new RefInstance(dcm, createRefCheck(dcm));
		if(series != null) series.addInstance(created);
		if(generatedInstances != null) generatedInstances.add(created);
	}
	
	/**
	 * Precedence: ReferencedSeriesSequence, then FrameOfReferenceUID, then a
	 * DerivationCodeSequence in the first DerivationImageSequence item; null when none is present.
	 */
	protected IReferenceCheck createRefCheck(DicomObject dcm)
	{
		DicomElement refSerSeq = dcm.get(Tag.ReferencedSeriesSequence);
		if(refSerSeq != null)
		{
			return new ReferenceSeriesInstance(dcm);
		}
		
		String foR = dcm.getString(Tag.FrameOfReferenceUID);
		if (foR != null) return new ReferenceFrameOfReference(dcm);
		
		DicomElement derImgSeq = dcm.get(Tag.DerivationImageSequence);
		if (derImgSeq != null)
		{
			DicomElement derCodSeq = derImgSeq.getDicomObject().get(Tag.DerivationCodeSequence);
			if (derCodSeq != null)
			{
				DicomElement srcImgSeq = derCodSeq.getDicomObject(0).get(Tag.SourceImageSequence);
				// Built from the first derivation code item plus this object's series and study
				// UIDs.
				return new ReferenceInstance(derCodSeq.getDicomObject(), dcm.getString(Tag.SeriesInstanceUID), dcm.getString(Tag.StudyInstanceUID));
			}
		}
		
		return null;
	}
	
	@Override
	public List<IInstance> handlePixel(DicomObject dcm, DicomStreamData pixelData, ISeries series)
	{
		IInstance inst = series.getInstance(dcm.getString(Tag.SOPInstanceUID) + "#" + 0);
		// Once a container is set, repeated calls return the instance unchanged.
		if(inst.getPixelContainer() != null) return Collections.singletonList(inst);
		int rows = DcmValue.getRows(dcm);
		int cols = DcmValue.getCols(dcm);
		int slices = computeSliceCount(dcm);
		int masks = dcm.get(Tag.SegmentSequence).countItems();

		if(slices <= 0) 
		{
			System.out.println("Unable to determine bitmask size.");
			return Collections.singletonList(inst);
		}
		// Example: 512 by 512 with 100 slices and 3 segments gives 78,643,200; with 100 segments
		// the product passes Integer.MAX_VALUE and -1 is returned.
		int size = computeMaskSize(rows, cols, slices, masks);
		if(size < 0)
		{
			System.out.println("Unable to determine bitmask size.");
			return Collections.singletonList(inst);
		}
		// Any SegmentationType other than BINARY, or none, gets the plain 16-bit container.
		if("BINARY".equals(dcm.getString(Tag.SegmentationType)))
		{
			inst.setPixelContainer(new PixelContainer16Binary(pixelData, 0, size));
		}
		else
		{
			inst.setPixelContainer(new PixelContainer16(pixelData, 0, size));
		}
		
		return Collections.singletonList(inst);
	}
	
	private static int computeMaskSize(int rows, int cols, int slices, int masks)
	{
		if(rows < 0 || cols < 0 || slices < 0 || masks < 0) return -1;
		// Checked after each multiply in long; both factors are at most Integer.MAX_VALUE, so no
		// step overflows the long.
		long size = (long) rows * cols;
		if(size > Integer.MAX_VALUE) return -1;
		size *= slices;
		if(size > Integer.MAX_VALUE) return -1;
		size *= masks;
		if(size > Integer.MAX_VALUE) return -1;
		return (int) size;
	}
	
	/**
	 * Tries, in order: the SourceImageSequence item count in the first derivation code item, the
	 * ReferencedInstanceSequence item count of the first referenced series, NumberOfFrames if
	 * positive; otherwise -1.
	 */
	protected int computeSliceCount(DicomObject dcm)
	{
		DicomElement dis = dcm.get(Tag.DerivationImageSequence);
		if(dis != null)
		{
			DicomElement dcs = dis.getDicomObject(0).get(Tag.DerivationCodeSequence);
			DicomElement sis = dcs != null ? dcs.getDicomObject(0).get(Tag.SourceImageSequence) : null;
			if(sis != null) return sis.countItems();
		}
		
		DicomElement refSerSeq = dcm.get(Tag.ReferencedSeriesSequence);
		if(refSerSeq != null)
		{
			DicomElement refInsSeq = refSerSeq.getDicomObject().get(Tag.ReferencedInstanceSequence);
			return refInsSeq.countItems();
		}
		
		//otherwise fall back to the number of frames
		int nrOfFrames = dcm.getInt(Tag.NumberOfFrames);
		if(nrOfFrames > 0) return nrOfFrames;
		
		//slice count unknown
		return -1;
	}
	@Override
	protected boolean hasPixels()
	{
		return false;
	}
	


}
