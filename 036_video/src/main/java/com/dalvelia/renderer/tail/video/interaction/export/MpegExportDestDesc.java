package com.dalvelia.renderer.tail.video.interaction.export;

import com.dalvelia.renderer.gui.IButtonDescDest;

/**
 * A functor that provides the correct download URL. It contains the MPEG specific parts. 
 *
 */
public class MpegExportDestDesc implements IButtonDescDest
{
  /* (non-Javadoc)
   * @see com.dalvelia.renderer.gui.IButtonDescDest#getDestination(java.lang.String, java.lang.String, int)
   */
  @Override
  public String getDestination(String sessionId,String chan,int dsNr) {
    // The bracketed var placeholders are left in the string for the client to fill in;
    // downloadOriginal asks for the stored stream as it is.
    return "/cmd/wado?"+
        "requestType=WADO&" +
        "contentType=video/mpeg&" +
        "disp=[var:tilepath]&" +
        "lang=[var:lang]&" +
        "sId=" + sessionId + "&" +
        "ch="  + chan + "&" +
        "downloadOriginal=true"; 
  }
}
