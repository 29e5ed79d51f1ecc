/*
 * Factory that creates a GwtkContainerWidget for a description, giving it a new unique id.
 */
package com.dalvelia.ui.gwtk.container;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkContainerWidgetConstr implements IWidgetConstr {
	public IWidget createWidget(WidgetDescr descr) {
		return new GwtkContainerWidget(descr);
	}
}
