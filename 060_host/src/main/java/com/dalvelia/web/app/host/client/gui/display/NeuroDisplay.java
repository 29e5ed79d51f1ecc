/*
 * Builds a GWT display that draws multichannel signal traces on a canvas, framed by a toolbar of
 * montage, filter, scale, processing, drug and status controls, a time line, date and time boxes
 * and a scroller. The server feeds it in two ways. updateProperties takes the rendering info (view
 * window, selected settings, markers, processing and drug state) and refreshes every control.
 * setContent unpacks the binary sample buffer into the channel store. Both end in paintContent,
 * which draws only when the requested view lies inside the loaded data. setPixelSize lays out all
 * parts around the canvas, and the inner mouse handlers turn wheel, drag and pinch gestures into
 * scroller moves, scale steps, highlight changes or marker edits.
 */
package com.dalvelia.web.app.host.client.gui.display;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.EventComm;
import com.dalvelia.web.app.host.client.HostMsgWrapper;
import com.dalvelia.web.app.host.client.gui.StyleUtil;
import com.dalvelia.web.app.host.client.gui.display.neuro.Channel;
import com.dalvelia.web.app.host.client.gui.display.neuro.Channels;
import com.dalvelia.web.app.host.client.gui.display.neuro.DateTimeHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.Drugs;
import com.dalvelia.web.app.host.client.gui.display.neuro.DrugsEditor;
import com.dalvelia.web.app.host.client.gui.display.neuro.Filters;
import com.dalvelia.web.app.host.client.gui.display.neuro.FiltersHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.FollowHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.Markers;
import com.dalvelia.web.app.host.client.gui.display.neuro.Montages;
import com.dalvelia.web.app.host.client.gui.display.neuro.MontagesHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroButton;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroChannelHeader;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroContentPanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroKeyHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroLabelPanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroMouseHandlerExt;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroText;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroTimeScroller;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroToggle;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroTrafo;
import com.dalvelia.web.app.host.client.gui.display.neuro.ProcessingStatus;
import com.dalvelia.web.app.host.client.gui.display.neuro.PureEEGs;
import com.dalvelia.web.app.host.client.gui.display.neuro.ScalesX;
import com.dalvelia.web.app.host.client.gui.display.neuro.ScalesXHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.ScalesY;
import com.dalvelia.web.app.host.client.gui.display.neuro.ScalesYHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.SignalStatus;
import com.dalvelia.web.app.host.client.gui.display.neuro.StatusDialog;
import com.dalvelia.web.app.host.client.gui.display.neuro.TimeLinePanel;
import com.dalvelia.web.app.host.client.internal.DelayedPainterContext;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;
import com.dalvelia.web.app.host.client.wigs.IHPWidget;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * The display-instance for showing neurophysiological data (EEG, ECG, ...).
 */
public class NeuroDisplay extends CustomDisplay {

  //***********************************************************************************************
  // modOrCreate
  //***********************************************************************************************

  /**
   * Modifies the existing display if it has the same widget uid, otherwise creates a new one.
   */
  public static NeuroDisplay modOrCreate(SerializedWidget w, IHPWidget exist, ITopOverlayPlane pgPlane, ITopOverlayPlane dsPlane) {
    // The widget uid decides between reuse and creation: the same uid keeps the existing instance
    // and its registry entry, state and handlers, and only refreshes its ui lists.
    String wigUid = w.getWigUid();
    if( exist != null && exist.getWigUid().equals(wigUid) ) {
      // We can modify the old display instead of creating a new one.
      NeuroDisplay nd = (NeuroDisplay)exist;
      // The cast relies on a widget with a matching uid having been made by this class.
      mod(nd, w);
      return nd;
    }
    return create(wigUid, w, pgPlane, dsPlane);
  }

  /**
   * The numeric fields are parsed with Integer.parseInt, so a missing or non-numeric "dsNr",
   * "tileIdx" or "updateIdx" throws and no display is built.
   */
  protected static NeuroDisplay create(String wigUid, SerializedWidget w, ITopOverlayPlane pgPlane, ITopOverlayPlane dsPlane) {
    int dsNr = Integer.parseInt(w.get("dsNr"));
    int tileIdx = Integer.parseInt(w.get("tileIdx"));
    int updateIdx = Integer.parseInt(w.get("updateIdx"));
    // note: the "neuro" ui info may be missing
    JSONObject ui = w.containsKey("neuro") ? JSONParser.parseStrict(w.get("neuro")).isObject() : null;
    // The "mouse" entry is optional; when absent, null is passed to the constructor.
    String mouseInteraction = w.get("mouse");
    JSONObject mouseInteractionJson = mouseInteraction != null ? JSONParser.parseStrict(mouseInteraction).isObject() : null;
    // The ui lists are applied only after construction, because updateUi fills combos that the
    // constructor creates.
    NeuroDisplay nd = new NeuroDisplay(dsNr, tileIdx, updateIdx, mouseInteractionJson, pgPlane, dsPlane, wigUid);
    if( ui != null )
      nd.updateUi(ui);
    return nd;
  }

  /**
   * Unlike create, this path ignores the "mouse" entry and the index fields; only the "neuro" ui
   * lists are reapplied.
   */
  protected static void mod(NeuroDisplay nd, SerializedWidget w) {
    // note: the "neuro" ui info may be missing
    JSONObject ui = w.containsKey("neuro") ? JSONParser.parseStrict(w.get("neuro")).isObject() : null;
    if( ui != null )
      nd.updateUi(ui);
  }

  //***********************************************************************************************
  // Static variables and methods
  //***********************************************************************************************

  /**
   * To access neuro display-instances by path this map is used.
   */
  private static final HashMap<String, NeuroDisplay> instances = new HashMap<String, NeuroDisplay>();

  /**
   * Destination path for marker storage and processing-trigger events; it is also handed to every
   * Markers instance.
   */
  protected static final String ProcessingHandlerPath = "neuro.processing";

  //***********************************************************************************************
  // Static constants
  //***********************************************************************************************

  public static final int InsetL = 80;// px
  /**
   * Right margin of the canvas area; with InsetL it is subtracted from the widget width to get the
   * canvas width.
   */
  public static final int InsetR = 10;// px
  /**
   * Extra vertical gap subtracted in getCanvasH below the time line.
   */
  public static final int Space = 5;// px
  /**
   * Height of the time-line band under the canvas; the date and time boxes are stacked inside this
   * band.
   */
  public static final int TimeLineHeight = 26;// px
  
  //***********************************************************************************************
  // Variables
  //***********************************************************************************************

  /**
   * Context for delayed painting.
   */
  protected DelayedPainterContext ctxt = new DelayedPainterContext();

  /**
   * Ui path of the trend display that showTrends makes visible.
   */
  protected String uiPathTrend;
  
  /**
   * Per-channel sample store, re-initialised on each setContent.
   */
  protected Channels chans = new Channels();

  protected Markers markers;
  /**
   * Both flags are refreshed from the markers' "meta" info in setProcessing and steer the
   * processing button's click action and caption.
   */
  protected boolean markersCreatedFromSR; // markers are currently valid from an SR processing run
  protected boolean markersModified; // markers are currently changed and must be saved

  protected Drugs drugsGiven;
  /**
   * Starts at -1 so that any first ticket of 0 or more opens the editor once; see
   * updateProperties.
   */
  protected int drugsGivenDisplayTicket = -1; // display ticket of the last shown drugs
  protected Drugs drugsSuggested;
  protected int drugsSuggestedDisplayTicket = -1; // display ticket of the last shown drugs

  /**
   * Acquisition start time, used as the base for grid, time-line and date/time computations.
   */
  protected long dataAcqTimeMillis = 0L;
  protected long dataLengthMillis = 0L;
  /**
   * The data fields describe the sample range actually loaded by setContent, while the view fields
   * are the window the server asks to show; paintContent compares the two.
   */
  protected long dataFirstSampleMillis = 0L;
  protected long dataLastSampleMillis = 0L;
  protected long viewFirstSampleMillis = 0L;
  protected long viewLastSampleMillis = 0L;

  /**
   * True unless the page URL has a "NoSize" parameter; a non-master (slave) hides the scale combos
   * and derives its scales from the server's view width.
   */
  protected boolean isMaster;
  
  /**
   * Last rendering info from updateProperties; null until the first update, and updateScaling does
   * nothing while it is null.
   */
  protected JSONObject renInf;
  
  /**
   * Shared unit conversion between pixels, canvas coordinates, millimetres and milliseconds; the
   * time line, markers and all mouse handlers use this same instance.
   */
  protected NeuroTrafo trafo = new NeuroTrafo();

