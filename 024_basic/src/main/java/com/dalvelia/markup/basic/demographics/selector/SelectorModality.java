/*
 * Holds the rules for one modality: parallel lists of condition groups and their tag results, plus
 * an optional unconditional result.
 */
package com.dalvelia.markup.basic.demographics.selector;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class SelectorModality {



	protected List<SelectorConditions>	conditionChks;
	protected List<SelectorMatch>	conditionTags;
	protected SelectorMatch		defaultTags;

	public SelectorModality add(SelectorConditions cond, int[] tags) {
		if (cond == null) {
			defaultTags = new SelectorMatch(tags);
		}
		else {
			if (conditionChks == null) {
				conditionChks	= new ArrayList<SelectorConditions>();
				conditionTags	= new ArrayList<SelectorMatch>();
			}
			conditionChks.add(cond);
			conditionTags.add(new SelectorMatch(tags));
		}
		return this;
	}

	/**
	 * Scans from the most recently added rule backwards, so if rules A then B both match, B's tags
	 * win. With no match, defaultTags is returned, possibly null.
	 */
	public SelectorMatch get(DicomObject dcm, DicomObject ds) {
		if (conditionChks == null) {
			return defaultTags;
		}
		else {			for (int i=conditionChks.size()-1; i>=0; i--) {
				if (conditionChks.get(i).match(dcm, ds)) {
					return conditionTags.get(i);
				}
			}
			return defaultTags;
		}
	}

}
