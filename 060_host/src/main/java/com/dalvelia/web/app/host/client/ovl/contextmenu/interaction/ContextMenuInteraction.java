package com.dalvelia.web.app.host.client.ovl.contextmenu.interaction;

import com.google.gwt.event.dom.client.TouchEvent;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.DiscInteraction;

/**
 * Provides the interaction with the widget. It allows the
 * interaction with mouse (standard) and touch.
 */
public class ContextMenuInteraction implements IContextMenuInteraction
{
   /**
    * The mouse or touch implementation is chosen once, when the instance is built, from whether
    * the browser reports touch support; register and unregister only delegate to it.
    */
   protected IContextMenuInteraction ih = TouchEvent.isSupported() ? new ContextMenuInteractionMobile() : new ContextMenuInteractionStandard();

   public void register(DiscInteraction di)
   {
      ih.register(di);
   }

   public void unregister()
   {
      ih.unregister();
   }
}
