package com.dalvelia.ui.headless;

import com.dalvelia.renderer.IBlending;
import com.dalvelia.renderer.IBlendingConstr;

import java.util.Arrays;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Applies to every key frame pair but two captures of one volume view.
 */
public class PGBlendingConstr implements IBlendingConstr {
	
	public boolean isApplicable(DicomObject prev, DicomObject next) {
		// Two captures of one volume view (the same image type VOL\.., the same series) need no
		// other data: the view's frameable moves from the one to the other.
		String[] type = prev.getStrings(Tag.ImageType);
		int[] ser = { Tag.ReferencedSeriesSequence, 0, Tag.SeriesInstanceUID };
		return type == null || type.length < 3 || !"VOL".equals(type[2]) || !Arrays.equals(type, next.getStrings(Tag.ImageType))
				|| prev.getString(ser) == null || !prev.getString(ser).equals(next.getString(ser));
	}
	
	public IBlending create(DicomObject prev, DicomObject next) {
		return new PGBlending(prev,next);
	}
}
