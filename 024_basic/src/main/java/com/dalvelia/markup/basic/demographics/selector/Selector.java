/*
 * Maps a DICOM object and its companion dataset to an array of tag codes chosen by configured
 * rules. Rules are registered with add, either under a modality string or as defaults, and each
 * group is held in a SelectorModality. get first asks the group for the object's Modality value
 * and falls back to the defaults when that group is absent or yields no match.
 */
package com.dalvelia.markup.basic.demographics.selector;

import com.dalvelia.config.IConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class Selector {


	/**
	 * Reads the "tag" string of each child config in order and resolves it through the Source its
	 * prefix selects. With no children the result is an empty array, not null.
	 */
	public static int[] resolveTags(IConfig cfg) {
		Iterator<? extends IConfig> tagsItr = cfg.getChildren();
		if (tagsItr != null && tagsItr.hasNext()) {
			// Create tags array
			List<Integer> tags = new ArrayList<Integer>();
			// Fill Array
			while (tagsItr.hasNext()) {
				IConfig tagCfg = tagsItr.next();
				String tagStr = tagCfg.getString("tag");
				SelectorCondition.Source src = SelectorCondition.Source.getSource(tagStr);
				tags.add(src.getTag(tagStr));
			}
			int[] t = new int[tags.size()];
			for (int i = 0; i < tags.size(); i++) {
				t[i] = tags.get(i);
			}
			return t;
		}
		return new int[0];
	}



	protected Map<String, SelectorModality> selMods = new HashMap<String, SelectorModality>();
	protected SelectorModality defaults = new SelectorModality();

	public Selector() {
	}

	/**
	 * A null modality puts the rule into the defaults that apply to every modality; otherwise the
	 * per-modality group is created on first use.
	 */
	public void add(int[] tags, String mod, SelectorConditions cond) {
		if (mod == null) {
			defaults.add(cond, tags);
		} else {
			SelectorModality selMod = selMods.get(mod);
			if (selMod == null) {
				selMods.put(mod, selMod = new SelectorModality());
			}
			selMod.add(cond, tags);
		}
	}

	/**
	 * Returns null when neither the modality group nor the defaults produce a match; an object
	 * without a Modality value simply finds no group.
	 */
	public int[] get(DicomObject dcm, DicomObject ds) {
		String modality = dcm.getString(Tag.Modality);

		SelectorMatch match = null;

		SelectorModality selector = selMods.get(modality);
		if (selector != null) {
			match = selector.get(dcm, ds);
		}

		if (match == null) {
			match = defaults.get(dcm, ds);
		}

		return match != null ? match.getTags() : null;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		Iterator<Entry<String, SelectorModality>> itr = selMods.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<String, SelectorModality> entry = itr.next();
			buf.append(entry.getKey());
			buf.append(" -> ");
			buf.append(entry.getValue());
			buf.append("\n");
		}
		buf.append("DEF -> "+defaults);
		return buf.toString();
	}

}
