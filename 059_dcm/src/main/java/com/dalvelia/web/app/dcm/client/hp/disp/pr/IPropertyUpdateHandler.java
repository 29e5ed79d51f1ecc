/*
 * Receives a changed Value along with the DcmObj it belongs to.
 */
package com.dalvelia.web.app.dcm.client.hp.disp.pr;

import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;

public interface IPropertyUpdateHandler {
	public void updated(DcmObj dcm, Value val);
}
