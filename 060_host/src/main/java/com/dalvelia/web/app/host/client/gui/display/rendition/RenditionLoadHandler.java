/*
 * Fits a loaded rendition image into its display. On each load the image's original size is
 * compared with the last size seen, and only when it differs is one scale factor taken from the
 * display's width and height. The display is then resized, centred through its base offsets and
 * repositioned. On every load, whatever the size, the display's clip state is then set from the
 * source tile's origin, and load errors are only logged.
 */
package com.dalvelia.web.app.host.client.gui.display.rendition;

import com.google.gwt.event.dom.client.ErrorEvent;
import com.google.gwt.event.dom.client.ErrorHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.dalvelia.web.app.host.client.gui.RenditionTile;
import com.dalvelia.web.lib.event.client.Logger;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class RenditionLoadHandler implements LoadHandler, ErrorHandler
{
 protected RenditionDisplay renDisp;
 protected RenditionImage renImg;


public RenditionLoadHandler(
 RenditionDisplay renDisp,
 RenditionImage renImg
)
{
 this.renDisp=renDisp;
 this.renImg=renImg;
}

/**
 * Last image size that caused a relayout; starting at 0 means the first load with a nonzero size
 * always lays out.
 */
protected int currentRenditionWidth=0;
protected int currentRenditionHeight=0;

// image loaded successfully
@Override
public void onLoad(LoadEvent event)
{
 int imgWidth =renImg.getOriginalWidth();
 int imgHeight=renImg.getOriginalHeight();

 if ((imgWidth!=currentRenditionWidth)||
     (imgHeight!=currentRenditionHeight)
    )
  {
   currentRenditionWidth=imgWidth;
   currentRenditionHeight=imgHeight;

   int spaceWidth =renDisp.getWidth();
   int spaceHeight=renDisp.getHeight();

   if ((spaceWidth==0)&&(spaceHeight==0))
    Logger.log("log nuuuuul");

   if (imgWidth>0)
    {
     double facWidth =(double)spaceWidth /(double)imgWidth;
     double facHeight=(double)spaceHeight/(double)imgHeight;
     // The smaller factor keeps the whole image inside the space: a space of 800x600 with an image
     // of 400x400 gives factors 2 and 1.5, so fac 1.5, size 600x600, left (800-600)*0.5=100 and
     // top 0.
     double fac=Math.min(facWidth,facHeight);
     int left=(int)((spaceWidth-(fac*imgWidth))*0.5);
     int top=(int)((spaceHeight-(fac*imgHeight))*0.5);

     int wi=(int)(fac*imgWidth);
     int hi=(int)(fac*imgHeight);
     renDisp.setPixelSize(wi,hi);
     renDisp.setBaseOffsets(left,top);
     renDisp.doPositioning();
    }
  }

 RenditionTile tile=(RenditionTile)event.getSource();
 // A tile whose origin left is 0 unclips the display and any other origin clips it.
 if (tile.getOriginLeft()==0) renDisp.unclipDone();
 else                                     renDisp.clipDone();
}

@Override
public void onError(ErrorEvent event)
{
 // the image could not be loaded
 ConsoleLog.log(Level.SEVERE,"onError() in RenditionLoadHandler: "+event);
}

}
