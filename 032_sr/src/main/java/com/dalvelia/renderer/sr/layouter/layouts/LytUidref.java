/*
 * Renders a UID reference node as a span reading "Uid " plus the escaped UID read from its DICOM
 * object.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;

public class LytUidref extends Lyt {

	@Override
	public ILayouter getInstance() {
		return new LytUidref();
	}

	@Override
	public String getVal() {

		String uid = node.getDcm().getString(0x40A124); // tags:uidref
		uid = toPdfCompatibleHtml(uid);
		return "<span>" + "Uid " + uid + "</span>";
	}
}
