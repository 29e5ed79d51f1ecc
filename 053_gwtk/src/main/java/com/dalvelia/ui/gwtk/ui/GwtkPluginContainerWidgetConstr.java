/*
 * Factory that builds a GwtkPluginContainerWidget from a descriptor with no further setup.
 */
package com.dalvelia.ui.gwtk.ui;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkPluginContainerWidgetConstr implements IWidgetConstr {
	public IWidget createWidget ( WidgetDescr descr ) {
		return new GwtkPluginContainerWidget (descr);
	}
}
