/*
 * Container widget that passes the fixed value 2L to the GwtkContainerWidget constructor.
 */
package com.dalvelia.ui.gwtk.ui;

import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;

public class GwtkPluginContainerWidget extends GwtkContainerWidget {
	public GwtkPluginContainerWidget ( WidgetDescr descr ) {
		super (descr, 2L);
	}
}
