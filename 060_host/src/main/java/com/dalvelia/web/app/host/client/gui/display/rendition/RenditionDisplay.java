/*
 * Shows one rendition tile with two stacked image panels that take turns: a new URL is loaded into
 * the hidden panel, and once it is ready the two panels swap visibility. prefetchAndLoadImage
 * starts a load; while one is running it keeps only the latest request. prefetchDone does the
 * swap, rescales, pushes the image's overlays to layer 2 and then starts any stored request. The
 * da2di and di2lo matrices arrive separately through updateProperties, are cached under the image
 * URL, and are taken out again by prefetchDone using the hidden image's id. Overlays, together
 * with the UI overlays kept back until attach, go to an OverlayDisplay that is created lazily and
 * dropped when empty.
 */
package com.dalvelia.web.app.host.client.gui.display.rendition;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.TouchEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Focusable;
import com.dalvelia.web.app.host.client.gui.IInteractionHandler;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.gui.display.GeneralDisplay;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.internal.DelayedPainterContext;
import com.dalvelia.web.app.host.client.keys.KeyShortcuts;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.OverlayDisplay;
import com.dalvelia.web.app.host.client.ovl.SuppressUserInterface;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;
import com.dalvelia.web.app.host.client.ui.LocalUserInteraction;
import com.dalvelia.web.app.host.client.vec.Matrix;
import com.dalvelia.web.app.host.client.wigs.IHPWidget;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Represents exactly one rendition tile, shown with two double buffered images.
 */
