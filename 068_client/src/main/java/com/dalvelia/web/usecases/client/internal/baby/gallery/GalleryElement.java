/*
 * Shows one gallery tile: a wrapper panel around an inner panel that holds a single preview image.
 * Built from an hp JSON object, it reads the name, load URL and optional preview, and shows a busy
 * icon until a preview arrives. A click sends a GET to the load URL and calls the page switch with
 * null. A null object yields an empty placeholder with no image and no click handler.
 */
package com.dalvelia.web.usecases.client.internal.baby.gallery;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.lib.shared.client.comm.VoidCallback;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.content.Content;

import java.util.logging.Level;

public class GalleryElement extends SimplePanel implements HasClickHandlers {
  protected IPageSwitchCallback pgs;
  protected SimplePanel cont;
  protected String loadUrl;
  protected String name;
  protected String prev;
  protected boolean hasPreviewImages;

  public GalleryElement(IPageSwitchCallback pgs, JSONObject hp) {
    this.setStylePrimaryName("gallery-element-wrap");
    this.pgs = pgs;

    cont = new SimplePanel();
    cont.setStylePrimaryName("gallery-element");
    add(cont);

    if (hp == null) {
      return; // empty placeholder element
    }

    this.loadUrl = hp.get("load-url").isString().stringValue();
    this.name = hp.get("name").isString().stringValue();

    JSONValue val = hp.get("prev");
    // This flag is set only here, from whether prev was present at construction; update leaves it
    // unchanged.
    hasPreviewImages = val != null;
    prev = val != null ? val.isString().stringValue() : "icons/busyGallery.gif";
    this.loadUrl = Content.getInstance().modifyUrl(this.loadUrl);

    addImage(prev);

    this.addClickHandler(new GalleryClickHandler());
  }

  public void update(JSONObject hp) {
    // Without a prev key the current image is kept. With one, the inner panel is emptied first, so
    // it holds one image at a time.
    String prev = hp.containsKey("prev") ? hp.get("prev").isString().stringValue() : null;
    if (prev != null) {
      this.prev = prev;
      cont.clear();
      addImage(prev);
    }
  }

  private void addImage(String prev) {
    Image img = new Image(prev);
    // Paths under icons/, such as the busy placeholder, get the busy style; every other path is
    // styled as a real preview.
    if (prev.startsWith("icons/")) {
      img.setStylePrimaryName("gallery-busy");
    } else {
      img.setStylePrimaryName("gallery-image");
    }
    cont.add(img);
  }

  public boolean hasPreviewImages() {
    return hasPreviewImages;
  }

  protected class GalleryClickHandler implements ClickHandler {
    @Override
    public void onClick(ClickEvent event) {
      RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, loadUrl);
      try {
        // The response is ignored and a RequestException is only logged; the page switch below
        // runs either way.
        builder.sendRequest(null, new VoidCallback());
      } catch (RequestException e) {
        ConsoleLog.log(Level.WARNING, "LoadDataTrigger was unable to send a standard request: " + e.getMessage());
      }

      pgs.switchTo(null);
    }
  }

  @Override
  public HandlerRegistration addClickHandler(ClickHandler handler) {
    return addDomHandler(handler, ClickEvent.getType());
  }
}
