/*
 * Per-query state for one Param: its current value, whether it is shown, and a locked flag fixed
 * at construction that freezes both value and visibility.
 */
package com.dalvelia.web.app.dcm.client.query.params;

import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.dcm.client.query.IReqParam;

public class RuntimeParam implements IReqParam {
	
	protected Param param;
	protected String value;
	protected boolean visible;
	protected boolean locked;
	
	protected Widget wig;
	
	/**
	 * 
	 * @param param
	 * @param value
	 * @param visible
	 * @param locked
	 */
	public RuntimeParam(Param param, String value, boolean visible, boolean locked) {
		this.param = param;
		this.value = value;
		this.visible = visible;
		this.locked = locked;
	}

	@Override
	public String getTag() {
		return param.tag;
	}

	@Override
	public String getHumanReadable() {
		return param.label;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		// Locked parameters silently ignore changes and keep the value given at construction.
		if (locked) return;
		
		this.value = value;
	}

	@Override
	public void setGui(Widget wig) {
		this.wig = wig;
	}

	@Override
	public void setVisible(boolean visible) {
		if (locked) return;

		// When unlocked, setGui must have been called first, because the widget's style is changed
		// here; that style name is what shows or hides it.
		this.visible = visible;
		if (visible) {
			wig.setStylePrimaryName("query-param");
		}
		else {
			wig.setStylePrimaryName("query-param-hidden");
		}
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}
}
