/*
 * Creates markup styles whose defaults follow the "markups.style" configuration value, read once
 * and cached by the shared singleton. The first createStyle call triggers initDefaultStyle, which
 * maps the configured name to one of three style codes. Each later call builds a fresh MarkupStyle
 * and adjusts it by that code.
 */
package com.dalvelia.markup.style;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.event.EventManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Factory of markup styles.
 *
 *  @see MarkupStyle
 */
public class MarkupStyleFactory
{
  private static final Logger Log =  LoggerFactory.getLogger(MarkupStyleFactory.class);

  protected static final int UnknownStyle = 0;
  protected static final int MesaStyle    = 1;
  protected static final int RegularStyle = 2;

  protected static MarkupStyleFactory instance = new MarkupStyleFactory();

  public static MarkupStyleFactory getInstance ()
  {
    return instance;
  }

  /**
   * -1 means the configuration has not been read yet; afterwards it holds one of the three codes
   * above.
   */
  protected int defaultStlye = -1;

  protected MarkupStyleFactory ()
  {
  }

  /**
   *  Creates a new markup style instance, depending on the configured
   *  style within the config property "markups.style".
   */
  public  MarkupStyle createStyle()
  {
    // Unsynchronized fast check; initDefaultStyle repeats it under the lock so the configuration
    // is read only once.
    if (this.defaultStlye < 0)
      initDefaultStyle();

    MarkupStyle style = new MarkupStyle();

    // Regular keeps the MarkupStyle defaults. Mesa disables the shadow, shows an outlined text box
    // and hides annotations. An unknown name only switches the shadow to Normal.
    if (this.defaultStlye != RegularStyle)
      if (this.defaultStlye == MesaStyle)
      {
        style.setShadowStyle   (MarkupStyle.ShadowStyle.Off);
        style.setTextBoxStyle  (MarkupStyle.ShadowStyle.Outline);
        style.setTextBoxVisible(true);
        style.setShowAnnotation(false);
      }
      else
        style.setShadowStyle(MarkupStyle.ShadowStyle.Normal);

    return style;
  }

  protected synchronized void initDefaultStyle()
  {
    if (this.defaultStlye >= 0)
      return;

    String style;

    // Any failure while reading the configuration falls back to "Regular"; a null value instead
    // ends up as the unknown style below.
    try
    { style = ConfigAccess.getConfig().getString("markups.style");  }
    catch (Throwable th)
    {
      Log.warn("{"+EventManager.getCurrentSessionId()+"} Markup style not configured at \"markups.style\"! using \"Regular\" by default. ");
      style = "Regular";
    }

    if ("Regular".equals(style))
      this.defaultStlye = RegularStyle;
    else
      if ("Mesa".equals(style))
        this.defaultStlye = MesaStyle;
      else
        this.defaultStlye = UnknownStyle;

    // Unknown names are reported on standard output, not through the logger.
    if (this.defaultStlye == UnknownStyle)
      System.out.println("{"+EventManager.getInstance().getSessionId()+"} WARN unknown markup style configured at \"markups.style\" = "+style+"! available: Regular,Mesa. ");
  }


}
