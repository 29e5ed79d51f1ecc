/*
 * Builds a GwtkPluginWidget from the descriptor's idx entry, which must be a non-null Integer.
 */
package com.dalvelia.ui.gwtk.ui;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkPluginWidgetConstr implements IWidgetConstr {
  public IWidget createWidget ( WidgetDescr descr ) {
    return new GwtkPluginWidget ( descr, ((Integer)(descr.get("idx"))).intValue() );
  }

}
