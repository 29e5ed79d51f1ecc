/*
 * Wraps a single ScreenPanel in a styled container and forwards the property handler setup,
 * property updates and apply calls to it unchanged, so a page's content lives entirely in that
 * screen panel.
 */
package com.dalvelia.web.app.dcm.client.hp.disp.pg;

import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.IPropertyFocusHandler;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.IPropertyUpdateHandler;

public class PgTab extends SimplePanel implements IPropertyUpdateHandler, IHPContentProvider {
	protected ScreenPanel sp;
	protected String pgName;
	
	public PgTab(String pgName) {
		setStylePrimaryName("ds-ed-pg");
		this.pgName = pgName;
		
		sp = new ScreenPanel();
		add(sp);
	
	}
	
	
	public String getName() {
		return pgName;
	}
	
	/**
	 * Has to be called before a drop reaches the screen, since focusing a dropped panel calls this
	 * handler.
	 */
	public void setPropertyHandler(IPropertyFocusHandler propHan) {
		sp.setPropertyHandler(propHan);
	}


	@Override
	public void updated(DcmObj dcm, Value val) {
		sp.updated(dcm, val);
	}


	@Override
	public void apply(DcmObj hp) {
		sp.apply(hp);
	}
}
