/*
 * One of the two buffers of a rendition display: a panel holding a single RenditionTile, together
 * with the URL used as id, an optional rect, and the overlays and painter that came with the load
 * request. The owner reads these back once the tile's load handler fires. Load and error handlers
 * are registered directly on the tile.
 */
package com.dalvelia.web.app.host.client.gui.display.rendition;

import com.google.gwt.event.dom.client.ErrorHandler;
import com.google.gwt.event.dom.client.HasErrorHandlers;
import com.google.gwt.event.dom.client.HasLoadHandlers;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.host.client.gui.RenditionTile;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.wigs.IHPNoRemove;

public class RenditionImage extends AbsolutePanel
implements IHPNoRemove, HasLoadHandlers, HasErrorHandlers {

  /**
   * Holds the URL last given to setCenterUrl, null before that.
   */
  protected String id;
  protected RenditionTile center = new RenditionTile();

  @SuppressWarnings("unused")
  protected int width, height;

  /**
   * Four ints: clip uses [0] and [1] as the position and [2] and [3] as the size, and when set,
   * [2] and [3] take the place of the tile's own original size.
   */
  protected int[] natWiHi = null;
  protected JSONArray ovls;
  protected DelayedPainter dp;

  /**
   * dbgTxt is not kept.
   */
  public RenditionImage(String dbgTxt) {
    add(center);
    setWidgetPosition(center, 0, 0);
  }

  public int getOriginalWidth() {
    int[] wh = natWiHi;
    if(wh != null) return wh[2];
    return center.getOriginalWidth();
  }

  public int getOriginalHeight() {
    int[] wh = natWiHi;
    if(wh != null) return wh[3];
    return center.getOriginalHeight();
  }

  public String getId() {
    return id;
  }

  public String getCenterUrl() {
    return center.getUrl(); // returned even if loading still in progress
  }

  public JSONArray getOvls() {
    return ovls;
  }

  public DelayedPainter getDp() {
    return dp;
  }

  /**
   * Restricts the center tile to the stored rect, if any.
   *
   * @return true if a rect was applied
   */
  public boolean clip() {
    // Returns true exactly when a rect is stored, after applying it to the tile.
    if(natWiHi != null) {
      center.setVisibleRect(natWiHi[0], natWiHi[1], natWiHi[2], natWiHi[3]);
    }
    if(natWiHi != null) {
      return true;
    }
    return false;
  }

  public void setCenterUrl(String url, int[] wiHi, JSONArray ovls, DelayedPainter dp) {
    // The id changes at once, before the tile loads, so getId already returns the new URL while
    // the image is still loading.
    id = url; // remember ID
    natWiHi = wiHi;
    this.ovls = ovls;
    this.dp = dp;
    center.setUrl(url);
  }

  @Override
  public void setSize(String width, String height) {
    Window.alert("set size was triggered!");
  }

  @Override
  public void setPixelSize(int width, int height) {
    this.width = width;
    this.height = height;
    super.setPixelSize(width, height);
    // The tile always gets the panel's size.
    center.setPixelSize(width, height);
  }

  @Override
  public HandlerRegistration addErrorHandler(ErrorHandler handler) {
    // Handlers go straight to the tile, so they fire on the tile's own load or error.
    return center.addErrorHandler(handler);
  }

  @Override
  public HandlerRegistration addLoadHandler(LoadHandler handler) {
    return center.addLoadHandler(handler);
  }
}
