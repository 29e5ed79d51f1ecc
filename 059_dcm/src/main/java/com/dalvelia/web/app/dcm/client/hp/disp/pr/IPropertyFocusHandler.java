/*
 * Notified with the DcmObj of a display panel that just became focused.
 */
package com.dalvelia.web.app.dcm.client.hp.disp.pr;

import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;

public interface IPropertyFocusHandler {
	public void newFocus(DcmObj dcm);
}
