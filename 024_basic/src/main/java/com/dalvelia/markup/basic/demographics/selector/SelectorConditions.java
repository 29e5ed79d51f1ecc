/*
 * Groups SelectorCondition tests that must all hold, built from a configuration node whose value
 * keys are prefixed tag names and whose values are the strings to compare.
 */
package com.dalvelia.markup.basic.demographics.selector;

import com.dalvelia.config.IConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class SelectorConditions {



	/**
	 * Returns null rather than an empty group when the node has no value keys, and
	 * SelectorModality.add treats a null group as its default entry.
	 */
	public static SelectorConditions resolveConditions(IConfig cfg) {
		Iterator<String> condsItr = cfg.getValueKeys();
		if (condsItr != null && condsItr.hasNext()) {
			SelectorConditions conds = new SelectorConditions();
			while (condsItr.hasNext()) {
				String tagNam = condsItr.next();
				String tagVal = cfg.getString(tagNam);
				SelectorCondition.Source tagSrc = SelectorCondition.Source.getSource(tagNam);
				int[] tagPth = tagSrc.getTagPath(tagNam);

				conds.add(new SelectorCondition(tagSrc, tagPth, tagVal));
			}
			return conds;
		}
		return null;
	}



	protected List<SelectorCondition> conditions = new ArrayList<SelectorCondition>();

	public SelectorConditions() {
	}

	public SelectorConditions(SelectorCondition.Source source, int[] tagpath, String value) {
		add(new SelectorCondition(source, tagpath, value));
	}

	public SelectorConditions add(SelectorCondition cond) {
		conditions.add(cond);
		return this;
	}

	/**
	 * Stops at the first failing condition; an empty group matches everything.
	 */
	public boolean match(DicomObject dcm, DicomObject ds) {
		for (int i = 0; i < conditions.size(); i++) {
			if (!conditions.get(i).match(dcm, ds)) {
				return false;
			}
		}
		return true;
	}

}
