/*
 * Determines once, for the whole JVM, whether a quick-reference PDF exists in the help folder. It
 * gets the folder's base path from "cfg.handler" through a synchronous accessLocation event and
 * caches the answer in static fields.
 */
package com.dalvelia.ui.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.io.File;

/**
 * Helper functionality for checking the availability of the help documents.
 */
public class Buttons {

  protected static final int accessLocationEvent = EventManager.getEventId("accessLocation");
  public static final String helpSubFolder = "help";
  protected static boolean helpChecked = false;
  protected static boolean helpAvailable = false;

  public static boolean isHelpAvailable() {
    if (helpChecked) {
      return helpAvailable;
    }
    String helpLoc = getHelpPath(EventManager.getInstance().getSessionId());
    String[] helpFns = {
      "QuickReference_online_en_EN.pdf",
      "QuickReference_online.pdf",
      "quickref_en_EN.pdf",
      "quickref.pdf"
    };
    // Tries the names in order and stops at the first file that exists; the assignment inside the
    // condition leaves helpAvailable true on a hit, or false after the last miss.
    for (int i = 0; (i < helpFns.length) && !(helpAvailable = new File (helpLoc + File.separator +
      helpFns[i]).exists()); i++);
    helpChecked = true;
    return helpAvailable;
  }

  protected static String getHelpPath(String sessionId) {
    IEvent loc = EventManager.getInstance(sessionId).createEvent(accessLocationEvent);
    loc.setDestination(null, "cfg.handler");
    IResultInfo res = loc.sendSync();
    return ((String)res.get("ConfigHandler")) + File.separator + Buttons.helpSubFolder;
  }

}