public class RenditionDisplay extends GeneralDisplay
implements HasAllFocusHandlers, Focusable, IInteractionHandler {
  /*==============================================================================================
   factory method
   ==============================================================================================*/

  // modifies the exist RenditionDisplay or creates a new one
  public static RenditionDisplay modOrCreate
  ( SerializedWidget widget, IHPWidget exist, ITopOverlayPlane pgPlane, ITopOverlayPlane dsPlane
  ) {
    // can move the RenditionDisplay around, but not change its identity
    // (concerns uiPath and tilePath of RenditionDisplay)
    String wigUid = widget.getWigUid();
    // fscr
    boolean isFullScreen = widget.get("fscr") != null && "true".equals(widget.get("fscr"));
    // An existing widget is reused only when its uid matches, and the cast assumes such a widget
    // is a RenditionDisplay. Only the planes and the full screen flag are refreshed, and the
    // display is registered with KeyShortcuts again.
    if(exist != null && exist.getWigUid().equals(wigUid)) {
      RenditionDisplay rd = (RenditionDisplay) exist;
      rd.pgPlane = pgPlane;
      rd.dsPlane = dsPlane;
      rd.setFullScreen(isFullScreen);
      KeyShortcuts.getInstance().registerDisplay(rd);
      return rd;
    }

    // dsNr
    int dsNr = Integer.parseInt(widget.get("dsNr"));
    // tileIdx
    int tileIdx = Integer.parseInt(widget.get("tileIdx"));
    // updateIdx
    int updateIdx = Integer.parseInt(widget.get("updateIdx"));

    // The optional "mouse" attribute is parsed strictly, and isObject yields null unless its
    // top-level value is a JSON object.
    String mouseInteraction = widget.get("mouse");
    JSONObject mouseInteractionJson = (
      mouseInteraction != null ? JSONParser.parseStrict(mouseInteraction).isObject() : null
    );

    // Overlay UI and side UI are only parsed and stored after construction; they reach an
    // OverlayDisplay in onAttach.
    RenditionDisplay rd = new RenditionDisplay
    ( dsNr, tileIdx, updateIdx, mouseInteractionJson, pgPlane, dsPlane, wigUid
    );
    rd.setOverlayUi(widget.get("overlayui"));
    rd.setSideUi(widget.get("sideui"));
    // properties is still null on a new instance, so this only records the flag.
    rd.setFullScreen(isFullScreen);
    KeyShortcuts.getInstance().registerDisplay(rd);
    return rd;
  }

  /*==============================================================================================
   rendition full screen mode
   ==============================================================================================*/
  protected boolean isFullScreen;

  /*==============================================================================================
   data
   ==============================================================================================*/

  protected ITopOverlayPlane pgPlane; // to notify that the image arrived
  /**
   * Handed to the OverlayDisplay when it is created.
   */
  protected ITopOverlayPlane dsPlane;
  /**
   * Keyed by the image URL given to updateProperties, which must match the id that setCenterUrl
   * stored for prefetchDone to find and remove the entry.
   */
  protected Map<String, Matrix> da2dis = new HashMap<>(); // to cache da2di for the time an image is fully loaded
  protected Map<String, Matrix> di2los = new HashMap<>(); // to cache di2lo for the time an image is fully loaded

  /**
   * Last object passed to updateProperties, with "fscr" already set; it is null before the first
   * call, so RenditionInfo objects built earlier get null.
   */
  protected JSONObject properties;
  protected OverlayDisplay overlayDisplay;
  protected LocalUserInteraction loci;
  /**
   * The same controller goes to loci and to every overlay update, add and paint call.
   */
  protected GlobalInteractionController controller = new GlobalInteractionController();

  /**
   * Stays 0 until an image with a known original width is measured; scaled and unscaled then
   * return their input unchanged.
   */
  protected double scaleFactor;
  protected int totalWidth;
  protected int totalHeight;
  protected int scaledWidth;
  protected int scaledHeight;

  // double buffered images
  protected RenditionImage[] dblBuffImgs = new RenditionImage[2]; // first and second image
  /**
   * The other slot, (dblBuffDispIdx + 1) % 2, is always the prefetch target.
   */
  protected int dblBuffDispIdx = 0;                               // currently displayed image idx
  /**
   * Set when a load is started; cleared at the end of prefetchDone only when no stored request was
   * started there.
   */
  protected boolean dblBuffProgress = false;                      // is a prefetch progress?
  /**
   * These four fields hold just one waiting request, so each new request during a load overwrites
   * the previous one.
   */
  protected String dblBuffNextUrl = null;                         // any url that came into play
  protected int[] dblBuffNextRec = null;                          // in-between is stored here
  protected JSONArray dblBuffNextOvl = null;                      // until the next prefetch
  protected DelayedPainter dblBuffNextDpt = null;                 // can be triggered

  protected DelayedPainterContext ctxt = new DelayedPainterContext();

  /**
   * Set on each swap and given to a newly created OverlayDisplay.
   */
  protected Matrix savedDa2Di; // saved da2di in case we need to reinstantiate the overlayDisplay

  // overlays ui - yet to be tracked as initial overlays update (within updateOverlays) may have
  // been triggered by the time we attach the RenditionDisplay to the DOM
  protected JSONArray overlaysUi;

  /*==============================================================================================
   constructor
   ==============================================================================================*/
  public RenditionDisplay
  ( int dsNr, int tileIdx, int updateIdx, JSONObject mouseInteraction, ITopOverlayPlane pgPlane,
    ITopOverlayPlane dsPlane, String wigUid
  ) {
    // The uiPath and tilePath used below are read after this call.
    super(wigUid, dsNr, tileIdx, updateIdx);
    // Built before the interaction registrations because both of them take loci.
    loci = new LocalUserInteraction(this, controller);
    this.pgPlane = pgPlane;
    this.dsPlane = dsPlane;

    // Sinks context menu events so that onBrowserEvent receives them.
    sinkEvents(Event.ONCONTEXTMENU);

    // Touch handling is added on top of the standard handling, which is always registered.
    if(TouchEvent.isSupported())
      new RenditionInteractionMobile().register
      (this, new RenditionInfo(uiPath, tilePath, this, properties), loci, mouseInteraction);

    new RenditionInteractionStandard().register
    (this, new RenditionInfo(uiPath, tilePath, this, properties), loci, mouseInteraction);

    // Two images, A at index 0 and B at index 1, are placed on top of each other at 0,0; which one
    // shows depends on setElementVisible.
    for(int i = 0; i < dblBuffImgs.length; i++) {
      RenditionImage img = new RenditionImage(i == 0 ? "A" : "B");
      add(img, 0, 0);
      // One handler serves both load and error, so a failed load reaches the same completion path.
      RenditionLoadHandler rlh = new RenditionLoadHandler(this, img);
      img.addLoadHandler(rlh);
      img.addErrorHandler(rlh);
      dblBuffImgs[i] = img;
    }
  }

  /*==============================================================================================
   lifecycle
   ==============================================================================================*/

  @Override
  public void onBrowserEvent(Event event) {
    // stop propagation and default behavior of the sunk events before handling them
    event.cancelBubble(true);
    // Also suppresses the browser's own context menu for the sunk contextmenu event.
    event.preventDefault();
    super.onBrowserEvent(event);
  }

  @Override
  public String getImageUrl() {
    // The displayed image's id is the URL last passed to its setCenterUrl, or null if none.
    return dblBuffImgs[dblBuffDispIdx].getId();
  }

  // called from the rendition display tile updating function to direct the hidden image element
  // to update its centerUrl. this triggers the image pre-fetch.
  @Override
  public synchronized void prefetchAndLoadImage
  (String url, int[] rec, JSONArray ovlAr, JSONObject cont, DelayedPainter dp) {
    // During a load the request is only stored; a later request replaces it before it ever runs.
    if(dblBuffProgress) {
      dblBuffNextUrl = url;
      dblBuffNextRec = rec;
      dblBuffNextOvl = ovlAr;
      dblBuffNextDpt = dp;
      return;
    }

    // The request always goes to the hidden image, never to the one on screen.
    RenditionImage img = dblBuffImgs[(dblBuffDispIdx + 1) % dblBuffImgs.length];
    // If the hidden image already holds this URL, nothing is reloaded and the new rect, overlays
    // and painter are not applied. The timer runs prefetchDone after this synchronized method has
    // returned.
    if(img.getCenterUrl().endsWith(url)) {
      // this scheduling means that prefetchDone is called after the caller exits this method
      new Timer() {
        @Override public void run() {
          prefetchDone();
        }
      }.schedule(0);
      return;
    }

    // The flag is set before loading starts so that any request arriving during the load is
    // queued.
    dblBuffProgress = true;
    img.setCenterUrl(url, rec, ovlAr, dp);
  }

  /**
   * With matrices cached for the hidden image, clip is tried; if it applies a rect, prefetchDone
   * is not called here and clipDone does that later. Otherwise prefetchDone runs at once and logs
   * the missing matrices.
   */
  public synchronized void unclipDone() {
    int prefIdx = (dblBuffDispIdx + 1) % dblBuffImgs.length;
    String key = dblBuffImgs[prefIdx].getId();
    if(da2dis.containsKey(key)) {
      if(!dblBuffImgs[prefIdx].clip()) prefetchDone();
    }
    else prefetchDone();
  }

  public synchronized void clipDone() {
    prefetchDone();
  }

  // called when a prefetched image arrives. but can also be triggered from prefetchAndLoadImage
  // if the image is already cached, triggered on a timer.
  public synchronized void prefetchDone() {
    // Example: with dblBuffDispIdx 0, prefIdx is 1; after the swap image 1 shows and image 0
    // becomes the next prefetch target.
    int dispIdx = dblBuffDispIdx;
    int prefIdx = (dblBuffDispIdx + 1) % dblBuffImgs.length;
    String key = dblBuffImgs[prefIdx].getId();
    // Swapping happens only when the matrices for this URL have arrived; otherwise the old image
    // stays on screen and a warning is logged.
    if(da2dis.containsKey(key)) {
      Matrix da2di = da2dis.remove(key);
      Matrix di2lo = di2los.remove(key);
      dblBuffDispIdx = prefIdx;
      RenditionImage img = dblBuffImgs[prefIdx];
      // The index is switched before this call so that updateScaleFactor reads the original size
      // of the new image.
      imageAvailable(prefIdx, da2di, di2lo, img.getOvls(), img.getDp());

      setElementVisible(dblBuffImgs[prefIdx].getElement(), true);
      setElementVisible(dblBuffImgs[dispIdx].getElement(), false);
    } else {
      ConsoleLog.log(Level.WARNING, "Rendition display: missing da2di!!! " +
        dblBuffImgs[prefIdx].getCenterUrl()
      );
    }

    // if there's a next image to be loaded, we do that now
    if(dblBuffNextUrl != null) {
      // before loading the next image, we check wether the image that has just been fully
      // loaded is the same we want to load now.
      // comparing endsWith doesn't look pretty but we must accept the possibility that
      // centerURL will be suffixed with some query parameters
      RenditionImage img = dblBuffImgs[(dblBuffDispIdx + 1) % dblBuffImgs.length];
      // dblBuffDispIdx now points at the image just swapped in, or at the old one if the swap was
      // skipped. A stored URL that is already displayed is dropped; otherwise it is loaded and the
      // method returns early, keeping dblBuffProgress true and not notifying pgPlane.
      if(!dblBuffImgs[dblBuffDispIdx].getCenterUrl().endsWith(dblBuffNextUrl)) {
        img.setCenterUrl(dblBuffNextUrl, dblBuffNextRec, dblBuffNextOvl, dblBuffNextDpt);
        dblBuffNextUrl = null;
        dblBuffNextRec = null;
        dblBuffNextOvl = null;
        dblBuffNextDpt = null;
        return;
      } else {
        dblBuffNextUrl = null;
        dblBuffNextRec = null;
        dblBuffNextOvl = null;
        dblBuffNextDpt = null;
      }
    }

    // Reached only when no further load was started.
    dblBuffProgress = false;

    // The page plane is told once the chain of queued loads has ended.
    if(pgPlane != null) {
      pgPlane.imgArrived();
    }
  }

  /**
   * Hides an element from assistive technology as well as visually, and undoes both when it is
   * shown again.
   */
  protected static final void setElementVisible(Element elem, boolean visible) {
    if(visible) {
      elem.removeAttribute("aria-hidden");
      elem.getStyle().setVisibility(Style.Visibility.VISIBLE);
    }
    else {
      elem.setAttribute("aria-hidden", "true");
      elem.getStyle().setVisibility(Style.Visibility.HIDDEN);
    }
  }

  /**
   * Image overlays always go to layer 2: they are updated first and then painted through the
   * painter that came with the request.
   */
  protected void imageAvailable(int prefIdx, Matrix da2di, Matrix di2lo, JSONArray ovlAr, DelayedPainter dp) {
    updateScaleFactor();
    savedDa2Di = da2di;

    // we know the delayed painter now
    updateOverlays(ovlAr, 2, dp);
    dp.paintOverlays(ovlAr, 2);
  }

  @Override
  protected void onAttach() {
    // UI overlays go to layer 1 only once, on the first attach after they were set, and are then
    // cleared so that a later attach does not add them again.
    super.onAttach();
    if(overlaysUi != null) {
      // the ui overlays go to layer 1
      updateOverlays(overlaysUi, 1, new DelayedPainter(this));
      overlaysUi = null;
    }
  }

  /*==============================================================================================
   rixOvdManager
   ==============================================================================================*/

  @Override
  public ITopOverlayPlane getTopOverlayPlane() {
    // Mouse handling is forwarded only while an overlay display exists.
    return pgPlane;
  }

  @Override
  public Map<String, IOverlay> getOverlays(int ovlLayer) {
    // Returns null when there is no overlay display.
    if(overlayDisplay == null) return null;
    return overlayDisplay.getOverlays(ovlLayer);
  }

  /*==============================================================================================
   rendition full screen mode
   ==============================================================================================*/
  public void setFullScreen(boolean isFullScreen) {
    // Pushes stored properties through updateProperties again, so the new "fscr" value reaches the
    // overlay display.
    this.isFullScreen = isFullScreen;
    if(properties != null)
      updateProperties(properties, null);
  }


  /*==============================================================================================
   implements IOverlayDisplay
   ==============================================================================================*/

  @Override
  public DelayedPainterContext getDelayedContext() {
    return ctxt;
  }

  @Override
  public void updateProperties(JSONObject properties, String url) {
    // Matrices are cached only when a URL is given, keyed by that URL; a null url only refreshes
    // "fscr" and forwards the properties.
    if(url != null) {
      JSONValue da2di = properties.get("da2di");
      if(da2di != null) {
        Matrix da2diM = new Matrix(da2di.isArray());
        da2dis.put(url, da2diM);
      }
      JSONValue di2lo = properties.get("di2lo");
      if(di2lo != null) {
        Matrix di2loM = new Matrix(di2lo.isArray());
        di2los.put(url, di2loM);
      }
    }
    // Writes into the caller's object, which is then kept as this.properties.
    if(isFullScreen)
      properties.put("fscr", JSONBoolean.getInstance(true));
    else
      properties.put("fscr", JSONBoolean.getInstance(false));
    this.properties = properties;
    if(overlayDisplay != null) overlayDisplay.updateProperties(properties);
  }

  @Override
  public void updateProperties() {
    // Asks an existing overlay display to reapply its properties; does nothing when there is none.
    if(overlayDisplay != null) overlayDisplay.updateProperties();
  }

  @Override
  public void updateOverlays(JSONArray ovlAr, int ovlLayer, DelayedPainter dp) {
    // Any failure is logged and swallowed, so callers such as imageAvailable carry on.
    try {
      updateOverlaysSave(ovlAr, ovlLayer, dp);
    } catch(Throwable th) {
      ConsoleLog.log(Level.SEVERE, "Problem painting overlays: " + th.getMessage());
    }
  }

  /**
   * A null array clears the given layer on an existing display, and the whole display is removed
   * once it has no overlays left.
   */
  private void updateOverlaysSave(JSONArray ovlAr, int ovlLayer, DelayedPainter dp) {
    // if there are no overlays to draw, we remove the overlayDisplay
    // TODO: we can have overlays on first overlay display layer....
    if(ovlAr == null) {
      if(overlayDisplay != null) {
        overlayDisplay.updateOverlays
        (ovlAr, ovlLayer, controller, new RenditionInfo(uiPath, tilePath, this, properties), dp);
        // TODO: this probably assumption is too strong for general overlays, should be
        // possible to have sideUi without overlays !
        if(overlayDisplay.isEmpty()) {
          overlayDisplay.removeFromParent();
          overlayDisplay.clear();
          overlayDisplay = null;
        }
      }
      return;
    }

    // Created lazily with the da2di of the latest swap and, when known, the current properties.
    if(overlayDisplay == null) {
      overlayDisplay = new OverlayDisplay
      ( this, pgPlane, dsPlane, savedDa2Di, new RenditionInfo(uiPath, tilePath, this, properties)
      );
      add(overlayDisplay, 0, 0);
      if(properties != null) overlayDisplay.updateProperties(properties);
    } else setWidgetPosition(overlayDisplay, 0, 0);

    // Resized on every update to the current scaled image size.
    overlayDisplay.resize(scaledWidth, scaledHeight);
    overlayDisplay.updateOverlays
    (ovlAr, ovlLayer, controller, new RenditionInfo(uiPath, tilePath, this, properties), dp);
  }

  @Override
  public void paintOverlays(JSONArray ovlAr, int ovlLayer) {
    // Painting is skipped when no overlay display exists.
    if(overlayDisplay == null) {
      return;
    }

    overlayDisplay.resize(scaledWidth, scaledHeight);
    overlayDisplay.paintOverlays(ovlAr, ovlLayer, new RenditionInfo(uiPath, tilePath, this, properties));
  }

  @Override
  public void resizeOverlays() {
    // Nothing to resize when no overlay display exists.
    if(overlayDisplay == null) return;
    overlayDisplay.resize(scaledWidth, scaledHeight);
  }

  @Override
  public boolean checkOverlayMouseDown(int x, int y, int button) {
    // When an overlay takes the mouse down, the general UI is suppressed until the next mouse up.
    boolean ovlInteraction = false;

    // Reads the field once so the null check and the call use the same object.
    OverlayDisplay ovlDisplay = overlayDisplay;
    if(ovlDisplay != null) ovlInteraction = ovlDisplay.checkOverlayMouseDown(x, y, button);

    if(ovlInteraction) SuppressUserInterface.setSuppress(true);

    return ovlInteraction;
  }

  @Override
  public boolean checkOverlayMouseMove(int x, int y) {
    OverlayDisplay ovlDisplay = overlayDisplay;
    if(ovlDisplay != null) return ovlDisplay.checkOverlayMouseMove(x, y);

    return false;
  }

  @Override
  public boolean checkOverlayMouseUp(int x, int y, int button) {
    boolean ovlInteraction = false;
    OverlayDisplay ovlDisplay = overlayDisplay;
    if(ovlDisplay != null) ovlInteraction = ovlDisplay.checkOverlayMouseUp(x, y, button);

    // Suppression is cleared on every mouse up, whether or not an overlay handled it.
    SuppressUserInterface.setSuppress(false);
    return ovlInteraction;
  }

  @Override
  public void checkOverlayMouseHover(int x, int y) {
    OverlayDisplay ovlDisplay = overlayDisplay;
    if(ovlDisplay != null) {
      // The overlay's cursor, or the default cursor when it returns null, is set on the element
      // that contains the overlay display.
      String cursor = ovlDisplay.checkOverlayMouseHover(x, y);

      Element el = ovlDisplay.getElement().getParentElement();
      Style style = el != null ? el.getStyle() : null;
      if(style == null) return;

      if(cursor != null) style.setProperty("cursor", cursor);
      else style.setCursor(Style.Cursor.DEFAULT);
    }
  }

  /*==============================================================================================
   image/buffer interaction
   ==============================================================================================*/

  @Override
  public void setSize(String width, String height) {
    // Sizing must go through setPixelSize, which also sizes both images.
    Window.alert("must not call setSize");
  }

  @Override
  public void setPixelSize(int width, int height) {
    // Both buffers get the same size so that swapping does not move the picture.
    super.setPixelSize(width, height);
    for(int i = 0; i < dblBuffImgs.length; i++)
      dblBuffImgs[i].setPixelSize(width, height);
  }

  @Override
  public void setTotalSize(int width, int height) {
    // The total area is the box the image is fitted into.
    totalWidth = width;
    totalHeight = height;
    updateScaleFactor();
  }

  /**
   * Fits the image inside the total area while keeping its aspect ratio. Example: original
   * 800x600, total 400x400 gives factors 0.5 and about 0.667, so the scale is 0.5 and the scaled
   * size 400x300. With no original width, the widget's offset size is used and scaleFactor is left
   * unchanged.
   */
  protected void updateScaleFactor() {
    double oriWidth = getOriginalWidth();
    double oriHeight = getOriginalHeight();
    if(oriWidth == 0) {
      scaledWidth = getOffsetWidth();
      scaledHeight = getOffsetHeight();
      return;
    }
    double facWidth = (double) totalWidth / oriWidth;
    double facHeight = (double) totalHeight / oriHeight;
    scaleFactor = Math.min(facWidth, facHeight);
    scaledWidth = (int) (scaleFactor * oriWidth);
    scaledHeight = (int) (scaleFactor * oriHeight);
  }

  @Override
  public double getScaleFactor() {
    return scaleFactor;
  }

  @Override
  public double scaled(double pos) {
    // A zero factor means not measured yet and is treated as 1.
    if(scaleFactor == 0) return pos;
    return pos * scaleFactor;
  }

  @Override
  public double unscaled(double scaled) {
    if(scaleFactor == 0) return scaled;
    return scaled / scaleFactor;
  }

  @Override
  public int getOriginalWidth() {
    // Read from the displayed image, so the value changes with each swap.
    return dblBuffImgs[dblBuffDispIdx].getOriginalWidth();
  }

  @Override
  public int getOriginalHeight() {
    return dblBuffImgs[dblBuffDispIdx].getOriginalHeight();
  }

  /**
   * Returns the overlay display pane pixel width.
   */
  @Override
  public int getWidth() {
    return totalWidth;
  }

  /**
   * Returns the overlay display pane pixel height.
   */
  @Override
  public int getHeight() {
    return totalHeight;
  }

  // where the upper left pixel of this pane is in ovem coordinates, as base plus offset
  int offLeft;
  /**
   * Example: base 100 and offset 20 place the left edge at 120.
   */
  int offTop;
  int baseLeft;
  int baseTop;

  @Override
  public void setBaseOffsets(int baseLeft, int baseTop) {
    // The base and the offset are kept apart, so either can change without the other.
    this.baseLeft = baseLeft;
    this.baseTop = baseTop;
  }

  /**
   * Sets the overlay display pane top pixel ovem offset.
   * I.e. sets where the upper left pixel of this pane is in ovem coordinates.
   */
  @Override
  public void setOffsets(int offLeft, int offTop) {
    this.offLeft = offLeft;
    this.offTop = offTop;
  }

  @Override
  public int getOffLeft() {
    return baseLeft + offLeft;
  }

  @Override
  public int getOffTop() {
    return baseTop + offTop;
  }

  public void doPositioning() {
    // Assumes the parent is an AbsolutePanel; when detached there is no parent and nothing is
    // moved.
    AbsolutePanel panel = (AbsolutePanel) getParent();
    if(panel == null) return;

    panel.setWidgetPosition(this, getOffLeft(), getOffTop());
  }

  @Override
  public void checkRemove() {
    // A later non-null updateOverlays creates a new display from savedDa2Di.
    if(overlayDisplay != null) {
      overlayDisplay.removeFromParent();
      overlayDisplay.clear();
      overlayDisplay = null;
    }
  }

  /*==============================================================================================
   IToRixPanel
   ==============================================================================================*/

  @Override
  public int getPageWidth() {
    // Needs pgPlane to be set.
    return pgPlane.getPageWidth();
  }

  @Override
  public int getPageHeight() {
    return pgPlane.getPageHeight();
  }

  /*==============================================================================================
   interaction handler
   ==============================================================================================*/

  @Override
  public void setContextMenu(JSONObject cmAr) {
    loci.setContextMenu(cmAr);
  }

  public void setOverlayUi(String overlayui) {
    // A null string is ignored. Otherwise overlaysUi is replaced by a new array with this UI at
    // index 0, so side UI added earlier is discarded; modOrCreate therefore sets the overlay UI
    // first.
    if(overlayui == null) return;
    JSONObject ovlui = JSONParser.parseStrict(overlayui).isObject();
    loci.setOverlayUi(ovlui);
    overlaysUi = new JSONArray();
    overlaysUi.set(0, ovlui);
  }

  public void setSideUi(String sideui) {
    // A null string is ignored; otherwise the side UI is appended after any overlay UI already
    // stored.
    if(sideui == null) return;
    JSONObject sideui_ = JSONParser.parseStrict(sideui).isObject();
    loci.setSideUi(sideui_);
    if(overlaysUi == null) // can be != null if an overlay ui was set before
      overlaysUi = new JSONArray();
    overlaysUi.set(overlaysUi.size(), sideui_);
  }

  public void showFocus() {
    // The focus marker is a "focusui" overlay with id FOCUS on layer 1, added only when an overlay
    // display exists.
    if(overlayDisplay == null) return;
    JSONObject ovlDescr = new JSONObject();
    ovlDescr.put("type", new JSONString("focusui"));
    ovlDescr.put("id", new JSONString("FOCUS"));
    focusOvl = overlayDisplay.addOverlay
    (ovlDescr, 1, controller, new RenditionInfo(uiPath, tilePath, this, properties));
  }

  public void hideFocus() {
    if(overlayDisplay == null) return;
    // Nothing is removed unless a focus overlay was added by showFocus.
    if(focusOvl == null) return;
    overlayDisplay.removeOverlay(focusOvl);
    focusOvl = null;
  }

  protected IOverlay focusOvl;

  @Override
  public HandlerRegistration addFocusHandler(FocusHandler handler) {
    return addDomHandler(handler, FocusEvent.getType());
  }

  @Override
  public HandlerRegistration addBlurHandler(BlurHandler handler) {
    return addDomHandler(handler, BlurEvent.getType());
  }

  /**
   * Access keys are ignored.
   */
  @Override
  public void setAccessKey(char key) {
    // not supported
  }

  @Override
  public void setFocus(boolean focused) {
    if(focused) getElement().focus();
    else getElement().blur();
  }

  /**
   * Only stored and returned by these methods; this class does not write it to the element.
   */
  protected int tabIdx = -1;

  @Override
  public void setTabIndex(int index) {
    tabIdx = index;
  }

  @Override
  public int getTabIndex() {
    return tabIdx;
  }

  /*==============================================================================================
   IRenditionInfo
   ==============================================================================================*/

  @Override
  public String getRenId() {
    // Returns null when there are no properties yet or they have no "renId".
    if(properties == null) return null;
    JSONValue val = properties.get("renId");
    if(val == null) return null;
    return val.isString().stringValue();
  }

  /*==============================================================================================
   toString
   ==============================================================================================*/

  @Override
  public String toString() {
    // Identifies the display by its UI path and tile path.
    return "[ REN " + uiPath + " " + tilePath + "]";
  }
}