  protected FlowPanel controlsPanelTop; // montage combo, HP/LP combo, ... and control buttons
  protected AbsolutePanel controlsPanelBot; // overview scroller
  protected NeuroContentPanel cPanel; // everything is laid out on this panel
  protected Canvas canvas;
  /**
   * Pixel size is the CSS size; coordinate size is the pixel size times trafo's canvas scale, so
   * drawing works in coordinates while layout works in pixels.
   */
  protected int canvasPixelW; // may be different from the canvas' coordw
  protected int canvasPixelH; // may be different from the canvas' coordh
  protected int canvasCoordW; // may be different from the canvas' pixelw
  protected int canvasCoordH; // may be different from the canvas' pixelh
  protected Context2d gc;
  /**
   * Width of the canvas in millimetres, recomputed from the coordinate width in setPixelSize and
   * updateScaling.
   */
  protected double viewWidthMM;

  protected NeuroLabelPanel panelMontages;
  protected Montages montages;
  protected NeuroLabelPanel panelFilterLo;
  protected Filters filtersLo;
  protected NeuroLabelPanel panelFilterHi;
  protected Filters filtersHi;
  protected NeuroLabelPanel panelFilterNotch;
  protected NeuroToggle toggleFilterNotch;
  protected NeuroLabelPanel panelPureEeg;
  protected PureEEGs pureEEGs;
  protected NeuroLabelPanel panelScalesX;
  protected ScalesX scalesX;
  protected ScalesXHandler scalesXHandler;
  protected NeuroLabelPanel panelScalesYEeg;
  protected ScalesY scalesYEeg;
  protected ScalesYHandler scalesYEegHandler;
  protected NeuroLabelPanel panelScalesYEkg;
  protected ScalesY scalesYEkg;
  protected ScalesYHandler scalesYEkgHandler;
  protected NeuroLabelPanel panelProcessing;
  /**
   * The button's caption and colour are set in updateStatus; its click action is chosen in the
   * constructor's processing click handler.
   */
  protected NeuroButton btnProcessing; // handles "START > RUNNING xx% > FINISHED"
  protected NeuroLabelPanel panelDrugsGiven;
  protected NeuroButton btnDrugsGiven;
  protected NeuroLabelPanel panelDrugsSuggested;
  protected NeuroButton btnDrugsSuggested;
  protected NeuroLabelPanel panelToggleSource;
  protected NeuroButton btnToggleSource;
  protected NeuroLabelPanel panelStatus;
  protected NeuroButton btnStatus;
  protected TimeLinePanel timeLinePanel;
  protected NeuroTimeScroller scroller;
  protected NeuroText txtDate;
  protected NeuroText txtTime;
  protected DateTimeHandler txtDateTimeHandler;
  /**
   * Sits left of the scroller in the bottom controls area.
   */
  protected NeuroButton btnCopyDateTime; // helper-button to easily copy/paste current Date/Time
  protected FollowHandler followHandler;
  protected AbsolutePanel channelHeaders;
  /**
   * Index of the channel whose trace is drawn highlighted; -1 means none.
   */
  protected int highLight = -1;
  
  protected Date date = new Date();
  
  protected NeuroButton btnShowTrends;
  
  protected SignalStatus signalStatus = new SignalStatus();
  protected ProcessingStatus processingStatus = new ProcessingStatus();
  protected StatusDialog statusDlg = new StatusDialog();

  /**
   * Not read or written in the shown code.
   */
  protected boolean didUserDisableFollow;

  //***********************************************************************************************
  // Getters & Setters
  //***********************************************************************************************

  /**
   * @return the display registered for the given ui path
   */
  public static final NeuroDisplay getInstance(String uiPath) {
    // Entries are added by each constructor under the instance's ui path, so a later display with
    // the same path replaces the earlier one.
    return instances.get(uiPath);
  }

  public long getViewFirstSampleMillis() {
    return viewFirstSampleMillis;
  }

  public long getViewLengthMillis() {
    // Length of the requested view window in milliseconds, taken straight from the server's view
    // bounds rather than from the canvas width.
    return viewLastSampleMillis - viewFirstSampleMillis;
  }

  //***********************************************************************************************
  // Construction
  //***********************************************************************************************

  /**
   * Creates a NeuroDisplay-instance.
   */
  public NeuroDisplay(int dsNr, int tileIdx, int updateIdx, JSONObject mouseInteraction, ITopOverlayPlane pgPlane, ITopOverlayPlane dsPlane, String wigUid) {
    // uiPath is inherited and is already usable right after the super call; it keys the registry
    // and every handler created below.
    super(wigUid, dsNr, tileIdx, updateIdx);
    instances.put(uiPath, this);
    
    // A page opened with a "NoSize" URL parameter is treated as a slave.
    isMaster = !Window.Location.getParameterMap().containsKey("NoSize");
    
    // The transform is initialised before anything reads calibration or canvas scale, including
    // Markers and the time-line panel below.
    trafo.init(true);
    
    // The trend display's path is built from the event channel and the one-based display number,
    // for example dsNr 0 yields a path ending in ".ds.1.front".
    uiPathTrend = new StringBuilder("ch.").append(EventComm.getChannel()).append(".ui.ds.").append(dsNr + 1).append(".front").toString();

    // Markers share this display's trafo, so marker positions follow every scale change without
    // extra wiring.
    markers = new Markers(ProcessingHandlerPath, trafo);

    String bodyBackgroundColor = StyleUtil.getBodyBackgroundColor();
    
    setStylePrimaryName("neuro-content-panel");
    getElement().getStyle().setBackgroundColor(bodyBackgroundColor);
    
    // disable the browser context-menu on this panel
    this.addDomHandler(new ContextMenuHandler() {
      @Override
      public void onContextMenu(ContextMenuEvent event) {
        event.preventDefault();
        event.stopPropagation();
      }
    }, ContextMenuEvent.getType());
    
    cPanel = new NeuroContentPanel();
    cPanel.setStylePrimaryName("neuro-content-panel");
    cPanel.getElement().getStyle().setBackgroundColor(bodyBackgroundColor);
    add(cPanel);

    // The 2D context is taken once here and reused by every paint; the canvas is added to cPanel
    // after the two control panels.
    canvas = Canvas.createIfSupported();
    gc = canvas.getContext2d();

    controlsPanelTop = new FlowPanel();
    controlsPanelTop.setStylePrimaryName("neuro-controls-panel-top");
    cPanel.add(controlsPanelTop);
    controlsPanelBot = new AbsolutePanel();
    controlsPanelBot.setStylePrimaryName("neuro-controls-panel-bot");
    cPanel.add(controlsPanelBot);
    cPanel.add(canvas);

    montages = new Montages();
    // Montage and filter changes go to handlers bound to the display's ui path; the combos
    // themselves only hold the choices.
    montages.addChangeHandler(new MontagesHandler(this.uiPath, montages));
    panelMontages = new NeuroLabelPanel("Montage", montages);
    panelMontages.setWidth("140px");
    controlsPanelTop.add(panelMontages);

    filtersHi = new Filters();
    filtersHi.addChangeHandler(new FiltersHandler(this.uiPath, filtersHi, "hi"));
    panelFilterHi = new NeuroLabelPanel("HP", filtersHi);
    panelFilterHi.setWidth("40px");
    controlsPanelTop.add(panelFilterHi);

    filtersLo = new Filters();
    filtersLo.addChangeHandler(new FiltersHandler(this.uiPath, filtersLo, "lo"));
    panelFilterLo = new NeuroLabelPanel("LP", filtersLo);
    panelFilterLo.setWidth("40px");
    controlsPanelTop.add(panelFilterLo);

    // The toggle gets the ui path and the "filterNotch" key; its state is later set from the
    // rendering info.
    toggleFilterNotch = new NeuroToggle(this.uiPath, "filterNotch", "Off", "On");
    panelFilterNotch = new NeuroLabelPanel("Notch", toggleFilterNotch);
    panelFilterNotch.setWidth("35px");
    controlsPanelTop.add(panelFilterNotch);

    pureEEGs = new PureEEGs(uiPath);
    panelPureEeg = new NeuroLabelPanel("PureEEG", pureEEGs);
    panelPureEeg.setWidth("80px");
    controlsPanelTop.add(panelPureEeg);
    
    // Display a warning on the master if the monitor is not calibrated.
    ConsoleLog.log(Level.SEVERE, "MASTER " + isMaster + " CALIB " + trafo.isMonitorCalibrated() + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    // The warning button appears only on a master whose monitor is uncalibrated; clicking it opens
    // the calibration page in a new window.
    if( isMaster && !trafo.isMonitorCalibrated() ) {
      NeuroButton btnCalibration = new NeuroButton();
      btnCalibration.setHTML("<img src='/va/warn.png' height='100%'></img>");
      btnCalibration.setTitle(HostMsgWrapper.Msg.getString("MonNotCalib").replace("\n", "<br>"));
      final String url = "/cmd/calibration.html?sId=" + EventManager.getInstance().getSessionId() + "&ch=" + EventComm.getChannel();
      ClickHandler clickHandler = new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // substring(1) drops the leading slash, so the page is opened relative to the current
          // document location.
          Window.open(url.substring(1), "_blank", "");
        }
      };
      btnCalibration.addClickHandler(clickHandler);
      NeuroLabelPanel panelCalibration = new NeuroLabelPanel("", btnCalibration);
      controlsPanelTop.add(panelCalibration);
    }
    
