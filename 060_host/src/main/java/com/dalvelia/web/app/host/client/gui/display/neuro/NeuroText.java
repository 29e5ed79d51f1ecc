/*
 * Text box that keeps normal TextBox behavior, also listens for paste, and hands the pasted plain
 * text to an optional listener.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.TextBox;

public class NeuroText extends TextBox {

  public static interface PasteListener {
    void onPaste(NeuroText textBox, String text);
  }
  
  private PasteListener pasteListener;
  
  public NeuroText() {
    setStylePrimaryName("gwt-TextBox neuro-textbox");
    // Paste events must be sunk for onBrowserEvent to receive them.
    sinkEvents(Event.ONPASTE);
  }
  
  public void setPasteListener(PasteListener pasteListener) {
    this.pasteListener = pasteListener;
  }
  
  @Override
  public void onBrowserEvent(Event event) {
    super.onBrowserEvent(event);
    
    switch (event.getTypeInt()) {
    case Event.ONPASTE:
      onPaste(getClipboardText(event));
      break;
    }
  }

  protected void onPaste(String txt) {
    if (pasteListener != null)
      pasteListener.onPaste(this, txt);
  }
  
  /**
   * Reads the plain-text item from the paste event's clipboardData through JSNI.
   */
  public static native String getClipboardText(Event pasteEvent)/*-{ 
    return pasteEvent.clipboardData.getData('text/plain');
  }-*/;
}
