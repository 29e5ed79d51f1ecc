package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.uploader.client.wizard.IResizeable;

/**
 * Base class for pages of wizard panel
 *
 */
public class Page extends AbsolutePanel implements IResizeable, IHistoryTokenProvider {
	/**
	 * Creates link to back to this page
	 * @param code Text encoding the code
	 * @param secure Text encoding the password
	 * @param expire Text encoding the Info
	 * @return Text containing commands to recreate the page with given parameters
	 */
	public static String createBackString(String code, String secure, ExpireInfo expire) {
		// Each part is left out when null or empty, so a page with no data yields "", and the
		// result starts with "&" whenever anything is present; values are not URL-encoded.
		return ((code == null || code.isEmpty()) ? "" : "&cd="+code)
			+ ((secure == null || secure.isEmpty()) ? "" : "&sc="+secure)
			+ (expire == null ? "" : "&"+expire.serialize());
	}
	/**
	 * More accurate width and height resizing of browser components
	 * @param width Number of new width
	 * @param height Number of new height
	 */
	@Override
	public void setSize(int width, int height) {
		setSize(""+width+"px", ""+height+"px");
	}
	/**
	 * This default implementation does not specify any history token
	 * @return Null for no history token
	 */
	@Override
	public String getHistoryToken() {
		// Null means the page is not recorded in browser history.
		return null;
	}
}
