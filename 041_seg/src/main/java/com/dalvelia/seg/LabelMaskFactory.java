/*
 * Builds a label mask from the enabled bit masks and smooth masks. Each list is filtered, wrapped
 * with its size() and sorted largest first. Smooth masks are applied before bit masks, and each
 * mask gets the next byte label counting up from volCount.
 */
package com.dalvelia.seg;

import com.dalvelia.seg.labelmask.LabelMask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LabelMaskFactory {
	protected static class SizedMask<T extends IMask> implements Comparable<SizedMask<T>> {
		protected T mask;
		protected long size;
		public SizedMask(T mask) {
			this.mask = mask;
			size = mask.size();
		}

		@Override
		public int compareTo(SizedMask<T> o) {
			// Returns -1 when this mask is larger, so sorting puts bigger masks first; the sign
			// comes from the long difference, so no int cast can overflow.
			long diff = o.size - this.size; // order downwards
			if (diff == 0) return 0;
			return diff < 0 ? -1 : 1;
		}
	}

	protected static <T extends IMask> List<SizedMask<T>> bundle(
			List<T> masks) {
		// A null list yields null, which createLabelMask treats as having no masks of that kind.
		if (masks == null)
			return null;
		List<SizedMask<T>> masksS = new ArrayList<LabelMaskFactory.SizedMask<T>>(
				masks.size());
		for (int i = 0; i < masks.size(); ++i) {
			if (masks.get(i).getProperties().isEnabled()) {
				masksS.add(new SizedMask<T>(masks.get(i)));
			}
		}
		return masksS;
	}

	public ILabelMask createLabelMask(int volCount, List<IBitMask> masks,
			List<ISmoothMask> smasks) {
		LabelMask labelMask = new LabelMask();
		List<SizedMask<IBitMask>> bMasks = bundle(masks);
		List<SizedMask<ISmoothMask>> sMasks = bundle(smasks);
		if (bMasks != null) {
			Collections.sort(bMasks);
		}
		if (sMasks != null) {
			Collections.sort(sMasks);
		}
		// Labels wrap as bytes, so the label after 127 is -128.
		byte mLabel = (byte) volCount;
		if (sMasks != null) {
			for (int i = 0; i < sMasks.size(); ++i) {
				labelMask.apply(sMasks.get(i).mask, mLabel++);
			}
		}
		if (bMasks != null) {
			for (int i = 0; i < bMasks.size(); ++i) {
				labelMask.apply(bMasks.get(i).mask, mLabel++);
			}
		} else {
			return labelMask;
		}
		return labelMask;
	}
}
