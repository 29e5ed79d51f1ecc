package com.dalvelia.web.lib.shared.client.gui.progressbar;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.Widget;

/**
 * A bar filled to the share of the progress between minimum and maximum, with the percentage as
 * text (styles "gwt-ProgressBar-shell", "-bar", "-text").
 */
public class ProgressBar extends Widget {

	protected double minProgress;
	protected double maxProgress;
	protected double progress;
	protected Element bar;
	protected Element text;

	public ProgressBar(double minProgress, double maxProgress, double progress) {
		this.minProgress = minProgress;
		this.maxProgress = maxProgress;
		this.progress = progress;

		Document doc = Document.get();
		setElement(doc.createDivElement());
		setStylePrimaryName("gwt-ProgressBar-shell");
		getElement().getStyle().setProperty("position", "relative");
		bar = doc.createDivElement();
		bar.setClassName("gwt-ProgressBar-bar");
		bar.getStyle().setProperty("height", "100%");
		getElement().appendChild(bar);
		text = doc.createDivElement();
		text.setClassName("gwt-ProgressBar-text");
		text.getStyle().setProperty("position", "absolute");
		text.getStyle().setProperty("top", "0px");
		text.getStyle().setProperty("width", "100%");
		text.getStyle().setProperty("textAlign", "center");
		getElement().appendChild(text);
		redraw();
	}

	public void setMaxProgress(double maxProgress) {
		this.maxProgress = maxProgress;
		redraw();
	}

	/**
	 * Values outside minimum and maximum are taken as the nearer one.
	 */
	public void setProgress(double progress) {
		this.progress = Math.max(minProgress, Math.min(maxProgress, progress));
		redraw();
	}

	public void onResize(int width, int height) {
		setPixelSize(width, height);
		redraw();
	}

	public void redraw() {
		double range = maxProgress - minProgress;
		double frac = range > 0 ? (progress - minProgress) / range : 0;
		bar.getStyle().setWidth(frac * 100, Unit.PCT);
		text.setInnerText((int) (frac * 100) + "%");
	}
}
