/*
 * Request parameter contract that adds a display label, value entry, widget binding, visibility
 * switch and lock flag to IQidoParam.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.dcm.client.query.qido.IQidoParam;

public interface IReqParam extends IQidoParam {
	String getHumanReadable();

	void setValue(String curVal);

	void setGui(Widget qParam);

	void setVisible(boolean visible);

	boolean isLocked();
}
