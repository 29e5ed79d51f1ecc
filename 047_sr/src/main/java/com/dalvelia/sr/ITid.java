package com.dalvelia.sr;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Root;

import java.util.List;

/**
 * SR templates.
 */
public interface ITid {

	/**
	 * Adds the template's content items to the report; true when it added them. A template
	 * implements the form it needs.
	 */
	default boolean update(Root root, Node node) {
		return false;
	}

	/**
	 * The same for a template that reads the EEG instances the report is about.
	 */
	default boolean update(Root root, Node node, List<IEegInstance> insts) {
		return update(root, node);
	}
}
