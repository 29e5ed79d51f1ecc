package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.DataTransfer;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.host.client.EventComm;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.codec.Base64;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

import org.vectomatic.dnd.DataTransferExt;
import org.vectomatic.file.File;
import org.vectomatic.file.FileList;
import org.vectomatic.file.FileReader;
import org.vectomatic.file.events.LoadEndEvent;
import org.vectomatic.file.events.LoadEndHandler;

/**
 * Utils for handling drag&drop.
 */
public class DragDropUtil { 
  /**
   * Checks if the dropped content is a file (true) or text.
   */
  public static boolean isFileDrop(DropEvent event) {
    // Detection on text
    ConsoleLog.log(Level.INFO, 
        "Check drop content: " + event.getData("Text"));
    // Internal drags marked with these prefixes count as text even if files are also present.
    String txt = event.getData("Text");
    if (txt != null) {
      if (txt.startsWith("VA-CMD"))
        return false;
      if (txt.startsWith("mov-panel"))
        return false;
    }
    // Detection with regular interface
    DataTransfer dt = event.getDataTransfer();
    if (dt != null) {
      FileList files = ((DataTransferExt)dt.cast()).getFiles();
      if (files != null && files.getLength() > 0)
        return true;
    }
    return false;
  }
  
  /**
   * Handle drop - create main command recv and inject after init
   */
  public static void handleDrop(DropEvent event, JSONObject cmd) {
    // Forward initial destination that allows to catch the event
    String handlerDest = "ch." + EventComm.getChannel() + ".data.handler";
    // Only alerts on null; the next line would still dereference it.
    DataTransfer dt = event.getDataTransfer();
    if (dt == null) 
        Window.alert("transfer is null");
    DataTransferExt dtExt = (DataTransferExt)dt.cast();
    FileList files = dtExt.getFiles();
    // Dropped text, possibly an URL
    String url = event.getData("Text");
    // Fire event to requester
    if (!isFileDrop(event)) {
      cmd.put("cont", new JSONString(url));
      IEvent drop = EventManager.getInstance().createEvent("contentDrop");
      drop.setPayload(cmd);
      drop.setDestination(handlerDest);      
      drop.sendAsync();
    } else {
      // File drop
      try {
        // Request the empty page before uploading
        new RequestBuilder(RequestBuilder.GET, "blank.html").send();
      } catch (Throwable th) {
        th.printStackTrace();        
      }
      // Load data and post them back to the creator
      File fileToLoad = files.getItem(0);
      try {
        uploadWithFileReader(fileToLoad, url, handlerDest, cmd);
      } catch (Throwable th) {
        // Try upload with FormData 
        try {
          // Fallback upload used only when the reader path throws; it requires a string "dst"
          // entry in cmd.
          uploadWithFormData(fileToLoad, EventManager.getInstance().getEventURL("contentDrop",
              cmd.get("dst").isString().stringValue()) + "&mode=multipart");
        } catch (Throwable th2) { 
          Window.alert("exp: " + th2.getMessage());
        }
      }
    }
  }

  /**
   * File reader based implementation.
   */
  protected static void uploadWithFileReader(File fileToLoad, final String url, 
      final String handlerDest, final JSONObject cmd) {
    final FileReader reader = new FileReader();
    reader.addLoadEndHandler(new LoadEndHandler() {
        public void onLoadEnd(LoadEndEvent event) {
          String content = reader.getStringResult();
          // Bitmap content: send the URL instead of the content
          if (content.startsWith("BM6")) {
            if (url != null && url.startsWith("http")) {
              cmd.put("cont", new JSONString(url));
              IEvent drop = EventManager.getInstance().createEvent("contentDrop");
              drop.setPayload(cmd);
              drop.setDestination(handlerDest);      
              drop.sendAsync();
            } else
              Window.alert("Unable to upload.");
            return;
          }
          // Create string to issue back
          byte[] raw = new byte[content.length()];
          // A binary string holds one byte per char, so masking with 0xff recovers the raw bytes
          // before Base64 encoding.
          for (int i = 0; i < raw.length; i++)
            raw[i] = (byte)(content.charAt(i) & 0xff);
          String base64Content = new String(Base64.encodeToByte(raw));
          cmd.put("cont", new JSONString(base64Content));
          IEvent drop = EventManager.getInstance().createEvent("contentDrop");
          drop.setPayload(cmd);
          drop.setDestination(handlerDest);      
          drop.sendAsync();          
        }
      });
    reader.readAsBinaryString(fileToLoad);    
  }

  /**
   * Form data based file upload.
   */
  protected native static void uploadWithFormData(File file, String url)
  /*-{
    var currFD = new FormData();
    currFD.append("file",file);
    $wnd['x'] = currFD;
    var currRequest = new XMLHttpRequest();
    currRequest.open("POST", url, false);
    currRequest.send($wnd['x']);
  }-*/;
  
  /**
   * Global feedback for data view
   */
  public static DragDropPopup ddPopup = null;
  /**
   * Set by updatePG; used for each newly created popup.
   */
  protected static SerializedWidget dispSets  = null;
  
  /**
   * Must be called when drag is started over panel
   */
  public static void handleDrag(DragOverEvent event, AbsolutePanel cont, 
      String message) {
    // If a popup is already shown just keep it
    DragDropPopup current = ddPopup;
    // While a popup exists, later drag-overs only extend it, so multiDS and dispSets are fixed for
    // that drag.
    if (current != null) {
      current.keep();
      return;
    }
    DataTransfer dt = event.getDataTransfer();
    if (dt == null) 
        Window.alert("transfer is null");
    // Check for multi-ds-handler
    boolean multiDS = isMultiDispSetHP(dt);
    // Create popup
    ddPopup = new DragDropPopup(cont, message, dispSets, multiDS);
    ddPopup.show();
  }
  
  protected static boolean isMultiDispSetHP(DataTransfer dt) {
    try {
      String[] typeStrings = getTypes(dt);
      if (typeStrings == null)       
        return false;
      for (int i = 0; i < typeStrings.length; i++) {
        // Check in each format if multids is supported
        if ("application/multids".equals(typeStrings[i]))
          return true;
      }
      return false;
    } catch (Throwable th) {
      ConsoleLog.log(Level.SEVERE, "DnD - read formats failed.");
      return false;
    }
  }

  /**
   * Returns only the multids type or an empty array, never null.
   */
  protected native static String[] getTypes(JavaScriptObject dataTransfer)/*-{
    var types = dataTransfer.types,
        arr = [],
    i;
    if (types) {
      // W3C implementation: go through item iteratively to get mime types
      for (i=0; i<types.length; ++i) {
        // Check for fake multi ds
        if (types[i] == 'application/multids')
          arr.push(types[i]);
      }
    } 
    return arr;
  }-*/;

  
  public static void updatePG(SerializedWidget w) {
    dispSets = w;
  }
}
