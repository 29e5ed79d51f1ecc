/*
 * Container widget that only passes its descriptor and the value 4L to the base constructor.
 */
package com.dalvelia.ui.gwtk.ex;

import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;

public class GwtkEXWidget extends GwtkContainerWidget {

	public GwtkEXWidget(WidgetDescr descr) {
		super(descr, 4L);
	}
}
