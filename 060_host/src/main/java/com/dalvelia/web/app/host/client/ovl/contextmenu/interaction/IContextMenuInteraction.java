package com.dalvelia.web.app.host.client.ovl.contextmenu.interaction;

import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.DiscInteraction;

/**
 * Shared contract of the mouse and touch handlers: register attaches them to a disc and unregister
 * detaches them.
 */
public interface IContextMenuInteraction
{
   void register(DiscInteraction di);

   void unregister();
}
