/*
 * Creates a new GwtkIbxWidget for each descriptor passed in, with no other setup.
 */
package com.dalvelia.ui.gwtk.ibx;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkIbxWidgetConstr implements IWidgetConstr {

	public IWidget createWidget(WidgetDescr descr) {
		return new GwtkIbxWidget(descr);
	}
}
