/*
 * Popup showing an entry's name, preview image and description, placed at an offset from the given
 * position.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.preview;

import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.uploader.client.Tooltip;

public class GalleryTooltip extends Tooltip {

	private static final int OffsetX  = -100;
	private static final int OffsetY = 40;

	public GalleryTooltip(int left, int top, String hpPreview, String hpName, String hpDesc) {
		// For example, an anchor at (300, 200) shows the tooltip at (200, 240).
		left += OffsetX;
		top += OffsetY;

		VerticalPanel vPan = new VerticalPanel();
		// A null name or description becomes empty text, and both are sanitized before being
		// inserted as HTML.
		HTML contents = new HTML(SimpleHtmlSanitizer.sanitizeHtml(hpName != null ? hpName : ""));
		contents.setStylePrimaryName("gallery-item-tooltip-title");
		vPan.add(contents);

		Image prev = new Image(hpPreview);
		prev.setStylePrimaryName("gallery-item-tooltip-image");
		vPan.add(prev);

		HTML desc = new HTML(SimpleHtmlSanitizer.sanitizeHtml(hpDesc != null ? hpDesc : ""));
		desc.setStylePrimaryName("gallery-item-tooltip-desc");
		vPan.add(desc);

		add(vPan);

		triggerShow(left, top);
	}
}
