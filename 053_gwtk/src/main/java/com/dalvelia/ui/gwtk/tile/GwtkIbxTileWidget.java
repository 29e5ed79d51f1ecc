/*
 * Container widget that wraps one renderer. setRenderer stores it and copies its id into the
 * descriptor as renId. The other methods forward either to that renderer or to static
 * IbxTileWidget helpers. Child widgets passed to addWidget are ignored. The fullscreen flag is
 * likewise kept in the descriptor, as the string fscr.
 */
package com.dalvelia.ui.gwtk.tile;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.ui.IIbxTileWidget;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;
import com.dalvelia.ui.sc.IbxTileWidget;

import java.util.List;
import java.util.Map;

public class GwtkIbxTileWidget extends GwtkContainerWidget implements IIbxTileWidget {
   protected IRenderer ren;
   
   public GwtkIbxTileWidget ( WidgetDescr descr ) {
     super (descr);
   }

   @Override
   public void addWidget ( IWidget widget ) {
   }

  public void setRenderer ( IUpstream ren ) {    
    this.ren = ren;
    
    descr.put ( "renId", ren.getRendererId() );
  }
  
  public IRenderer getRenderer () {
    return ren;
  }
  
  @Override
  public void finish () {
    if ( ren != null ) {
      ren.finish ();
    }
  }
  
  public Map<String,Object> screenCapture ( Map<String,Object> params ) {
    return IbxTileWidget.screenCapture ( ren, params );
  }

  public void setFullscreenMode ( boolean isFullscreen ) {
  	if ( isFullscreen ) {
  		descr.put ( "fscr", "true" );
  	}
  	else {
  		descr.put ( "fscr", "false" );
  	}
  }
  
  /**
   * Expects setRenderer to have run first; adds this tile's renderer id to the caller's list.
   */
  public void visibleRenderers ( List<String> renPaths ) {
    renPaths.add ( ren.getRendererId() );
  }

  public int[] determineSize () {
    return IbxTileWidget.determineSize ( ren );
  }
}
