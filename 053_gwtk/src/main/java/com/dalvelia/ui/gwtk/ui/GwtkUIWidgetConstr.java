/*
 * Factory that wraps a descriptor in a new GwtkUIWidget with no further setup.
 */
package com.dalvelia.ui.gwtk.ui;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkUIWidgetConstr implements IWidgetConstr {
	public IWidget createWidget ( WidgetDescr descr ) {
		return new GwtkUIWidget (descr);
	}
}
