package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.HashMap;

public class StyleUtil
   {
      /**
       * Static cache shared by all callers; a value read once stays until a call with useCache
       * false replaces it.
       */
      private static final HashMap<String, String> cache = new HashMap<String, String>();

      /**
       * Returns the background color of body element.  
       */
      public static final String getBodyBackgroundColor()
         {
            return getBodyBackgroundColor(true);
         }

      /**
       * Returns the background color of body element.  
       */
      public static final String getBodyBackgroundColor(boolean useCache)
         {
            // With useCache false the style is always re-read and the cache is overwritten with
            // the new value.
            String ret = (!useCache) ? null: cache.get("bodyBackgroundColor");
            if (ret == null) {
               ret = getStyleProperty(RootPanel.getBodyElement(), "backgroundColor");
               cache.put("bodyBackgroundColor", ret);
            }
            return ret;
         }

      /**
       * Return the computed style property of the element.
       */
      private static native String getStyleProperty(Element el, String name)
         /*-{
               return el.ownerDocument.defaultView.getComputedStyle(el, null)[name];
             }-*/;
   }
