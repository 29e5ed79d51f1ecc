package com.dalvelia.web.lib.jquery.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.user.client.ui.Widget;

/**
 * A round progress dial laid over a button, drawn by the jQuery Knob plugin (jquery and
 * jquery.knob.js must be loaded by the page); without them the percentage shows as text.
 */
public class JQProgressOverlay extends Widget {

	protected int value = 0;

	public JQProgressOverlay() {
		InputElement input = Document.get().createTextInputElement();
		input.setReadOnly(true);
		setElement(input);
		setStylePrimaryName("jq-progress-overlay");
	}

	/**
	 * @param value the progress in percent
	 */
	public void setValue(int value) {
		this.value = value;
		if (isAttached())
			update(getElement(), value);
	}

	/**
	 * The dial takes the size of the panel it lies in, once that is laid out.
	 */
	@Override
	protected void onLoad() {
		Scheduler.get().scheduleDeferred(new ScheduledCommand() {
			@Override
			public void execute() {
				Widget parent = getParent();
				init(getElement(), parent != null ? parent.getOffsetWidth() : 0, parent != null ? parent.getOffsetHeight() : 0);
				update(getElement(), value);
			}
		});
	}

	private static native void init(com.google.gwt.dom.client.Element el, int width, int height) /*-{
		var jq = $wnd.jQuery;
		if (jq && jq.fn.knob)
			jq(el).knob({ min : 0, max : 100, readOnly : true, displayInput : false,
				width : width > 0 ? width : 50, height : height > 0 ? height : 50 });
	}-*/;

	private static native void update(com.google.gwt.dom.client.Element el, int value) /*-{
		var jq = $wnd.jQuery;
		if (jq && jq.fn.knob)
			jq(el).val(value).trigger("change");
		else
			el.value = value + "%";
	}-*/;
}
