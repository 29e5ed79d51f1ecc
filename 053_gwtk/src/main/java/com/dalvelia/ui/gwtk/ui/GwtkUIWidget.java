/*
 * Container widget that passes the fixed value 1L to its superclass constructor.
 */
package com.dalvelia.ui.gwtk.ui;

import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;

public class GwtkUIWidget extends GwtkContainerWidget {
	public GwtkUIWidget ( WidgetDescr descr ) {
		super (descr, 1L);
	}
}
