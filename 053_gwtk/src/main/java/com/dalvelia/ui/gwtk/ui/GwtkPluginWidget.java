/*
 * Container widget whose superclass value is 10 plus the given index, so idx 3 yields 13.
 */
package com.dalvelia.ui.gwtk.ui;

import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;

public class GwtkPluginWidget extends GwtkContainerWidget {
  public GwtkPluginWidget ( WidgetDescr descr, int idx ) {
    super (descr, 10+idx);
  }
}
