/*
 * Receives study and series JSON through the image-access callback and turns each entry of a
 * series' hps array into a GalleryElement in this panel. Elements are indexed by series uid and
 * then by name, so later update messages can swap their preview images. A rendering-URL notice
 * discards every widget and the whole index.
 */
package com.dalvelia.web.usecases.client.internal.baby.gallery;

import com.google.gwt.dom.client.Style;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.lib.shared.client.access.IImageAccessCallback;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class GalleryContent extends FlowPanel implements IImageAccessCallback {
  protected Map<String, Map<String, GalleryElement>> eles = new HashMap<String, Map<String, GalleryElement>>();
  protected IPageSwitchCallback pgs;

  public GalleryContent(IPageSwitchCallback pgs) {
    Style style = getElement().getStyle();
    style.clearPosition();
    setStylePrimaryName("gallery-content");
    this.pgs = pgs;
  }

  public String modifyUrl(String url) {
    return url;
  }

  @Override
  public void onRenderingUrlAvailable(String url) {
    // Clears both the index and the widgets, including the placeholders GalleryBackground added.
    // The url argument is not used.
    eles.clear();
    clear();
  }

  @Override
  public boolean addStudyItem(JSONObject sty) {
    return addSeriesItem(sty);
  }

  @Override
  public boolean addSeriesItem(JSONObject ser) {
    String serUid = ser.get("uid").isString().stringValue();
    Map<String, GalleryElement> ele = eles.get(serUid);
    if (ele == null) {
      eles.put(serUid, ele = new HashMap<String, GalleryElement>());
    }

    // Starts true and is ANDed once per element, so the result is true only when every element had
    // a prev value. An empty hps array returns true.
    boolean hasPreview = true;
    JSONArray hps = ser.get("hps").isArray();
    for (int i = 0; i < hps.size(); i++) {
      JSONObject hp = hps.get(i).isObject();
      String name = hp.get("name").isString().stringValue();

      GalleryElement ge = new GalleryElement(pgs, hp);
      // A repeated name replaces the index entry, so later updates reach only the newest widget
      // with that name.
      ele.put(name, ge);
      add(ge);
      hasPreview &= ge.hasPreviewImages();
    }

    return hasPreview;
  }

  @Override
  public void updateItems(JSONObject itm) {
    // Unknown series uids and items without hps are ignored. An hp without a name is looked up as
    // "unknown".
    String serUid = itm.get("uid").isString().stringValue();
    Map<String, GalleryElement> ele = eles.get(serUid);
    if (ele == null) {
      return;
    }

    if (!itm.containsKey("hps")) {
      return;
    }

    JSONArray hps = itm.get("hps").isArray();
    for (int s = 0; s < hps.size(); s++) {
      JSONObject hp = hps.get(s).isObject();
      String name = !hp.containsKey("name") ? "unknown" : hp.get("name").isString().stringValue();

      GalleryElement ge = ele.get(name);
      if (ge != null) {
        ge.update(hp);
      }
    }
  }

  public void sendFallback(String content) {
  }

  public void log(Level lvl, String msg) {

  }
}
