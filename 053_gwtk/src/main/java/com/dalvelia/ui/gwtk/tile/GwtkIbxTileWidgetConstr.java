/*
 * Creates the tile widget and attaches the descriptor's renderer entry if one is set.
 */
package com.dalvelia.ui.gwtk.tile;

import com.dalvelia.renderer.IUpstream;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

public class GwtkIbxTileWidgetConstr implements IWidgetConstr {
  public IWidget createWidget ( WidgetDescr descr ) {
    GwtkIbxTileWidget tile = new GwtkIbxTileWidget (descr);
    
    // A value that is not an IUpstream makes the cast throw; null leaves the tile with no
    // renderer.
    IUpstream up = (IUpstream)descr.get("renderer");
    if ( up != null ) {
      tile.setRenderer ( up );
    }
    
    return tile;
  }
}
