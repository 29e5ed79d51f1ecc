/*
 * Holds the drawing settings for one markup: colour, line width, shadow, anchor and text-box
 * styles, fill, font and text alignment. Instances are made through MarkupStyleFactory, which
 * adjusts these defaults to the configured style. The colour may stay unset until the first
 * getColor call, which then takes the layer's colour and keeps it.
 */
package com.dalvelia.markup.style;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.renderer.font.FontProvider;

import java.awt.Color;
import java.awt.Font;

public class MarkupStyle {

  public static enum FillStyle {None, Filled, Shutter};
  public static enum ShadowStyle  {Off, Normal, Outline};
  public static enum TextAlign  {Left, Right, Center};

  protected boolean      styleAnnotation = true;

  /**
   * Null until set; getColor then fills it from the layer.
   */
  protected Color        color;
  protected float        lineWidth = 2;

  protected ShadowStyle  shadowStyle = ShadowStyle.Outline;
  protected ShadowStyle  anchorStyle = ShadowStyle.Outline;
  protected ShadowStyle  txtboxStyle = ShadowStyle.Off;
  protected FillStyle    fillStyle   = FillStyle.None;
  protected boolean      txtboxVisi  = false;
  /**
   * Default is the provider's font derived as bold at 18 points.
   */
  protected Font         font        = FontProvider.getInstance().derive(Font.BOLD, 18f);
  protected TextAlign    align       = TextAlign.Left;


  /**
   * Package-private, so code outside this package obtains styles through
   * MarkupStyleFactory.createStyle.
   */
  MarkupStyle()
  {
  }

  public void setShowAnnotation (boolean styleAnnotation)
  {
    this.styleAnnotation = styleAnnotation;
  }

  public boolean isShowAnnotation ()
  {
    return styleAnnotation;
  }

  /**
   * The alpha is taken from the top byte, so 0x80FF0000 gives half-transparent red.
   */
  public void setColor (int rgba)
  {
    this.color = new Color(rgba, true);
  }

  public void setColor (Color col)
  {
    this.color = col;
  }

  /**
   * When no colour is set, the layer's colour is cached here on first call, so later colour
   * changes on that layer no longer reach this style. The layer must be non-null in that case.
   */
  public Color getColor (IMarkupLayer layer)
  {
    if (color == null)
      this.color = layer.getColor();

    return color;
  }

  public void setLineWidth (float lineWidth)
  {
    this.lineWidth = lineWidth;
  }

  public float getLineWidth ()
  {
    return lineWidth;
  }

  public void setShadowStyle (ShadowStyle style)
  {
    this.shadowStyle = style;
  }

  public ShadowStyle getShadowStyle ()
  {
    return shadowStyle;
  }

  public void setTextBoxVisible (boolean visible)
  {
    this.txtboxVisi = visible;
  }

  public boolean isTextBoxVisible ()
  {
    return txtboxVisi;
  }

  public void setTextBoxStyle (ShadowStyle style)
  {
    this.txtboxStyle = style;
  }

  public ShadowStyle getTextBoxStyle ()
  {
    return txtboxStyle;
  }

  public void setAnchorStyle (ShadowStyle style)
  {
    this.anchorStyle = style;
  }

  public ShadowStyle getAnchorStyle ()
  {
    return anchorStyle;
  }

  public void setFillStyle(FillStyle style)
  {
    fillStyle = style;
  }

  public FillStyle getFillStyle()
  {
    return fillStyle;
  }

  public void setFont(Font font)
  {
    this.font = font;
  }

  public Font getFont()
  {
    return font;
  }

  /**
   * Integer point size of the current font, 18 for the default.
   */
  public int getFontSize()
  {
    return font.getSize();
  }

  public void setTextAlign(TextAlign align)
  {
    this.align = align;
  }

  public TextAlign getTextAlign()
  {
    return align;
  }


}
