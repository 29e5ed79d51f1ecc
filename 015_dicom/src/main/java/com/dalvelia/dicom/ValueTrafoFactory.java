/*
 * Shared factory that picks a pixel value transformation from the modality of an instance or of a
 * reference instance.
 */
package com.dalvelia.dicom;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.dicom.valuetrafo.CTRescaleSlopeTrafo;
import com.dalvelia.dicom.valuetrafo.NMTrafo;
import com.dalvelia.dicom.valuetrafo.RTDoseTrafo;
import com.dalvelia.dicom.valuetrafo.RescaleSlopeTrafo;
import com.dalvelia.dicom.valuetrafo.SUVTrafo;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ValueTrafoFactory 
{
	protected static final ValueTrafoFactory instance = new ValueTrafoFactory();

	public static ValueTrafoFactory getInstance()
	{
		return instance;
	}
	
	public IValueTrafo getValueTrafo( IInstance inst ) 
	{
		DicomObject dcm = inst.getDicomObject();
		
		String modality = dcm.getString(Tag.Modality);
        // Branches are tried in order: non-RGB CT, RTDOSE, non-RGB NM, then PT with SUV data.
        // Anything else, including RGB CT or NM and a missing modality, falls through to the plain
        // rescale slope transformation.
        if ("CT".equals(modality) && !DcmValue.isRGB(dcm))
        {
        	return new CTRescaleSlopeTrafo(dcm);
        }
        else if ("RTDOSE".equals(modality))
        {
        	return new RTDoseTrafo(inst);
        }
        else if ("NM".equals(modality) && !DcmValue.isRGB(dcm))
        {
        	return new NMTrafo(inst);
        }
        else if ("PT".equals(modality) & DcmValue.isSUVAvailable(dcm))
        {
        	return new SUVTrafo(inst);
        }
        
        return new RescaleSlopeTrafo(dcm);
	}

	/**
	 * For a separate calibration object the reference instance decides: CT gets the CT variant and
	 * every other modality gets the plain rescale slope transformation, both built from calib and
	 * ref.
	 */
	public IValueTrafo getValueTrafo(DicomObject calib, IInstance refInst) 
	{
		DicomObject ref = refInst.getDicomObject();
		
		String modality = ref.getString(Tag.Modality);
        if ("CT".equals(modality))
        {
        	return new CTRescaleSlopeTrafo(calib, ref);
        }
        
        return new RescaleSlopeTrafo(calib, ref);
	}
}
