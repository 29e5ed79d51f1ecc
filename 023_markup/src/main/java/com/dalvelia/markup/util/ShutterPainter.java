/*
 * Builds an ARGB overlay filled with one colour, with a shape cut out as fully transparent pixels.
 * The passed image is reused when its size matches, otherwise replaced.
 */
package com.dalvelia.markup.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

public class ShutterPainter
{

  public ShutterPainter()
  {
  }

  public static BufferedImage prepare(BufferedImage shutter, int width, int height, Color col, Shape shape)
  {
    if (shutter == null
        || (width != shutter.getWidth() || height != shutter.getHeight()))
      shutter = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    Graphics2D gc = (Graphics2D)shutter.getGraphics();
    gc.setColor(col);
    // SRC overwrites colour and alpha alike, so anything left from earlier use of a reused image
    // is erased.
    gc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
    gc.fillRect(0, 0, width, height);

    // cut the shape out of the filled shutter
    gc.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
    gc.fill(shape);
    gc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
    
    return shutter;
  }

}
