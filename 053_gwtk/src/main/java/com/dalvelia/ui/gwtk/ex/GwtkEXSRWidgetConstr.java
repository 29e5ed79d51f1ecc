/*
 * Creates a new GwtkEXSRWidget for each descriptor passed in, with no other setup.
 */
package com.dalvelia.ui.gwtk.ex;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkEXSRWidgetConstr implements IWidgetConstr {

	@Override
	public IWidget createWidget(WidgetDescr descr) {
		return new GwtkEXSRWidget(descr);
	}
}
