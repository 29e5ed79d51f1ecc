package com.dalvelia.web.app.tfeditor.client.composite;

import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.tfeditor.client.DisplaySetPresets;
import com.dalvelia.web.app.tfeditor.client.EventComm;
import com.dalvelia.web.app.tfeditor.client.Preset;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.List;
import java.util.logging.Level;

public class TFControlPanel extends AbsolutePanel
  implements ITFControlPanel {

  protected TFCompositePanel compositePanel;
  protected TFHandlesPanel handlesPanel;
  
  // Dimensions for control panel
  protected static final int top = 10;
  /**
   * Rescaling maps the smallest handle position to this fraction of the panel width and the
   * largest to AlignRe.
   */
  protected static final double AlignLe = 0.1;  // align on the left at 10%
  protected static final double AlignRe = 0.9;  // align on the right at 90%
  
  
  private boolean cssInitialized = false;
  /**
   * These helpers are added as child widgets so the stylesheet values for these class names can be
   * read from them in initCss().
   */
  private CSSHelper cssStripeEven = new CSSHelper("plg-tf-stripe-even");
  private CSSHelper cssStripeOdd = new CSSHelper("plg-tf-stripe-odd");
  private CSSHelper cssHandleSize = new CSSHelper("plg-tf-handlesize");
  
  protected boolean initialized = false;
  
  public TFControlPanel() {
    super();
    
    setStylePrimaryName("control-panel");
    
    initialize();
  }
  
  public void initialize() {
    // A width of 0 is a placeholder; the real width is applied by onResize() once the panel is
    // attached and styled.
    int width = 0; // dynamically
    int stripHeight = 40;
    
    compositePanel = new TFCompositePanel(width, stripHeight);
    this.add(compositePanel, 0, top);

    handlesPanel = new TFHandlesPanel(width, stripHeight, compositePanel);
    this.add(handlesPanel, 0, top);
    
    // Handles for stripe colors -> need to be on top
    add(cssStripeEven, 0, 0);
    add(cssStripeOdd, 0, 0);
    add(cssHandleSize, 0, 0);
    
    // Register as listener at EventComm.
    EventComm.registerPresetHandler(this);
    
    // Context-menu events are taken here so onBrowserEvent() can suppress the browser menu over
    // the panel.
    sinkEvents(Event.ONCONTEXTMENU);
  }

  @Override
  public void onLoad() {
    // Note: At this point the style sheet attributes are not set yet. Delay
    //       initialization process.
    // TODO do it properly/reliable...
    Timer timer = new Timer() {
      @Override
      public void run() {
        // Retries every 100ms while the styles are missing. After ten retries initCss() returns 0,
        // so onResize() runs anyway, with default colors and handle size.
        if (initCss() > 0) {
          // Style sheet not available yet. Retry in another 100ms.
          this.schedule(100);
        } else {
          onResize();
        }
      }
    };
    
    timer.schedule(100);
  }
  
  @Override
  public void onBrowserEvent(Event event) {
    // Stops the event from reaching parent widgets and suppresses the browser default, e.g. the
    // context menu.
    event.stopPropagation();
    event.preventDefault();
    super.onBrowserEvent(event);
  }
  
  @Override
  public void onResize() {
    int width = this.getOffsetWidth();
    int stripeHeight = 40;

    compositePanel.resize(width, stripeHeight);
    handlesPanel.resize(width, stripeHeight);
  }

  @Override
  public void onMouseMove(int x, int y, MouseMoveEvent e) {
    // Compensate for the top offset of the handles panel.
    handlesPanel.onMouseMove(x, y - top, e);
  }
  
  @Override
  public void onMouseUp(int x, int y, MouseUpEvent e) {
    // Compensate for the top offset of the handles panel.
    handlesPanel.onMouseUp(x, y - top, e); 
  }

  @Override
  public void onMouseOut(int x, int y, MouseOutEvent e) {
    // Compensate for the top offset of the handles panel.
    handlesPanel.onMouseOut(x, y - top, e);
  }
  
  // Counter for watchdog.  
  private int counter = 10;
  
  /**
   * Returns a positive value while the handle-size style is not yet available, and 0 once
   * initialized or after the counter runs out. Colors and sizes are read only once.
   */
  private int initCss() {
    if (!cssInitialized) {
      // Check for availability.
      if (!cssHandleSize.isAvailable()) {
        return counter--;
      }

      // Extract the retrieved values and continue with the initialization
      // process.
      String colOdd = cssStripeOdd.getColor();
      String colEve = cssStripeEven.getColor();
      compositePanel.setBackgroundColor(colEve, colOdd);
      
      int handleSize = cssHandleSize.getSize();
      handlesPanel.setHandleSize(handleSize);

      cssInitialized = true;
    }

    return 0;
  }
  
  // Decoupling -------------------------------------------------------------
  protected List<Preset> presetsImg;
  protected Preset presetsSup;
  
  protected int dsNr;
  
  protected int volIdx;
  
  protected Preset presetSel;
  
  @Override
  public boolean isMobile() {
    return false;
  }
  
  @Override
  public void notifyPresetAvailable(DisplaySetPresets dsPre) {
    presetsImg = dsPre.getPresetsImg();
    presetsSup = dsPre.getPresetsSup();
    dsNr = dsPre.getDsNr();
    
    // Initial volume index (when no more superimposed preset)
    volIdx = presetsSup != null ? 1 : 0;
    
    String selected = dsPre.getSelected();
    if (selected != null) {
      // This runs after volIdx is reset above, so the handles belong to the new presets' volume.
      notifyPresetSelected(selected);
    }
  }

  @Override
  public void notifyPresetPreview(String preset, Image preview) {
    // NOOP here.
  }
  
  /**
   * notifyPresetAvailable() must have run first, since presetsImg is read here without a null
   * check. An id with no match keeps the previous selection.
   */
  @Override
  public void notifyPresetSelected(String preset) {
    Preset sel = null;
    for (int i = 0; i < presetsImg.size() && sel == null; ++i) {
      Preset el = presetsImg.get(i);
      if (preset.equals(el.getId())) {
        sel = el;
      }
    }
    if (sel != null) {
      presetSel = sel;
    }
    
    // Which preset is shown depends on volIdx. Nothing is drawn if that preset is null.
    Preset el = volIdx == 0 ? presetSel : presetsSup;
    if (el != null) {
      el.refresh();
      
      // Re-scale control panel if necessary.
      double[] rescale = this.needsRescale(el.getAlphas(), el.getColors());
      if (rescale != null) {
        // Init new scaling.
        handlesPanel.initScale(rescale[0], rescale[1]);
        // Rescale visual composite panel.
        compositePanel.rescale(rescale[0], rescale[1]);
      }
      
      // Update handles and draw.
      // TODO split them.
      handlesPanel.setHandles(el.getAlphas(), el.getColors(), el.getParams(), volIdx, dsNr);
      compositePanel.updateHandles(el.getAlphas(), el.getColors());
      compositePanel.draw();
    }
  }
  
  /**
   * 
   * @param alphaHandles List of alpha handles.
   * @param colorHandles List of color handles.
   * @return double array with slope and width of scaling, null if no rescaling is necessary.
   * 
   * This methods calculates the ranges of the current transfer function and checks if it is necessary
   * to rescale the control panel.
   */
  protected double[] needsRescale(List<TFAlphaHandle> alphaHandles, List<TFColorHandle> colorHandles) {
    double min = 1.0;
    double max = 0.0;
    
    // TODO Handle volIdx...
    // Alpha.
    if (alphaHandles != null) {
      for ( int i = 0; i < alphaHandles.size(); ++i) {
        TFAlphaHandle h = alphaHandles.get(i);
        if (h.getRelPos() < min) min = h.getRelPos(); 
        if (h.getRelPos() > max) max = h.getRelPos();
      }
    }
    
    // Color.
    if (colorHandles != null) {
      for ( int i = 0; i < colorHandles.size(); ++i) {
        TFColorHandle h = colorHandles.get(i);
        if (h.getRelPos() < min) min = h.getRelPos(); 
        if (h.getRelPos() > max) max = h.getRelPos();
      }
    }
    
    // Only reached with both lists null or empty, since any handle moves at least one bound off
    // its starting value.
    if (min == 1.0 && max == 0.0) {
      return null; // Undefined
    }
  
    double wi = max - min;
    // All handles share one position. A zero width would divide by zero when scaling.
    if (wi == 0.0) {
      return null; // Undefined
    }
    
    double sl = (AlignLe * max - AlignRe * min) / (AlignLe - AlignRe);
    double sw = (max - sl) / AlignRe;
    
    return new double[] {sl, sw};
  }
  
  @Override
  public void notifyHandlesUpdated(List<TFAlphaHandle> alphaHandles, List<TFColorHandle> colorHandles, int volIdx) {
    // A negative index keeps the current volume index.
    if (volIdx >= 0) {
      this.volIdx = volIdx;
    }
    
    Preset el = this.volIdx == 0 ? presetSel : presetsSup;
    
    // Re-scale control panel if necessary.
    double[] rescale = needsRescale(alphaHandles, colorHandles);
    if (rescale != null) {
      // Init new scaling.
      handlesPanel.initScale(rescale[0], rescale[1]);
      // Rescale visual composite panel.
      compositePanel.rescale(rescale[0], rescale[1]);
    }
    
    // Each step is guarded separately, so a failure, such as a null preset `el`, is logged and the
    // later steps still run.
    try {
      handlesPanel.setHandles(alphaHandles, colorHandles, el.getParams(), volIdx, dsNr);
    } catch (Throwable th) {
      ConsoleLog.log(Level.SEVERE, "TFControlPanel: setHandles()  " + th.getMessage());
    }
    
    try {
      compositePanel.updateHandles(alphaHandles, colorHandles);
    } catch (Throwable th) {
      ConsoleLog.log(Level.SEVERE, "TFControlPanel: updateHandles()  " + th.getMessage());
    }
    
    try {
      compositePanel.draw();
    } catch (Throwable th) {
      ConsoleLog.log(Level.SEVERE, "TFControlPanel: draw()  " + th.getMessage());
    }
  }
  
}
