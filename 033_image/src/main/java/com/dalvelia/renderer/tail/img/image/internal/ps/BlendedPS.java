package com.dalvelia.renderer.tail.img.image.internal.ps;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.ValueTrafoFactory;
import com.dalvelia.renderer.img.state.RendererState;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a presentation state that blends several series: runs the grayscale recapture, then
 * scales the transfer-function alpha by the relative opacity for the superimposed item.
 */
public class BlendedPS extends GrayscalePS {
	public BlendedPS(RendererState renState, String chan, IInstance inst) {
		super(renState, chan, inst);
	}

	@Override
	public void recapture(DicomObject header, int dsNr, String renId) {
		super.recapture(header, dsNr, renId);

		DicomElement bs = header.get(Tag.BlendingSequence);
		double relativeOpacity = header.getFloat(0x00700403, 1);
		String sUID = inst.getDicomObject().getString(Tag.SeriesInstanceUID);
		// Only items referencing our series get a VOI recapture, so another series' VOI LUT
		// never decides this series' transfer function.
		for (int i = 0; i < bs.countItems(); i++) {
			DicomObject dcm = bs.getDicomObject(i);
			/*
			 * The current ReferencedSeriesSQ item references our SeriesUID.
			 */
			boolean referenced = false;
			DicomElement refSers = dcm.get(Tag.ReferencedSeriesSequence);
			for (int j = 0; j < refSers.countItems(); j++) {
				String hUID = refSers.getDicomObject(j).getString(Tag.SeriesInstanceUID);
				if (hUID.equals(sUID)) {
					referenced = true;
					break;
				}
			}
			if (!referenced) continue; // Not our series: skip this item
			
			IValueTrafo vTra = null;
			// Only items carrying a rescale intercept get their own value transformation;
			// otherwise the instance's default is used.
			if (dcm.contains(Tag.RescaleIntercept)) vTra = ValueTrafoFactory.getInstance().getValueTrafo(dcm, inst);
			recaptureVOILUT(dcm, vTra);
			
			if ("SUPERIMPOSED".equals(dcm.getString(0x00700405))) {
	
				/*
				 * Multiply all alpha components of the transfer function by
				 * relativeOpacity.
				 */
				JSONObject jso = renState.getTf();
				// Each alpha entry is a [position, alpha] pair; only index 1 is scaled, so 0.5
				// opacity turns alpha 1 into 0.5 and leaves positions unchanged.
				JSONArray jsa = jso.getJSONObject("TF").getJSONArray("Alpha");
				for (int j = 0; j < jsa.length(); j++) {
					JSONArray alpha = jsa.getJSONArray(j);
					alpha.put(1, alpha.getDouble(1) * relativeOpacity);
				}
				renState.setTf(jso);
			}
		}
	}
}
