/*
 * Factory that builds a new GwtkPGWidget from the given widget description on each call.
 */
package com.dalvelia.ui.gwtk.pg;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkPGWidgetConstr implements IWidgetConstr {
	public IWidget createWidget(WidgetDescr descr) {
		return new GwtkPGWidget(descr);
	}
}
