/*
 * Receives the DsPanel that was pressed so a container can track focus.
 */
package com.dalvelia.web.app.dcm.client.hp.disp.pg;

public interface IDsCallback {
	void setInFocus(DsPanel pan);
}
