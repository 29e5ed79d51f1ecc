package com.dalvelia.renderer.tail.video.interaction.export;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

/**
 * Constructor for the MPEG export action; it is a url action and creates no interaction handler.
 *
 */
public class MpegExportHandlerConstr extends InteractionHandlerConstr
{


  /* (non-Javadoc)
   * @see com.dalvelia.renderer.interaction.InteractionHandlerConstr#createInteractionHandler(com.dalvelia.renderer.IDownstream)
   */
  @Override
  public IInteractionHandler createInteractionHandler(IDownstream ren) {
    // A url action needs no handler, so null is returned on purpose and callers have to accept
    // null.
    return null;
  }

  /* (non-Javadoc)
   * @see com.dalvelia.renderer.interaction.InteractionHandlerConstr#getActionType()
   */
  @Override
  public String getActionType() {
    // The action type url makes the button follow the destination link from MpegExportDestDesc.
    return "url";
  }

}
