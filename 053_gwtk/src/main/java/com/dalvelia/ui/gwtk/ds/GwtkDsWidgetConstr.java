/*
 * Creates a new GwtkDsWidget for each descriptor passed in, with no other setup.
 */
package com.dalvelia.ui.gwtk.ds;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkDsWidgetConstr implements IWidgetConstr {

	@Override
	public IWidget createWidget(WidgetDescr descr) {
		return new GwtkDsWidget(descr);
	}
}
