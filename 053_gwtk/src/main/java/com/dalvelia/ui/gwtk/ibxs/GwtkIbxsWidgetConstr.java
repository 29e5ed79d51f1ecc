/*
 * Factory that builds a new GwtkIbxsWidget from the given widget description on each call.
 */
package com.dalvelia.ui.gwtk.ibxs;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkIbxsWidgetConstr implements IWidgetConstr {
	public IWidget createWidget(WidgetDescr descr) {
		return new GwtkIbxsWidget(descr);
	}
}