    // Display an info icon indicating the slave status of the current display.
    // This info is only displayed when we're on a slave.
    if( !isMaster ) {
      NeuroButton btnCalibration = new NeuroButton();
      btnCalibration.setHTML("<img src='/va/info.png' height='100%'></img>");
      btnCalibration.setTitle(HostMsgWrapper.Msg.getString("Neuro_slave").replace("\n", "<br>"));
      ClickHandler clickHandler = new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          Window.alert(HostMsgWrapper.Msg.getString("Neuro_slave_details"));
        }
      };
      btnCalibration.addClickHandler(clickHandler);
      NeuroLabelPanel panelCalibration = new NeuroLabelPanel("", btnCalibration);
      controlsPanelTop.add(panelCalibration);
    }
        
    // The three scale combos are always built because updateLabels and updateScaling use them, but
    // they are added to the toolbar only on a master.
    scalesX = new ScalesX();
    this.scalesXHandler = new ScalesXHandler(this.uiPath, scalesX);
    scalesX.setListener(scalesXHandler);
    panelScalesX = new NeuroLabelPanel("X (sec/cm)", scalesX);
    panelScalesX.setWidth("100px");
    if( isMaster )
      controlsPanelTop.add(panelScalesX);

    scalesYEeg = new ScalesY();
    this.scalesYEegHandler = new ScalesYHandler(this.uiPath, "Eeg", scalesYEeg);
    scalesYEeg.setListener(scalesYEegHandler);
    panelScalesYEeg = new NeuroLabelPanel("Y EEG (uV/cm)", scalesYEeg);
    panelScalesYEeg.setWidth("100px");
    if( isMaster )
      controlsPanelTop.add(panelScalesYEeg);

    scalesYEkg = new ScalesY();
    this.scalesYEkgHandler = new ScalesYHandler(this.uiPath, "Ekg", scalesYEkg);
    scalesYEkg.setListener(scalesYEkgHandler);
    panelScalesYEkg = new NeuroLabelPanel("Y EKG (uV/cm)", scalesYEkg);
    panelScalesYEkg.setWidth("100px");
    if( isMaster )
      controlsPanelTop.add(panelScalesYEkg);

    btnProcessing = new NeuroButton("Start");
    panelProcessing = new NeuroLabelPanel("Processing", btnProcessing);
    panelProcessing.setWidth("200px");
    controlsPanelTop.add(panelProcessing);
    // Click priority: unsaved marker edits are stored first, then SR-created markers open the
    // trends, and only otherwise is processing triggered.
    ClickHandler processingClickHandler = new ClickHandler() {
      // Set on the first trigger and never cleared, so this handler sends at most one
      // "processing.trigger" event for the display's lifetime.
      private boolean done = false;
      @Override
      public void onClick(ClickEvent event) {
        if( markersModified ) {
          // store current markers on server-side
          IEvent e = EventManager.getInstance().createEvent("markers.store");
          e.setDestination(ProcessingHandlerPath);
          e.setDiscardInfo(EventDiscardInfo.Single);
          e.sendAsync();
        }
        else if( markersCreatedFromSR )
          showTrends(); // show SR in trends
        else if( !done ) {
          done = true;
          // Shows "Starting" at once, before any server reply arrives.
          setProcessing(null, "Starting"); // immediately set "Starting" in gui before waiting for the server
          IEvent e = EventManager.getInstance().createEvent("processing.trigger");
          e.setDestination(ProcessingHandlerPath);
          e.setDiscardInfo(EventDiscardInfo.Single);
          e.sendAsync();
        }
      }
    };
    btnProcessing.addClickHandler(processingClickHandler);

    // Both drug buttons start empty; updateDrugs later sets their text and enabled state.
    btnDrugsGiven = new NeuroButton("");
    panelDrugsGiven = new NeuroLabelPanel("Drugs given", btnDrugsGiven);
    panelDrugsGiven.setWidth("80px");
    controlsPanelTop.add(panelDrugsGiven);

    btnDrugsSuggested = new NeuroButton("");
    panelDrugsSuggested = new NeuroLabelPanel("Drugs suggested", btnDrugsSuggested);
    panelDrugsSuggested.setWidth("80px");
    controlsPanelTop.add(panelDrugsSuggested);
    
    // A new editor is created on every click and shown with the current Drugs object, which may
    // still be null if none has arrived.
    btnDrugsGiven.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        DrugsEditor editor = new DrugsEditor();
        editor.show(drugsGiven, "drugs.given");
      }
    });
    btnDrugsSuggested.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        DrugsEditor editor = new DrugsEditor();
        editor.show(drugsSuggested, "drugs.suggested");
      }
    });
    
    btnToggleSource = new NeuroButton("Toggle");
    btnToggleSource.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // The event goes to this display's own ui path; the server decides what the toggle does.
        IEvent e = EventManager.getInstance().createEvent("toggleSource");
        e.setDestination(uiPath);
        e.setDiscardInfo(EventDiscardInfo.Single);
        e.sendAsync();
      }
    });
    panelToggleSource = new NeuroLabelPanel("Source", btnToggleSource);
    panelToggleSource.setWidth("70px");
    controlsPanelTop.add(panelToggleSource);

    followHandler = new FollowHandler(this.uiPath);
    // The follow control is built by FollowHandler and only added here; it is bound to the
    // scroller and date/time boxes further down.
    controlsPanelTop.add(followHandler.getWidget());
    
    btnStatus = new NeuroButton("");
    btnStatus.addStyleName("neuro-status");
    panelStatus = new NeuroLabelPanel("Status", btnStatus);
    controlsPanelTop.add(panelStatus);
    
    // The dialog is opened on demand here and also opened automatically from updateStatus on a
    // first error.
    btnStatus.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        statusDlg.show(signalStatus, processingStatus);
      }
    });

    // The time line gets the canvas scale so its drawing matches the canvas coordinate space; its
    // minor grid step, 1000 ms, also sets the scroller's small pan step.
    timeLinePanel = new TimeLinePanel(trafo.getCanvasScale());
    timeLinePanel.setGridStepMinor(1 * 1000L); // 1 sec
    cPanel.add(timeLinePanel);

    // Date-/Timefields
    String tooltipDateTime = "Paste Date/Time in the format YYYY-MM-DD HH:MM:SS"
                           + "\n"
                           + "Paste Date in the format YYYY-MM-DD"
                           + "\n"
                           + "Paste Time in the format HH:MM:SS";

    txtDate = new NeuroText();
    txtDate.setTitle("Date" + "\n" + tooltipDateTime);
    cPanel.add(txtDate);
    
    txtTime = new NeuroText();
    txtTime.setTitle("Time" + "\n" + tooltipDateTime);
    cPanel.add(txtTime);
    
    // copy date/time to clipboard
    btnCopyDateTime = new NeuroButton("Copy");
    btnCopyDateTime.setTitle("Copy Date/Time to clipboard");
    cPanel.add(btnCopyDateTime);
    
    // One handler serves both text boxes and is also passed to the scroller, so typed dates and
    // scrolling go through the same path.
    txtDateTimeHandler = new DateTimeHandler(uiPath, txtDate, txtTime);
    txtDate.addChangeHandler(txtDateTimeHandler);
    txtTime.addChangeHandler(txtDateTimeHandler);
    btnCopyDateTime.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        txtDateTimeHandler.copyToClipboard();
      }
    });

    // Scroller
    scroller = new NeuroTimeScroller(this.uiPath, txtDateTimeHandler, true);
    
    controlsPanelBot.add(scroller);

    // Must run after the scroller exists, since the follow handler is initialised with it and the
    // date/time boxes.
    followHandler.init(scroller, txtDate, txtTime);

    // channel headers
    channelHeaders = new AbsolutePanel();
    cPanel.add(channelHeaders);
    
    // The navigation handler is attached to the canvas here; the marker-edit handler below is the
    // alternative left-drag mode.
    new CanvasMouseHandlerNavigation(canvas);

    // Moving over the display outside a channel header clears the trace highlight.
    this.addMouseMoveHandler(new DisplayMouseMoveHandler());

    // Sets the scale labels' unit to "cm" or "?" from the calibration state.
    updateLabels();

    // The TREND button sits in the top-left corner; its size and position are set in setPixelSize.
    btnShowTrends = new NeuroButton("TREND");
    cPanel.add(btnShowTrends);
    btnShowTrends.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        showTrends();
      }
    });
  }

  //***********************************************************************************************
  // Callbacks & Handlers
  //***********************************************************************************************
  
  protected void updateUi(JSONObject uiInfo) {
    // Each key is optional; a combo is cleared and rebuilt only when its key is present, so a
    // partial update keeps the other lists unchanged.
    if( uiInfo.containsKey("montages") ) {
      montages.clear();
      JSONArray monts = uiInfo.get("montages").isArray();
      for( int i = 0; i < monts.size(); i++ ) {
        montages.addItem(monts.get(i).isObject());
      }
    }
    if( uiInfo.containsKey("filtersLo") ) {
      filtersLo.clear();
      JSONArray filters = uiInfo.get("filtersLo").isArray();
      for( int i = 0; i < filters.size(); i++ ) {
        double val = filters.get(i).isNumber().doubleValue();
        // Zero or negative cut-offs show as "None" but keep the numeric string as value, for
        // example [0, 0.5, 1.0] gives items "None", "0.5" and "1.0".
        filtersLo.addItem(val <= 0.0 ? "None" : "" + val, "" + val);
      }
    }
    if( uiInfo.containsKey("filtersHi") ) {
      filtersHi.clear();
      JSONArray filters = uiInfo.get("filtersHi").isArray();
      for( int i = 0; i < filters.size(); i++ ) {
        double val = filters.get(i).isNumber().doubleValue();
        filtersHi.addItem(val <= 0.0 ? "None" : "" + val, "" + val);
      }
    }
    if( uiInfo.containsKey("debugInfo") ) {
      // The debug text is shown as the status button's caption via updateStatus.
      signalStatus.setSource(uiInfo.get("debugInfo").isString().stringValue());
      updateStatus();
    }
    if( uiInfo.containsKey("processing") ) {
      // Passing null markers leaves the marker flags as they were and only updates the state from
      // the given text.
      setProcessing(null, uiInfo.get("processing").isString().stringValue());
    }
    updateLabels();
  }
  
  /**
   * Updates the status button and the processing button.
   */
  private void updateStatus() {
    
    // status button
    if( signalStatus.hasError() || processingStatus.hasError() )
      btnStatus.getElement().getStyle().setBackgroundColor("#a00000");
    else
      btnStatus.getElement().getStyle().clearBackgroundColor();
    // The status button is red when either the signal or the processing status has an error, and
    // its caption is the signal source.
    btnStatus.setText(signalStatus.getSource());
    
    // processing button (red on error)
    if( processingStatus.hasError() ) {
      btnProcessing.getElement().getStyle().setBackgroundColor("#a00000");
      btnProcessing.getElement().getStyle().setColor("#ffffff");
      btnProcessing.setTitle(processingStatus.getError());
    } else {
      btnProcessing.getElement().getStyle().clearBackgroundColor();
      btnProcessing.getElement().getStyle().clearColor();
      btnProcessing.setTitle("");
    }
    // The caption starts from the processing status text; a pending marker save overrides both
    // text and colour, and the red colour set for a processing error is cleared again in the else
    // branch.
    String processingStr = processingStatus.toString();
    if( markersModified ) {
      processingStr = "SAVE CHANGES";
      btnProcessing.getElement().getStyle().setBackgroundColor("#a00000");
      btnProcessing.getElement().getStyle().setColor("#ffffff");
    } else {
      btnProcessing.getElement().getStyle().clearBackgroundColor();
      btnProcessing.getElement().getStyle().clearColor();
      if( processingStatus.getStatus() == ProcessingStatus.Status.CreatedFromSR )
        processingStr = "SR Processing Results";
      else if( processingStatus.getStatus() == ProcessingStatus.Status.Running )
        processingStr += " ... " + ((int)(processingStatus.getProgressPercent() * 10)) / 10.0 + " %";
    }
    btnProcessing.setHTML(processingStr);
    
    // The dialog pops up by itself only when a status reports its first error, so later repeats of
    // the same error do not reopen it.
    boolean showStatusDialog = false;
    
    if( signalStatus.hasError() && signalStatus.isFirstError() )
      showStatusDialog = true;
    if( processingStatus.hasError() && processingStatus.isFirstError() )
      showStatusDialog = true;
    
    if( showStatusDialog )
      statusDlg.show(signalStatus, processingStatus);
  }
  
  /**
   * The unit is "?" when the monitor is uncalibrated, because then screen pixels cannot be related
   * to centimetres.
   */
  private void updateLabels() {
    String unit = trafo.isMonitorCalibrated() ? "cm" : "?";
    panelScalesX.getLabel().setText("X (sec/" + unit + ")");
    panelScalesYEeg.getLabel().setText("Y EEG (uV/" + unit + ")");
    panelScalesYEkg.getLabel().setText("Y ECG (uV/" + unit + ")");
  }
  
  @Override
  public int getOriginalWidth() {
    // Both original sizes report the widget's current size.
    return getWidth();
  }

  @Override
  public int getOriginalHeight() {
    return getHeight();
  }

  @Override
  public int getRenditionWidth() {
    // The rendition size given to the superclass is the canvas area only, for example a width of
    // 1000 gives 1000 - 80 - 10 = 910.
    return getCanvasW(super.getRenditionWidth());
  }

  @Override
  public int getRenditionHeight() {
    return getCanvasH(super.getRenditionHeight());
  }

  private int getCanvasW(int w) {
    return w - InsetL - InsetR;
  }

  private int getCanvasH(int h) {
    // Subtracts the current heights of both control panels, the time line and Space, for example
    // 600 - (40 + 30 + 26) - 5 = 499 with panels 40 and 30 px high.
    return h - (controlsPanelTop.getOffsetHeight() + controlsPanelBot.getOffsetHeight() + TimeLineHeight) - Space;
  }
  
  @Override
  public void setPixelSize(int w, int h) {
    // Layout runs top to bottom: content panel, toolbars, canvas, time line, scroller, date/time
    // boxes and headers, then scales, scroller range and a repaint that depend on the new canvas
    // size.
    super.setPixelSize(w, h);

    setWidgetPosition(cPanel, 0, 0);
    cPanel.setPixelSize(w, h);

    // The canvas size is read from the toolbars' offset heights before their widths change here,
    // so a toolbar that re-wraps shows up only on the next resize.
    int cw = getCanvasW(w);
    int ch = getCanvasH(h);

    // default size of controls: auto
    cPanel.setWidgetPosition(controlsPanelTop, InsetL, 0);
    controlsPanelTop.setWidth(cw + "px");

    // The bottom panel is anchored to the widget's bottom edge using its own measured height.
    cPanel.setWidgetPosition(controlsPanelBot, InsetL, h - controlsPanelBot.getOffsetHeight());
    controlsPanelBot.setWidth(cw + "px");

    // channel headers panel and chart
    int cx = InsetL;
    int cy = controlsPanelTop.getOffsetHeight();

    canvasPixelW = cw;
    canvasPixelH = ch;
    // The coordinate space is the pixel size times trafo's canvas scale, for example 910 px at
    // scale 2 gives 1820 coordinates.
    canvasCoordW = (int) Math.round(canvasPixelW * trafo.getCanvasScale());
    canvasCoordH = (int) Math.round(canvasPixelH * trafo.getCanvasScale());

    // scales X
    viewWidthMM = trafo.pix2mmX(canvasCoordW);
    scalesXHandler.setViewWidth(viewWidthMM);

    canvas.setPixelSize(canvasPixelW, canvasPixelH);
    canvas.setCoordinateSpaceWidth(canvasCoordW);
    canvas.setCoordinateSpaceHeight(canvasCoordH);
    cPanel.setWidgetPosition(canvas, cx, cy);

    btnStatus.setWidth("100%");

    // time line below chart
    cPanel.setWidgetPosition(timeLinePanel, cx, cy + canvasPixelH);
    timeLinePanel.setPixelSize(canvasPixelW, TimeLineHeight);

    // Scroller
    controlsPanelBot.setWidgetPosition(scroller, 0, 0);
    scroller.layout();

    // Date and Time boxes
    int insetL = 5;
    int hDate = 12;

    txtDate.setPixelSize(InsetL - 2 * insetL, hDate);
    // The date box is aligned with the top of the time-line band and the time box with its bottom,
    // for example 26 - 12 = 14 px lower.
    cPanel.setWidgetPosition(txtDate, insetL, cy + canvasPixelH);

    txtTime.setPixelSize(InsetL - 2 * insetL, hDate);
    cPanel.setWidgetPosition(txtTime, insetL, cy + canvasPixelH + TimeLineHeight - hDate);

    // button to copy date/time, left of the scroller
    btnCopyDateTime.setPixelSize(txtDate.getOffsetWidth(), scroller.getOffsetHeight());
    cPanel.setWidgetPosition(btnCopyDateTime, insetL, h - controlsPanelBot.getOffsetHeight());

    // Scaling must follow the new canvas width, and the scroller's major step then uses the
    // resulting view width in milliseconds.
    updateScaling();

    updateScroller();

    layoutChannelHeaders();

    // debug
    btnShowTrends.setPixelSize(InsetL - 2 * insetL, controlsPanelTop.getOffsetHeight() - 2 * insetL);
    cPanel.setWidgetPosition(btnShowTrends, insetL, insetL);

    paintContent();
  }
  
  private void layoutChannelHeaders() {
    int insetL = 5;
    int nChannels = channelHeaders.getWidgetCount();
    // Header heights are computed in canvas coordinates and converted to pixels by rounding each
    // boundary, so the headers add up exactly to the canvas height without gaps from rounding each
    // height separately; with no headers there is nothing to divide.
    int channelH = nChannels > 0 ? canvasCoordH / nChannels : 0;
    int cy = 0;
    int h = InsetL - 2 * insetL;
    int H = canvasPixelH;
    // The header panel is placed at the canvas' top, measured as a difference of absolute offsets
    // within cPanel.
    cPanel.setWidgetPosition(channelHeaders, insetL, canvas.getAbsoluteTop() - cPanel.getAbsoluteTop());
    channelHeaders.setPixelSize(h, H);
    for( int i = 0; i < channelHeaders.getWidgetCount(); ++i ) {
      Widget header = channelHeaders.getWidget(i);
      int currY = (int) Math.round(cy / trafo.getCanvasScale());
      int nextY = (int) Math.round((cy + channelH) / trafo.getCanvasScale());
      int headerH = nextY - currY;
      header.setPixelSize(h, headerH);
      channelHeaders.setWidgetPosition(header, 0, currY);
      cy += channelH;
    }
  }

  @Override
  public DelayedPainterContext getDelayedContext() {
    return ctxt;
  }

  /**
   * Chunk indices are read but not used in the shown code; the data range fields set here gate
   * painting in paintContent.
   */
  @Override
  protected void setContent(JSONObject renContent, byte[] content) {
    int firstChunkIndex = (int)renContent.get("firstChunkIndex").isNumber().doubleValue();
    int lastChunkIndex = (int)renContent.get("lastChunkIndex").isNumber().doubleValue();
    dataFirstSampleMillis = (long)renContent.get("dataFirstSampleMillis").isNumber().doubleValue();
    dataLastSampleMillis = (long)renContent.get("dataLastSampleMillis").isNumber().doubleValue();

    JSONArray channelInfos = renContent.get("channels").isArray();
    int nChannels = channelInfos.size();
    // The channel store is resized for the new channel count before any channel is filled.
    chans.init(nChannels);
    int off = 0;
    for( int channelIndex = 0; channelIndex < nChannels; channelIndex++ ) {
      JSONObject channelInfo = channelInfos.get(channelIndex).isObject();
      String name = channelInfo.get("name").isString().stringValue();
      double sampleRate = channelInfo.get("sampleRate").isNumber().doubleValue();
      double sampleScale = channelInfo.get("sampleScale").isNumber().doubleValue();
      double sampleOffset = channelInfo.get("sampleOffset").isNumber().doubleValue();
      int sampleCount = (int)channelInfo.get("sampleCount").isNumber().doubleValue();
      chans.setContent(channelIndex, name, sampleRate, sampleScale, sampleOffset, sampleCount, content, off);
      // Channel samples lie back to back in the binary buffer at two bytes each, for example
      // counts 500 and 250 give offsets 0 and 1000, and 1500 for a third channel.
      off += sampleCount * 2;
    }

    paintContent();
  }
  
  @Override
  public void updateProperties(JSONObject info, String url) {
    // Without "renInf" the update is logged and ignored, leaving all previous state and the last
    // image in place.
    if( !info.containsKey("renInf") ) {
      log("NO RENINF!!!!!!!!!!!!!");
      return;
    }
    renInf = info.get("renInf").isObject();
    if( renInf.containsKey("error") ) {
      String error = renInf.get("error").isString().stringValue();
      // An error in the rendering info marks the signal status but does not stop the rest of the
      // update.
      signalStatus.setError(error);
      updateStatus();
    }

    dataAcqTimeMillis = (long)renInf.get("dataAcqTimeMillis").isNumber().doubleValue();
    dataLengthMillis = (long)renInf.get("dataLengthMillis").isNumber().doubleValue();

    String selectedMontage = renInf.get("montage").isString().stringValue();
    // The header column is rebuilt only when setSelected reports true; each header gets its
    // channel index for highlighting and is then laid out.
    if( montages.setSelected(selectedMontage) ) {
      channelHeaders.clear();
      Montages.Montage montage = montages.getSelected();
      String[] channelNames = montage.getChannelNames();
      for( int i = 0; i < channelNames.length; i++ ) {
        NeuroChannelHeader header = new NeuroChannelHeader(channelNames[i]);
        header.addMouseMoveHandler(new HighlightHandler(i));
        channelHeaders.add(header);
      }
      layoutChannelHeaders();
    }
    viewFirstSampleMillis = (long)renInf.get("viewFirstSampleMillis").isNumber().doubleValue();
    viewLastSampleMillis = (long)renInf.get("viewLastSampleMillis").isNumber().doubleValue();
    
    // The server's current settings are written back into the filter, notch, PureEEG and follow
    // controls so they show the active state.
    filtersLo.setSelected(renInf.get("filterLo").isNumber().doubleValue());
    filtersHi.setSelected(renInf.get("filterHi").isNumber().doubleValue());
    toggleFilterNotch.setDown(renInf.get("filterNotch").isBoolean().booleanValue());
    pureEEGs.set(renInf.get("removeArtifacts").isBoolean().booleanValue(), renInf.get("removeEyeArtifacts").isBoolean().booleanValue());

    followHandler.updateWidget(renInf.get("follow").isBoolean().booleanValue());
    
    // trafo is re-read, and if calibration changed since the last read, the page reloads and the
    // rest of the update is skipped, since the whole layout depends on calibration.
    boolean calibrated = trafo.isMonitorCalibrated();
    trafo.init(false);
    if( calibrated != trafo.isMonitorCalibrated() ) {
      // calibration has changed
      Window.Location.reload();
      return;
    }
    updateLabels(); // maybe unit has changed (calib, uncalib)
    // Scaling goes before the scroller and date/time handler because both use the view width in
    // milliseconds, which depends on the X scale.
    updateScaling();

    updateScroller();

    updateDateTimeHandler();

    JSONObject markers = renInf.get("markers").isObject();
    JSONArray selectedMarkerTypes = renInf.get("selection").isArray();
    JSONObject deletedMarkers = renInf.get("deleted").isObject();
    // Markers get the acquisition time and the view window along with the marker data, selection
    // and deletions from this update.
    this.markers.init(dataAcqTimeMillis, viewFirstSampleMillis, viewLastSampleMillis, markers, selectedMarkerTypes, deletedMarkers);
    
    // The marker JSON is passed on so setProcessing can read its "meta" progress, error and state
    // flags.
    setProcessing(markers, renInf.get("processing").isString().stringValue());

    // handle drugs
    drugsGiven = updateDrugs(renInf, "drugsGiven", drugsGiven, btnDrugsGiven, "Drugs given");
    drugsSuggested = updateDrugs(renInf, "drugsSuggested", drugsSuggested, btnDrugsSuggested, "Drugs suggested");
    
    // A display ticket higher than the last one seen opens the editor by a simulated click, for
    // example ticket 3 after 2 opens it once and a repeated 3 does not.
    if( drugsGiven != null && drugsGiven.getDisplayTicket() > drugsGivenDisplayTicket ) {
      drugsGivenDisplayTicket = drugsGiven.getDisplayTicket();
      btnDrugsGiven.click();
    }
    if( drugsSuggested != null && drugsSuggested.getDisplayTicket() > drugsSuggestedDisplayTicket ) {
      drugsSuggestedDisplayTicket = drugsSuggested.getDisplayTicket();
      btnDrugsSuggested.click();
    }
      
    // Painting comes last so it uses the new view window, scales and markers.
    paintContent();
  }

  private Drugs updateDrugs(JSONObject renInf, String key, Drugs drugs, NeuroButton btn, String title) {
    // The existing Drugs object is reused and refilled when the key is present; when it is absent
    // the previous object, possibly null, is kept.
    JSONObject jsonDrugs = renInf.containsKey(key) ? renInf.get(key).isObject() : null;
    if( jsonDrugs != null ) {
      if( drugs == null )
        drugs = new Drugs(title);
      drugs.fromJson(jsonDrugs);
    }
    boolean enabled = false;
    String txt = "n/a";
    // The button is disabled with "n/a" until drug data has been received at least once, then
    // reads "Edit" or "Show" from the data's editable flag.
    if( drugs != null ) {
      enabled = true;
      txt = drugs.isEditable() ? "Edit" : "Show";
    }
    btn.setEnabled(enabled);
    btn.setText(txt);
    return drugs;
  }

  private void updateScaling() {
    // setPixelSize can run before the first updateProperties, when no rendering info is available
    // yet.
    if( renInf == null )
      return;
    double viewWidthMm = renInf.get("viewWidth").isNumber().doubleValue();
    double viewScaleMsPerMm = renInf.get("viewScaleX").isNumber().doubleValue(); // time: milli sec / mm
    double viewScaleYEegUvPerMm = renInf.get("viewScaleYEeg").isNumber().doubleValue(); // ampl: micro volt / mm
    double viewScaleYEkgUvPerMm = renInf.get("viewScaleYEkg").isNumber().doubleValue(); // ampl: micro volt / mm

    viewWidthMM = trafo.pix2mmX(canvasCoordW);
    scalesXHandler.setViewWidth(viewWidthMM);
    double slaveScale = 1;
    scalesX.clear();
    scalesYEeg.clear();
    scalesYEkg.clear();
    // A master lists its full set of choices; a slave lists only the one value converted to its
    // own width.
    if( isMaster ) {
      scalesX.addItems();
      scalesYEeg.addItems();
      scalesYEkg.addItems();
    } else {
      // A slave rescales so the same time span fits its narrower or wider canvas, for example
      // server width 200 mm over local 100 mm gives slaveScale 2, turning 5 ms/mm into 10 ms/mm.
      slaveScale = viewWidthMm / viewWidthMM;
      viewScaleMsPerMm = truncate(viewScaleMsPerMm * slaveScale);
      viewScaleYEegUvPerMm = truncate(viewScaleYEegUvPerMm * slaveScale);
      viewScaleYEkgUvPerMm = truncate(viewScaleYEkgUvPerMm * slaveScale);
      scalesX.addItem(viewScaleMsPerMm);
      scalesYEeg.addItem(viewScaleYEegUvPerMm);
      scalesYEkg.addItem(viewScaleYEkgUvPerMm);
    }
    // The chosen values are both selected in the combos and pushed into trafo, which the paint and
    // mouse code read.
    scalesX.setSelected(viewScaleMsPerMm);
    trafo.setViewScaleX(viewScaleMsPerMm);
    scalesYEeg.setSelected(viewScaleYEegUvPerMm);
    scalesYEkg.setSelected(viewScaleYEkgUvPerMm);
    trafo.setViewScaleYEeg(viewScaleYEegUvPerMm);
    trafo.setViewScaleYEkg(viewScaleYEkgUvPerMm);
  }

  private void updateScroller() {
    // panning buttons step sizes
    long scrollStepMinor = timeLinePanel.getGridStepMinor();
    // One major pan step moves by a whole view width, while a minor step moves by one grid line.
    long scrollStepMajor = getViewWidthMillis();
    scroller.init(dataLengthMillis, getViewWidthMillis(), viewFirstSampleMillis, scrollStepMinor, scrollStepMajor);
  }

  private void updateDateTimeHandler() {
    txtDateTimeHandler.init(dataAcqTimeMillis, dataLengthMillis, getViewWidthMillis());
    txtDateTimeHandler.update(viewFirstSampleMillis);
  }

  private long getViewWidthMillis() {
    // Adding 0.5 before the cast rounds a non-negative millisecond value to the nearest integer.
    return (long)(trafo.mm2ms(viewWidthMM) + 0.5);
  }

  /**
   * Updates the processing status from the markers' meta info and the processing state.
   *
   * @param markers markers with optional "meta" info, may be null
   * @param procInfo "Starting", "Running" or "Finished"
   */
  protected void setProcessing(JSONObject markers, String procInfo) {
    double progressPercent = 0;
    String error = null;
    if( markers != null && markers.containsKey("meta") ) {
      JSONObject meta = markers.get("meta").isObject();
      long progressMillis = (long)meta.get("progress").isNumber().doubleValue();
      // Progress is the processed time over the data length, for example 30000 of 120000 ms gives
      // 25.0 %.
      progressPercent = 100 * ((double)progressMillis / dataLengthMillis);
      if( meta.containsKey("error") )
        error = meta.get("error").isString().stringValue();
      markersCreatedFromSR = meta.get("createdFromSR").isBoolean().booleanValue();
      markersModified = meta.get("modified").isBoolean().booleanValue();
    }
    // SR-created markers take priority over the state text, so such results are never shown as
    // running or finished.
    if( markersCreatedFromSR )
      processingStatus.setStatus(ProcessingStatus.Status.CreatedFromSR);
    else if( procInfo.equals("Starting") )
      processingStatus.setStatus(ProcessingStatus.Status.Starting);
    else if( procInfo.equals("Running") ) {
      processingStatus.setProgressPercent(progressPercent);
      // The trends are made visible once, on the switch into Running; later progress updates only
      // change the percentage.
      if( processingStatus.getStatus() != ProcessingStatus.Status.Running ) {
        processingStatus.setStatus(ProcessingStatus.Status.Running);
        showTrends();
      }
    }
    else if( procInfo.equals("Finished") ) {
      // A Finished state with an error records the error instead of switching to Finished, so the
      // button turns red and no trends are opened.
      if( error == null ) {
        if( processingStatus.getStatus() != ProcessingStatus.Status.Finished ) {
          processingStatus.setStatus(ProcessingStatus.Status.Finished);
          showTrends();
        }
      }
      else
        processingStatus.setError(error);
    }
    updateStatus();
  }
  
  private void showTrends() {
    // Asks the trend display to become visible by sending "true" to its ui path.
    IEvent e = EventManager.getInstance().createEvent("setVisible");
    e.setDestination(uiPathTrend);
    e.setDiscardInfo(EventDiscardInfo.Single);
    e.setPayload(new JSONString("true"));
    e.sendAsync();
  }

  @Override
  public void checkRemove() {
  }
  
  protected void paintContent() {
    // Drawing only happens when the requested view starts and ends inside the loaded data;
    // otherwise the canvas keeps its last image, for example data 10000 to 70000 with view 65000
    // to 75000 is skipped.
    if( viewFirstSampleMillis >= dataFirstSampleMillis && viewFirstSampleMillis < dataLastSampleMillis && 
        viewLastSampleMillis <= dataLastSampleMillis && viewLastSampleMillis > dataFirstSampleMillis ) 
      paintContentSynced();
  }
  
  protected void paintContentSynced() {
    int w = canvasCoordW;
    int h = canvasCoordH;
    // Both widths are 1 here, so the highlight comes only from the extra shifted strokes below.
    double lineWidthNormal = 1;
    double lineWidthHighlight = 1;

    // clear scene
    gc.setFillStyle("#ffffff");
    gc.fillRect(0, 0, w, h);

    // channels
    int nChannels = chans.getChannelCount();
    int viewRangePixels = w;
    long viewOffMillis = viewFirstSampleMillis - dataFirstSampleMillis;
    // The time span of the full canvas width is clamped first to the end of loaded data, then to
    // the requested view end, for example 30000 ms from view start 50000 with data ending at 60000
    // becomes 10000 ms.
    long viewRangeMillis = (long)(trafo.pix2ms(viewRangePixels) + 0.5);
    // clamp the view range to the available data and to the requested view
    if( viewFirstSampleMillis + viewRangeMillis > dataLastSampleMillis ) {
      viewRangeMillis = dataLastSampleMillis - viewFirstSampleMillis;
      viewRangePixels = (int)(trafo.ms2pix(viewRangeMillis) + 0.5);
    }
    if( viewFirstSampleMillis + viewRangeMillis > viewLastSampleMillis ) {
      viewRangeMillis = viewLastSampleMillis - viewFirstSampleMillis;
      viewRangePixels = (int)(trafo.ms2pix(viewRangeMillis) + 0.5);
    }

    // Each channel gets an equal band of the canvas height, and its trace is centred in its band;
    // with zero channels there is nothing to divide.
    int channelH = nChannels > 0 ? h / nChannels : 0;
    // Each channel's zero line starts at the middle of its band, for example h 900 with 3 channels
    // gives 300 px bands and centres 150, 450 and 750.
    int cy = channelH / 2;

    // background grid
    timeLinePanel.paintMinor(gc, 0, 0, w, h, trafo, dataAcqTimeMillis, viewFirstSampleMillis, viewLastSampleMillis, "#e0e0e0", timeLinePanel.getGridStepMinor());
    timeLinePanel.paintMajor(gc, 0, 0, w, h, trafo, dataAcqTimeMillis, viewFirstSampleMillis, viewLastSampleMillis, "#a0a0a0", timeLinePanel.getGridStepMinor(), false);
    
    // markers
    markers.paint(gc, w, h);

    // plot
    gc.setStrokeStyle("#000000");
    gc.setLineWidth(lineWidthNormal);
    for( int ci = 0; ci < nChannels; ++ci ) {
      if( highLight == ci )
        gc.setLineWidth(lineWidthHighlight);
      gc.beginPath();
      
      Channel chan = chans.getChannel(ci);

      // The first sample is looked up from the offset into the loaded data, and the sample count
      // from the clamped view range.
      int firstSample = chan.getViewFirstSample(viewOffMillis);
      int nSamples = chan.getViewSampleCount(viewRangeMillis, firstSample);

      double pixPerMS = trafo.pixPerMs();
      double pixPerSample = trafo.pixPerSample(chan.getSampleRate());
      double viewOffPix = viewOffMillis * pixPerMS;
      double firstSamplePix = firstSample * pixPerSample;
      // xoff shifts the first drawn sample to its true time relative to the view start, since a
      // sample rarely falls exactly on the view's first millisecond.
      double xoff = firstSamplePix - viewOffPix;

      // EEG and other channels share the EEG scale, the rest use the ECG scale.
      double displayScale = (chan.isEeg() || chan.isOther()) ? trafo.getScaleYEeg() : trafo.getScaleYEkg();
      if( chan.isEeg() )
        displayScale = -displayScale; // EEG polarity is inverted
      double sampleScale = chan.getSampleScale();
      double sampleOffset = chan.getSampleOffset();
      double scaleY = sampleScale * displayScale;
      double shiftY = sampleOffset * displayScale;

      short[] vals = chan.getSamples();
      for( int si = 0; si < nSamples; ++si ) {
        int val = vals[firstSample + si];
        // y = cy - (val * sampleScale + sampleOffset) * displayScale; for EEG the negated scale
        // cancels the flip, so positive values are drawn downward.
        double y = cy - (val * scaleY + shiftY); // minus means flipping
        double x = si * pixPerSample;
        x += xoff;
        // The 0.5 offset puts points on pixel centres so one-unit lines render crisp rather than
        // spread over two pixels.
        if( si == 0 )
          gc.moveTo(x + 0.5, y + 0.5);
        else
          gc.lineTo(x + 0.5, y + 0.5);
      }
      gc.stroke();
      cy += channelH;

      // thicken the highlighted trace by stroking it again shifted left and right
      if( highLight == ci ) {
        // The same path is stroked again shifted by half a pixel each way, and the two opposite
        // translations restore the context to its prior transform.
        double shift = 0.5*trafo.getCanvasScale();
        gc.translate(shift, 0);
        gc.stroke();
        gc.translate(-shift, 0);
        gc.translate(-shift, 0);
        gc.stroke();
        gc.translate(shift, 0);
      }

      if( highLight == ci )
        gc.setLineWidth(lineWidthNormal);
    }
    
    // time line
    timeLinePanel.paint(trafo, dataAcqTimeMillis, viewFirstSampleMillis, viewLastSampleMillis, "#a0a0a0");
  }
  
  //***********************************************************************************************
  // Helper methods
  //***********************************************************************************************

  protected long getMouseMillis(int relativeX) {
    // The offset in CSS pixels is scaled to canvas coordinates before conversion, and the rounded
    // result is an absolute time in the data's timeline.
    int x = (int) Math.round(relativeX * trafo.getCanvasScale());
    return (long)(trafo.pix2ms(x) + viewFirstSampleMillis + 0.5);
  }

  /**
   * Same conversion as getMouseMillis but for a distance, without adding the view start and
   * without rounding the milliseconds.
   */
  protected double getMouseDeltaMillis(int deltaX) {
    int dx = (int) Math.round(deltaX * trafo.getCanvasScale());
    return trafo.pix2ms(dx);
  }

  public void scrollByMouseDelta(long dragStartViewFirstSampleMillis, int dx) {
    // The sign is flipped because dragging right should reveal earlier data; the position is
    // always taken from the drag start, so repeated calls do not accumulate error.
    long viewFirstSampleMillis = Math.round(dragStartViewFirstSampleMillis + getMouseDeltaMillis(-dx));
    scroller.moveTo(viewFirstSampleMillis);
  }
  
  private static final double truncate(double val) {
    // The value's decimal text is cut to its first five characters and parsed back, for example
    // 12.3456 gives 12.34 and 150.0 stays 150.0.
    byte[] tmp = ("" + val).getBytes(); // keep at most the first 5 characters of the decimal representation
    String s = new String(tmp, 0, Math.min(5, tmp.length));
    return Double.parseDouble(s);
  }

  protected void log(Object o) {
    // Uses SEVERE level like the other console output here, prefixed with the class name.
    ConsoleLog.log(Level.SEVERE, "NeuroDisplay: " + o);
  }
  
  //***********************************************************************************************
  // Inner classes
  //***********************************************************************************************
  
  protected class HighlightHandler implements MouseMoveHandler {
    
    /**
     * Index of the channel whose header this handler is attached to, matching the header's
     * position in the montage.
     */
    protected int idx;
    
    public HighlightHandler(int idx) {
      this.idx = idx;
    }
    
    @Override
    public void onMouseMove(MouseMoveEvent event) {
      // Stopping propagation keeps the display-level handler from clearing the highlight that this
      // move sets.
      event.stopPropagation();
      if( idx == highLight ) // highlight has not changed
        return;
      highLight = idx;
      paintContent();
    }
  }
  
  protected class DisplayMouseMoveHandler implements MouseMoveHandler {
    
    @Override
    public void onMouseMove(MouseMoveEvent event) {
      // Repaints only when a highlight was set, so plain mouse movement over the display does not
      // redraw each time.
      if( highLight == -1 ) // no highlight
        return;
      highLight = -1;
      paintContent();
    }
  }
  
  /**
   * Common wheel handling for both canvas modes: plain wheel pans and ctrl plus wheel zooms the X
   * scale around a fixed point; the swipe and pinch callbacks are empty here for subclasses to
   * fill.
   */
  protected abstract class CanvasMouseHandler extends NeuroMouseHandlerExt {

    //***********************************************************************************************
    // Variables
    //***********************************************************************************************

    private NeuroKeyHandler keyHandler;

    // CTRL + mouse wheel
    private boolean isCtrl; // to not increase scale during long ctrl+wheel
    /**
     * The wheel anchor is caught once per ctrl press, so repeated zoom steps keep the same point
     * under the cursor.
     */
    private boolean isFirstWheelEvent = true;
    /**
     * Time under the cursor at the first ctrl-wheel event, together with its distance in mm from
     * the view's left edge; scalesX gets both as the fixed point.
     */
    private long wheelSampleMillis;
    private double wheelOffsetMm;
    
    //***********************************************************************************************
    // Construction
    //***********************************************************************************************

    public CanvasMouseHandler(Canvas canvas) {
      super(canvas);
      keyHandler = new NeuroKeyHandler() {

        @Override
        public void onKeyDown(int keyCode) {
          // Only the first keydown of a press resets the anchor; key repeat while held keeps
          // isCtrl true and leaves the anchor alone.
          if( !isCtrl ) { // first keydown
            isCtrl = true;
            isFirstWheelEvent = true;
          }
        }

        @Override
        public void onKeyUp(int keyCode) {
          isCtrl = false;
        }
      };
    }
    
    //***********************************************************************************************
    // Callbacks & Handlers
    //***********************************************************************************************

    @Override
    public boolean onMove() {
      return true;
    }

    @Override
    public boolean onWheel() {
      // Plain wheel panning turns follow off, then steps by the wheel direction, doubled with
      // shift, for example deltaY -3 with shift gives step -2.
      if( !isControlDown() ) { // scroller
        followHandler.disableFollow();
        int step = (int) Math.signum(getWheelDeltaY()) * (isShiftDown() ? 2 : 1);
        scroller.doStep(step);
      } else {
        if( isFirstWheelEvent ) {
          isFirstWheelEvent = false;
          wheelSampleMillis = getMouseMillis(getRelativeCenterX());
          wheelOffsetMm = trafo.ms2mm(wheelSampleMillis - viewFirstSampleMillis);
        }
        double[] info = new double[] { wheelSampleMillis, wheelOffsetMm };
        // Wheel down moves to the next scale index and wheel up to the previous, always around the
        // same anchor.
        scalesX.moveSelectedIndex(getWheelDeltaY() > 0 ? 1 : -1, info);
      }
      return true;
    }
    @Override 
    public void onSwipeStartX() {
    }
    @Override 
    public void onSwipeStopX() {
    }
    @Override 
    public void onSwipeX(int deltaX, int absX) {
    }
    @Override 
    public void onSwipeStartY() {        
    }
    @Override 
    public void onSwipeStopY() {        
    }
    @Override
    public void onSwipeY(int deltaY, int absY) {
    }
    @Override 
    public void onPinchStartX() {
    }
    @Override 
    public void onPinchStopX() {
    }
    @Override 
    public void onPinchX(int deltaX, int absX) {
    }
    @Override 
    public void onPinchStartY() {
    }
    @Override 
    public void onPinchStopY() {
    }
    @Override 
    public void onPinchY(int deltaY, int absY) {
    }
  }

  /**
   * Default left-drag mode: a horizontal swipe pans the view, a horizontal pinch changes the time
   * scale around the drag start point, and a vertical pinch changes the EEG amplitude scale.
   */
  protected class CanvasMouseHandlerNavigation extends CanvasMouseHandler {
    
    //***********************************************************************************************
    // Variables
    //***********************************************************************************************

    // left-drag
    private long dragStartViewFirstSampleMillis;
    private long dragStartSampleMillis;
    private double dragStartOffsetMm;

    // pinch resize
    private int pinchDeltaAccu; // accumulates delta until a step has been reached
    /**
     * Accumulated pinch movement turns into one scale step per 20 px; the remainder carries over
     * to the next event.
     */
    private int pinchDeltaStep = 20; // amount of pixels to trigger one grid step 

    //***********************************************************************************************
    // Construction
    //***********************************************************************************************

    public CanvasMouseHandlerNavigation(Canvas canvas) {
      super(canvas);
    }
    
    //***********************************************************************************************
    // Callbacks & Handlers
    //***********************************************************************************************

    @Override
    public boolean onDragStart(boolean isMouse) {
      // The view start, the time under the pointer and its mm offset from the left edge are saved
      // so swipes and pinches work relative to the gesture's start.
      dragStartViewFirstSampleMillis = viewFirstSampleMillis;
      dragStartSampleMillis = getMouseMillis(getRelativeCenterX());
      dragStartOffsetMm = trafo.ms2mm(dragStartSampleMillis - dragStartViewFirstSampleMillis);
      return super.onDragStart(isMouse);
    }

    @Override 
    public void onSwipeStartX() {
      // Scroller updates and follow are both off during a swipe so incoming server positions do
      // not fight the drag; onSwipeStopX re-enables both in reverse order.
      scroller.setUpdateEnabled(false);
      followHandler.disableFollow();
    }
    
    @Override 
    public void onSwipeStopX() {
      followHandler.reEnableFollow();
      scroller.setUpdateEnabled(true);
    }

    @Override 
    public void onSwipeX(int deltaX, int absX) {
      // absX is the total movement since drag start, so the view is placed from the saved start
      // rather than nudged step by step.
      scrollByMouseDelta(dragStartViewFirstSampleMillis, absX);
    }

    @Override 
    public void onPinchStartX() {
      followHandler.disableFollow();
      pinchDeltaAccu = 0;
    }

    @Override 
    public void onPinchX(int deltaX, int absX) {
      pinchDeltaAccu += deltaX;
      int nSteps = pinchDeltaAccu / pinchDeltaStep;
      if( nSteps == 0 )
        return;
      // Java integer division truncates toward zero, for example deltas 15 then 12 give 27, one
      // step and 7 carried; -25 gives -1 step and -5 carried.
      pinchDeltaAccu %= pinchDeltaStep;
      double[] info = new double[] { dragStartSampleMillis, dragStartOffsetMm };
      // Spreading the fingers (positive delta) lowers the scale index, and the drag-start anchor
      // keeps the same time under the fingers.
      scalesX.moveSelectedIndex(-nSteps, info);
    }

    @Override 
    public void onPinchStartY() {
      // The accumulator is shared with the X pinch and reset at each pinch start so leftovers do
      // not leak between gestures.
      pinchDeltaAccu = 0;
    }

    @Override 
    public void onPinchY(int deltaY, int absY) {
      pinchDeltaAccu += deltaY;
      int nSteps = pinchDeltaAccu / pinchDeltaStep;
      if( nSteps == 0 )
        return;
      pinchDeltaAccu %= pinchDeltaStep;
      // Only the EEG amplitude scale changes, with no anchor info.
      scalesYEeg.moveSelectedIndex(-nSteps, null);
    }
  }
  
  /**
   * Alternative left-drag mode that creates a marker by dragging on free space, or resizes an
   * existing one by dragging either of its edges.
   */
  protected class CanvasMouseHandlerMarkerEdit extends CanvasMouseHandler {
    
    //***********************************************************************************************
    // Variables
    //***********************************************************************************************

    private boolean isDragging;
    private long dragStartMillis;
    private long dragOffsetMillis;
    /**
     * Chooses which marker edge follows the pointer; the other edge stays fixed in
     * dragStartMillis.
     */
    private int dragResizeArea; // 0: no resize area, -1: left edge of marker, +1: right edge of marker
    private JSONObject tmpMarker; // marker created/edited with mouse event

    //***********************************************************************************************
    // Construction
    //***********************************************************************************************

    public CanvasMouseHandlerMarkerEdit(Canvas canvas) {
      super(canvas);
    }
    
    //***********************************************************************************************
    // Callbacks & Handlers
    //***********************************************************************************************

    @Override
    public boolean onDragStart(boolean isMouse) {
      // Only a drag with exactly one button, the left one, edits markers; any other drag leaves
      // isDragging false and is ignored by onDrag and onDragStop.
      isDragging = getButtonDownCount() == 1 && isLmbDown();
      if( !isDragging )
        return true;
      
      // left-drag to create new marker or edit existing marker
      
      dragStartMillis = getMouseMillis(getRelativeX(0));
      dragOffsetMillis = 0;

      tmpMarker = markers.getMarker(dragStartMillis); // NULL is allowed
      dragResizeArea = 0;
      
      if( tmpMarker != null ) { // marker has been hit
        dragResizeArea = markers.getMarkerResizeArea(tmpMarker, dragStartMillis);
        // A hit inside a marker but away from its edges is treated like free space: tmpMarker is
        // dropped and onDrag creates a new marker from the click time.
        if( dragResizeArea == 0 ) // not on a resize area
          tmpMarker = null;
        else if( dragResizeArea == -1 ) { // left edge
          // The offset keeps the grabbed edge from jumping to the pointer, for example a marker
          // 5000 to 8000 grabbed at 7950 on its right edge gives offset 50 and fixed start 5000.
          dragOffsetMillis = markers.getFirstSampleMillis(tmpMarker) - dragStartMillis;
          dragStartMillis = markers.getLastSampleMillis(tmpMarker); // right side must be fixed during mouse dragging
        }
        else if( dragResizeArea == +1 ) { // right edge
          dragOffsetMillis = markers.getLastSampleMillis(tmpMarker) - dragStartMillis;
          dragStartMillis = markers.getFirstSampleMillis(tmpMarker); // left side must be fixed during mouse dragging         
        }
      }
      markers.setTmpMarker(tmpMarker); // markers.paint() will show the tmp-marker for feedback
      
      return true;
    }
    
    @Override
    public void onDragStop(boolean isMouse) {
      if( !isDragging )
        return;
      
      // add or replace marker: tmpMarker
      if( tmpMarker == null )
        return; // nothing to do ...
      
      // A new marker is added and a resized one replaces its original; in both cases the preview
      // marker is then cleared.
      if( dragResizeArea == 0 )
        markers.addMarker(tmpMarker); // add new marker
      else
        markers.modifyMarker(tmpMarker); // apply the resized marker
      markers.setTmpMarker(null);
    }

    @Override
    public void onDrag(boolean isMouse) {
      if( !isDragging )
        return;
      
      // left-drag to modify the hit marker (or create a new one)
      
      if( tmpMarker == null ) {
        // The marker is created only once the pointer actually moves, so a click without movement
        // adds nothing.
        tmpMarker = markers.createMarker();
        markers.setTmpMarker(tmpMarker); // in-progress modified marker will be displayed for feedback
      }
      
      // update size of tmp-marker during drag event
      long dragMillis = getMouseMillis(getRelativeX(0));
      dragMillis += dragOffsetMillis;
      // Sets the marker span between the fixed edge and the pointer time plus grab offset, for
      // example pointer 9000 with offset 50 gives 5000 to 9050, then repaints the preview.
      markers.setSamplesMillis(tmpMarker, dragStartMillis, dragMillis);
      paintContent();
    }
  }
}
