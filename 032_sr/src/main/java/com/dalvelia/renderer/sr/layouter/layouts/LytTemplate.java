/*
 * Renders a node through a RawTemplate. As children are added, each non-template child whose
 * "schema^code" key the template reports as handled is set invisible, but it is still attached.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.util.template.RawTemplate;

public class LytTemplate extends Lyt {

	private RawTemplate template;

	public LytTemplate(RawTemplate template) {
		this.template = template;
	}

	@Override
	public ILayouter getInstance() {
		return null;
	}

	@Override
	public String getVal() {
		return null;
	}

	@Override
	public void add(ILayouter child) {

		if (!(child instanceof LytTemplate)) {

			// Key format is scheme and code joined by "^". Scheme S and code C give "S^C".
			String childCode = child.getNode().getConceptName().getSchema() + "^" + child.getNode().getConceptName().getCode();
			if (template.isChildHandled(childCode)) {
				child.setVisible(false);
			}
		}
		// Every child is attached, hidden or not; only its visibility changes.
		super.addChild(child);
	}

	@Override
	protected void headerToHtml(StringBuilder sb) {

		// A failure is printed and swallowed, so sb keeps whatever the template appended before it
		// failed.
		try {
			template.toHtml(node, sb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
