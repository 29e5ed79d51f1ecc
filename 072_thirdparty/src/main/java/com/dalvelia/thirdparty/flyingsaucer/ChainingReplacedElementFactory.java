package com.dalvelia.thirdparty.flyingsaucer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.ReplacedElementFactory;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.simple.extend.FormSubmissionListener;

/**
 * Asks the added factories in turn; the first replaced element wins.
 */
public class ChainingReplacedElementFactory implements ReplacedElementFactory {

	protected List<ReplacedElementFactory> factories = new ArrayList<ReplacedElementFactory>();

	public void addReplacedElementFactory(ReplacedElementFactory factory) {
		factories.add(factory);
	}

	@Override
	public ReplacedElement createReplacedElement(LayoutContext c, BlockBox box, UserAgentCallback uac, int cssWidth, int cssHeight) {
		for (int i = 0; i < factories.size(); i++) {
			ReplacedElement el = factories.get(i).createReplacedElement(c, box, uac, cssWidth, cssHeight);
			if (el != null) {
				return el;
			}
		}
		return null;
	}

	@Override
	public void reset() {
		for (int i = 0; i < factories.size(); i++) {
			factories.get(i).reset();
		}
	}

	@Override
	public void remove(Element e) {
		for (int i = 0; i < factories.size(); i++) {
			factories.get(i).remove(e);
		}
	}

	@Override
	public void setFormSubmissionListener(FormSubmissionListener listener) {
		for (int i = 0; i < factories.size(); i++) {
			factories.get(i).setFormSubmissionListener(listener);
		}
	}
}
