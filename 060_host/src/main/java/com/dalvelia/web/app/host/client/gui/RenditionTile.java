package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.user.client.ui.Image;

/**
 * A RenditionTile is a single rendition image.<br>
 * It reports the natural width and height of the loaded image.
 */
public class RenditionTile extends Image
{

   public RenditionTile()
      {
         super();
      }

   /**
    * Reads the browser's naturalWidth, which is 0 until the image has loaded.
    */
   public int getOriginalWidth()
      {
         return getElement().getPropertyInt("naturalWidth");
      }

   public int getOriginalHeight()
      {
         return getElement().getPropertyInt("naturalHeight");
      }

}
