/*
 * Creates a new GwtkDssWidget for each descriptor passed in, with no other setup.
 */
package com.dalvelia.ui.gwtk.dss;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkDssWidgetConstr implements IWidgetConstr {

	@Override
	public IWidget createWidget(WidgetDescr descr) {
		return new GwtkDssWidget(descr);
	}
}
