package com.dalvelia.ui;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.dicom.imgset.RenderableInsts;
import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.icons.IIconsCache;
import com.dalvelia.icons.IconsAccess;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererDescr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.ImageSetProcessors;
import com.dalvelia.renderer.LocalManipulation;
import com.dalvelia.renderer.RendererFactory;
import com.dalvelia.renderer.Warning;
import com.dalvelia.renderer.interaction.InteractionHandlerFactory;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;
import com.dalvelia.renderer.util.ProxyResolver;
import com.dalvelia.thirdparty.json.JSONUtil;
import com.dalvelia.ui.ex.Extension;
import com.dalvelia.ui.factory.GuiFactory;
import com.dalvelia.ui.hpparser.HPParser;
import com.dalvelia.ui.internal.Buttons;
import com.dalvelia.ui.keys.KeyShortcutsFactory;
import com.dalvelia.ui.layout.LayoutModifyer;
import com.dalvelia.ui.layout.RuntimeLayout;
import com.dalvelia.ui.navi.NavigationHandler;
import com.dalvelia.ui.pg.DsAppender;
import com.dalvelia.ui.pg.DsCreator;
import com.dalvelia.ui.pg.PgAppender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the needed renderers and widgets according to the hanging
 * protocol and connects everything to each other.
 */
public class Runtime {
  protected GuiFactory guiFactory;
  /** Usually "0", to support multiple instances inside one GUI */
  protected String chan;
  /** Checks whether transfer functions are available */
  protected TFAvailableChecker tfChecker;

  protected Map<String, Extension> extensions;
  /** The montage and filter lists of the channel's EEG (ui.signal), the tiles' entry "neuro" */
  protected Map<String, JSONObject> neuroUi = new HashMap<String, JSONObject>();
  /** Plugins enabled via UI call, shown even if they are hidden by default */
  protected Set<String> enabledPlugins;
  /** Level of detail that should be rendered for this app. Read
    * from config, or "never" */
  protected String defaultQuality;


  /**
   * Creates the parsing runtime engine on channel "0".
   */
  public Runtime() {
    this("0");
  }
  /**
   * Creates the parsing runtime engine.
   * @param channel channel on which the widgets should send their
   * renderer their messages
   */
  public Runtime(String channel) {
    guiFactory = new GuiFactory();
    enabledPlugins = new HashSet<String>();
    defaultQuality = "never";
    chan = channel;
  }
  
  /**
   * Reads configuration of default quality.
   */
  public void init() {
    try {
      // If the key is missing, the quality stays at "never".
      defaultQuality = getCfg().getString("application.diagnosticquality");
    } catch (Throwable th) {
      System.out.println("Rendering quality not configured at key application.diagnosticquality. Using Never as default.");
    }
  }

  
  private IConfig config_;
  /**
   * Get the configuration store for this application.
   * @return configuration store
   */
  protected IConfig getCfg() {
    if (config_ == null) {
      config_ = ConfigAccess.getConfig();
    }
    
    return config_;
  }
  
  /**
   * Registers an extension, unless one with the same id already exists.
   * @param extParams parameters which will be used by the extension
   */
  public void addExtension(Map<String, Object> extParams) {
    if (extensions == null) {
      extensions = new HashMap<String, Extension>();
    }
    // The first extension registered under an id is kept, and later ones with the same id are
    // ignored.
    String extId = (String) extParams.get("ext.id");
    Extension extension = extensions.get(extId);
    if (extension == null) {
      extensions.put(extId, extension = new Extension(extParams));
    }
  }
  

  /** Plugins excluded by the hanging protocol. */
  protected Set<String> uiExcl = null;
  /** Plugins included by the hanging protocol. */
  protected Set<String> uiIncl = null;
  /** Running update index of the created tiles */
  protected int updateIndex = 0;
  /** True, if warning that no diagnostic monitor is available should be displayed */
  protected static Boolean showNoDiagWarning;


  /**
   * Creates a new presentation group. This includes the static user interface
   * like menu bars and extension panels. All display sets in the presentation
   * group are created via @see Runtime#createDisplaySet.
   * @param cont imageset container of study that should be displayed in the new presentation group
   * @param guiHead path from face to which the result should be concatenated
   * @param currentPG index (0-based) of presentation group in hanging protocol
   * @return newly created presentation group as widget
   */
  public IWidget createPresenationGroup(ImageSetContainer cont, String guiHead, int currentPG) {
    // Enable local manipulations
    LocalManipulation.useLocalMani();
  
    // Construct the guard for the TF availability.
    if (tfChecker == null) {
      // Double-checked creation makes sure that only one checker is built even when several groups
      // are created at once.
      synchronized (this) {
        if (tfChecker == null) {
          tfChecker = new TFAvailableChecker(chan);
        }
      }
    }
    
    // Tile update indices restart for every new presentation group.
    updateIndex = 0;
    HPParser hpP = new HPParser(cont.getHangingProtocol());
  
    // Create presentation group
    WidgetDescr pgDesc = new WidgetDescr("PresentationGroup");
    pgDesc.put("id", "pg");
    pgDesc.put("layout", "split.verticalaxis");
    pgDesc.put("child.ui.width", "200px");
    pgDesc.put("child.ui.height", "100%");
    pgDesc.put("hpName", hpP.getHPName());
    pgDesc.put("hpDesc", hpP.getHPDesc());
    pgDesc.put("chan", chan);
    pgDesc.put("pgNr", currentPG);
    pgDesc.put("accel", KeyShortcutsFactory.getInstance(getCfg()).get(hpP, currentPG).toString());
    IWidget pg = guiFactory.createWidget(pgDesc);
    
    // Create user interface
    WidgetDescr uiDesc = new WidgetDescr("UserInterface");
    uiDesc.put("id", "ui");
    IWidget ui = guiFactory.createWidget(uiDesc);
  
    // Insert plugins and buttons into GUI
    if (!HPUtils.isStartupHP(cont.getHangingProtocol())) {
      pgDesc.put("appender", new PgAppender(this));
      WidgetDescr pcDesc = new WidgetDescr("PluginContainer");
      pcDesc.put("id", "pc");
      IWidget pc = guiFactory.createWidget(pcDesc);
      ui.addWidget(pc);
      parseButtons(pc);
      int height = parsePlugins(pc, 
          uiExcl = hpP.getUiExcludes(), 
          uiIncl = hpP.getUiIncludes());
      pcDesc.put("height", 
          height > 0 ? (height + "px") : "100%");
    }
    
    // Create display sets container
    WidgetDescr dssDesc = new WidgetDescr("DisplaySets");
    dssDesc.put("id", "ds");
    dssDesc.put("Startup", HPUtils.isStartupHP(cont.getHangingProtocol()) ? "true" : "false");
    IWidget dss = guiFactory.createWidget(dssDesc);
    
    // Insert extension container
    WidgetDescr exDesc = new WidgetDescr("ExtensionPanel");
    exDesc.put("id", "ex");
    IWidget ex = parseExtensions(guiFactory.createWidget(exDesc), guiHead);
    
    pg.addWidget(ui);
    pg.addWidget(dss);
    if (ex != null) {
      pg.addWidget(ex);
    }

    // Determine and write layout chaining
    List<DicomObject> linkedDs = hpP.getLinkedDisplaySets();
    RuntimeLayout.updateLinks(pgDesc, linkedDs, hpP.getNumberOfDisplaySets());

    // Determine and write synchronization information
    List<DicomObject> syncedDs = hpP.getSyncedDisplaySets();
    RuntimeLayout.updateSyncs(pgDesc, syncedDs, hpP.getNumberOfDisplaySets());
    
    // Determine and write transformation linking
    Object[] trafoLinking = RuntimeLayout.createLinking(null, pgDesc);
    pgDesc.put("trafoLinking", trafoLinking);
    
    // Create display sets
    List<DicomObject> displaySets = hpP.getDisplaySets(currentPG);
    for (int i = 0; i < displaySets.size(); ++i) {
      DicomObject displaySet = displaySets.get(i);
      IWidget ds = createDisplaySet(displaySet, cont, guiHead, trafoLinking, pgDesc);
      // A null result means the image set hasn't arrived yet. Such display sets are queued on the
      // appender, which exists only for non-startup protocols; otherwise they are dropped.
      if (ds == null) {
        PgAppender apd = (PgAppender) pgDesc.get("appender");
        if (apd != null) {
          // Image set not available yet, schedule for later
          apd.addDisplaySet(new DsCreator(displaySet, guiHead, trafoLinking, pgDesc));
        }
      }
      else
        dss.addWidget(ds);
    }
    // An adaptive layout gets a modifier registered on the appender, so the layout can change
    // later as the data arrives.
    if ("ADAPT_LAYOUT".equals(cont.getHangingProtocol().getString(7471624))) {
      PgAppender apd = (PgAppender) pgDesc.get("appender");
      if (apd != null) {
        apd.addModifyer(
            new LayoutModifyer().modify(pg));
      }
    }
    
    // Show warning if loading was not successful
    String warning = (String) cont.getMetaContainer().get("warning");
    if (warning != null) {
      Warning.showWarning(chan, 1, "LoadingIssue", warning, null);
    }
    if (showNoDiagWarning()) {
      Warning.showGlobalWarning(chan, "NoDiag");
    }
    
    return pg;
  }
  
  /**
   * Determines whether the non-diagnostic warning has to be shown.
   * @return true, when the configured application class is "VIEW"
   */
  protected boolean showNoDiagWarning() {
    // The result is cached in a static field, so it is read from the config only once for all
    // instances.
    if (showNoDiagWarning == null) {
      String appClass = getCfg().getString("class");
      showNoDiagWarning = Boolean.valueOf("VIEW".equals(appClass));
    }
    return showNoDiagWarning.booleanValue();
  }
  
  /**
   * Creates a new display set. This includes the renderer and widgets for image
   * boxes inside the display set.
   * @param displaySet DisplaySet for which a new image set should be created
   * @param cont image set container of the new study
   * @param guiHead path from face to which the result should be concatenated
   * @param trafoLinking global transformation linking
   * @param pgDesc presentation group descriptor (not widget!)
   * @return newly created display set as widget, or null if the image set is not available
   */
  public IWidget createDisplaySet(DicomObject displaySet, ImageSetContainer cont, String guiHead, Object[] trafoLinking, WidgetDescr pgDesc) {
    // Get suiting image set
    ImageSet imgSetRaw = cont.getImageSet(displaySet.getInt(7471154)-1);
    if (imgSetRaw == null)
      return null;
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("ds", displaySet);
    String dsNrS = displaySet.getString(7471618);
    int dsNrI = Integer.parseInt(dsNrS);
    
    // Create display set itself
    WidgetDescr dsDesc = new WidgetDescr("DisplaySet");
    dsDesc.put("id", dsNrS);

    // Determine display set transformation linking
    String[][] initsLinks = (String[][]) trafoLinking[2];
    String[][] trafoLinks = (String[][]) trafoLinking[3];
    // Display set numbers count from 1, while the linking tables are indexed from 0.
    if (initsLinks != null && initsLinks[dsNrI-1] != null) {
      // We have input transformation, so we also need the trafos for the initialization
      params.put("linktrafo", trafoLinking);
    } else if (trafoLinks != null && trafoLinks[dsNrI-1] != null && !"DEFAULT".equals(trafoLinks[dsNrI-1][0])) {
      // We have an output-trafo which is not "DEFAULT"
      params.put("linktrafo", trafoLinking);
    } else {
      // Check, whether this display set is one of the MPR views, and alter default even though
      // it has no input or output trafo
      String ref = displaySet.getString(7472400);
      if (ref != null && ref.equals("MPR")) {
        // It is an MPR display set but without linking.
        RuntimeLayout.setMPRDefault(trafoLinking, pgDesc, dsNrI-1);
        params.put("linktrafo", trafoLinking);
      }  
    }
    
    // Determine background image, if any exists
    String bkgndImg = (String) cont.getMetaContainer().get("backgroundImage");
    if (bkgndImg != null) {
      params.put("backgroundImage", bkgndImg);
    }
    
    // Create actual image set, which redirects updates to the raw image set
    FilteredImageSet imgSet = imgSetRaw.getFilteredImageSet(displaySet);
    
    // Determine parameters for renderers and display set demographics
    params.put("ImageSetContainer", cont);
    params.put("ImageSet", imgSet);
    params.put("chan", chan);
    params.put("pgDesc", pgDesc);
    params.put("quality", defaultQuality);
    dsDesc.put("ik", imgSetRaw.getKey());
    // Demographics are shown if they are
    // 1) Specified to be shown (show == 'YES')
    // 2) Specified that we should use the default (show == NULL) and the default is set (markups.demographics.show == true)
    String showDemographics = displaySet.getString(7472916);
    if (showDemographics == null) {
      try {
        String demos = getCfg().getString("markups.demographics.show");
        if (demos != null && demos.equals("true")) {
          showDemographics = "YES";
        }
      } catch(Throwable th) {
        System.out.println("WARNING: markups.demographics.show not configured!");
      }
    }
    if (showDemographics != null && showDemographics.equals("YES")) {
      dsDesc.put("demographics", params);
    }
    
    // Determine if (PR) markups should be displayed
    String annotations = displaySet.getString(7472914);
    if (annotations != null) {
      dsDesc.put("annotations", 
          "YES".equals(annotations) ? "all":"non");
    }
    
    // The display set is the base for all image boxes
    dsDesc.put("ds", displaySet);
    IWidget ds = guiFactory.createWidget(dsDesc);
  
    DicomElement ibxSeq = displaySet.get(7471872);
    
    WidgetDescr ibxsDesc = new WidgetDescr("ImageBoxes");
    ibxsDesc.put("id", "ibx");
    IWidget ibxs = guiFactory.createWidget(ibxsDesc);

    PgAppender apd = (PgAppender) pgDesc.get("appender");
    DsAppender ads = apd != null ? apd.addDisplaySet(new DsAppender(displaySet, dsDesc, cont)) : null;
    for (int j=0; j < ibxSeq.countItems(); ++j) {
      IWidget ibx = createImageBox(displaySet, ibxSeq.getDicomObject(j), guiHead, params, cont, imgSet, j, ads);
      ibxs.addWidget(ibx);
    }
    ds.addWidget(ibxs);
    
    return ds;
  }
  

  /** All actions that can be executed by an presentation group */
  protected class Actions {
    /** The tools that are available as the context menu */
    public JSONObject contextMenu;
    /** Graphical user interface on the image box directly */
    public Map<String, JSONObject> overlayUi;
    /** The optional graphical user interface to the right. Might be null */
    public Map<String, JSONObject> sideUi;
    /** All known mouse interactions */
    public Map<String, JSONObject> mouseInteraction;
  }
  
  /**
   * Creates a new image box inside the given display set.
   * @param ds the display set descriptor
   * @param ibx the image box descriptor
   * @param guiHead path from face to which the result should be concatenated
   * @param params general parameters, which should be availabe to renderer
   * @param imgSetCont image set container of the given image box
   * @param imgSet image set for the newly created image box
   * @param index the index (0-based) of the image box in the display set (used for solving links)
   * @param ads appender to which pins of the newly created image box should be added. May be null.
   * @return newly created image box
   */
  protected IWidget createImageBox(DicomObject ds, DicomObject ibx, String guiHead, Map<String, Object> params, ImageSetContainer imgSetCont, FilteredImageSet imgSet, int index, DsAppender ads) {
    String layoutType = ibx.getString(7471876);
    int dsNr = ds.getInt(7471618);
    int horDim = 1;
    int verDim = 1;
    String renType;
    String inPin = null;
    RenderableInsts instances = imgSet.getRenderableInstances();
    
    // If the first instance of the first stack declares itself single, that overrides whatever
    // layout the image box specifies.
    if (instances.hasAny() && instances.getAny().get(0).get(0).isSingle()) {
      layoutType = "SINGLE";
    }
      
    // Determine renderer method for this image box
    if ("TILED".equals(layoutType)) {
      horDim = ibx.getInt(7471878);
      verDim = ibx.getInt(7471880);
      renType = "image";
      if (instances.hasAny()) {
        inPin = instances.getAny().get(0).get(0).getRendererType();
      }
      if (inPin == null) {
        inPin = "img";
      }
    } else if ("PROCESSED".equals(layoutType)) {
      String ref = ds.getString(7472400);
      ref = ref != null ? ref : "3D_RENDERING";
      // A missing reference is treated as "3D_RENDERING", which selects the DVR method. Only the
      // value "MPR" selects MPR.
      renType = ref.equals("MPR") ? "progress[mpr]" : "progress[dvr]";
      inPin = "vol";
    } else if ("SINGLE".equals(layoutType)) {
      renType = "single";
      String ref = ds.getString(7472400);
      if (ref != null) {
        renType += "." + ref;
      }
      if (instances.hasAny()) {
        inPin = resolveInPin(instances.getAny().get(0).get(0));
      } else {
        inPin = "unknown";
      }
    } else if ("DEBUG(TILED)".equals(layoutType)) {
      horDim = ibx.getInt(7471878);
      verDim = ibx.getInt(7471880);
      renType = "fuse[image,debug]";
      inPin = "img";
    } else if ("DEBUG(PROCESSED)".equals(layoutType)) {
      String ref = ds.getString(7472400);
      ref = ref != null ? ref : "3D_RENDERING";
      renType = ref.equals("MPR") ? "progress[fuse[mpr,debug.mpr]]" : "progress[fuse[dvr,debug.dvr]]";
      inPin = "vol";
      int insts = instances.getAny().size();
      for (int i=0; i < insts; ++i) {
        // Each step inserts a copy of the stack at i*2 right after it, so every volume appears
        // twice in a row: two stacks A,B become A,A,B,B. The loop bound is read before the list
        // grows, so it stops after the original count.
        instances.getAny().add(i*2+1, instances.getAny().get(i*2));
      }
    } else if ("STARTUP".equals(layoutType)) {
      renType = "progress[empty]";
      inPin = "none";
    } else if ("ERROR".equals(layoutType)) {
      renType = "error";
      inPin = "none";
    } else {
      renType = "image";
      inPin = "img";
    }
      
    
    // Fuse the renderer method if the display set requests blending
    if (!"STARTUP".equals(layoutType) && ds.contains(7472384)) {
      // Blending wraps only the inner method and keeps an outer "progress[...]" shell. For
      // "progress[mpr]" this gives startIdx 9 and endIdx 12, method "mpr", and the result
      // "progress[fuse[mpr,mpr]]". A plain "image" becomes "fuse[image,image]". A method of
      // exactly "dvr" is left unfused.
      int startIdx = renType.startsWith("progress[") ? "progress[".length() : 0;
      int endIdx = renType.endsWith("]") ? renType.length()-1 : renType.length();
      String renMethod = renType.substring(startIdx, endIdx);
      if (!renMethod.equals("dvr"))
        renType = renType.substring(0, startIdx)
        + "fuse[" + renMethod + "," + renType.substring(startIdx, endIdx) + "]"
        + renType.substring(endIdx, renType.length());
    }
    
    // Test, whether instances are valid and handle metadata-only instances
    if (!instances.hasAny()) {
      ImageStack metaInst = imgSet.getNonPixelInstances();
      if (metaInst != null) {
        if (!metaInst.isEmpty()) {
          inPin = resolveInPin(metaInst.get(0));
        }
        instances = new RenderableInsts(Collections.singletonList(metaInst));
      }
    }
    
    
    // Create newly created image box
    WidgetDescr descr = new WidgetDescr("ImageBox");
    descr.put("id", index + "");
    descr.put("layout", "grid" + "." + horDim + "x" + verDim);
    descr.put("horDim", horDim);
    descr.put("verDim", verDim);
    double[] pos = ibx.getDoubles(7471368);
    descr.put("fromX", pos[0] + "");
    descr.put("fromY", pos[1] + "");
    descr.put("toX", pos[2] + "");
    descr.put("toY", pos[3] + "");
    
    // Renderer creation
    new ImageSetProcessors().resetRenderers(imgSet, ds, chan);
    // Strip the "single." prefix for the renderer lookup
    String rType = renType.startsWith("single.") ? 
        renType.substring("single.".length(), renType.length()) : renType;
    IRendererDescr renDescr = RendererFactory.getInstance().createDescription(guiHead, rType, inPin);
    // When no renderer matches the method and pin, an error renderer is used instead. The reason
    // is stored in the container meta data under "error", including the SOP class UIDs of all
    // instances.
    if (renDescr == null) {
      renDescr = RendererFactory.getInstance().createDescription(guiHead, "error", "none");
      Map<String, String> error = new HashMap<String, String>();
      error.put("handler", "standard");
      error.put("title", "Unable to display the requested data.");
      error.put("info", "No Renderer available.");
      StringBuffer sb = new StringBuffer();
      sb.append("Input Pin: " + inPin);
      sb.append('\n');
      sb.append("Method: " + rType);
      sb.append('\n');
      sb.append('\n');
      sb.append("Hanging Protocol: " + imgSetCont.getHangingProtocol().getString(7471106));
      sb.append('\n');
      sb.append("\nRenderable Instances");
      sb.append('\n');
      List<IInstance> imgs = imgSet.getRenderableInstances().getAllImg();
      List<IInstance> sups = imgSet.getRenderableInstances().getAllSup();
      for (int i=0; i < imgs.size(); i++) {
        sb.append("(IMG) SOP Class UID: " + imgs.get(i).getDicomObject().getString(524310));
        sb.append('\n');
      }
      for (int i=0; i < sups.size(); i++) {
        sb.append("(SUP) SOP Class UID: " + sups.get(i).getDicomObject().getString(524310));
        sb.append('\n');
      }
      error.put("extended", sb.toString());
      imgSetCont.getMetaContainer().put("error", error);
    }
    List<? extends IRenderer> renderer = createRenderer(renDescr, renType, inPin, params, instances, imgSetCont);
    new ImageSetProcessors().processRenderers(imgSetCont, renderer, imgSet, ds, chan);
    descr.put("renderers", renderer);

    // Create navigation handling
    NavigationHandler naviHan = new NavigationHandler(updateIndex, dsNr, renderer, chan, horDim, verDim, "VERTICAL".equals(ibx.getString(7471888)));
    descr.put("naviHan", naviHan);

    if (ads != null) {
      ads.addImageBox(imgSet, renDescr, renType, inPin, params, renderer, naviHan);
    }
    
    Actions actions = null;
    // Set the handler that should handle mouse and key events
    if (!renType.contains("empty") && !inPin.equals("unknown") && !renType.contains("error") && imgSetCont.createGui()) {
      // Collect user interface
      actions = collectUserInterface(renderer, imgSetCont, instances, ds);
      // Pass the context menu to the image box
      descr.put("contextmenu", actions.contextMenu.toString());
    }
    
    // Create newly created image box
    boolean dirVert = "VERTICAL".equals(ibx.getString(7471888));
    IWidget ib = guiFactory.createWidget(descr);
    if (ads != null) {
      ads.addWidget(ib);
    }
    
    // Create a tile widget for each grid cell and attach its renderer
    for (int i=0; i < horDim*verDim; i++) {
      int pIdx = i;
      if (dirVert) {
        int x = i % horDim;
        int y = i / horDim;
        // With vertical order the tiles are numbered column by column. For a 3x2 grid, tile i=4
        // has x=1, y=1, so it gets renderer 1*2+1=3.
        pIdx = x * verDim + y;
      }
      
      String name = renDescr.getUI();
      name = name == null ? "ImageBoxTile" : name;
      WidgetDescr tileDesc = new WidgetDescr(name);
      // Tiles beyond the renderer count are still created, but without a renderer.
      if (pIdx < renderer.size()) {
        // Create the mouse and key interactions
        IRenderer ren = (IRenderer) renderer.get(pIdx);
        tileDesc.put("renderer", ren);
        tileDesc.put("neuro", new Selector("neuro", "neuro", "neuro", neuroUi));
        if (actions != null) {
          if (actions.mouseInteraction != null) {
            tileDesc.put("mouse", new Selector("mouse", "cfg", "expert", actions.mouseInteraction));
          }
          if (actions.overlayUi != null) {
            tileDesc.put("overlayui", new Selector("overlayui", "none", null, actions.overlayUi));
          }
          if (actions.sideUi != null) {
            tileDesc.put("sideui", new Selector("sideui", "expert", null, actions.sideUi));
          }
        }
        naviHan.setRenderer(ren, pIdx);
      }
      // The update indices are global over the presentation group. Each box gets a block of
      // horDim*verDim indices, starting where the previous box ended.
      tileDesc.put("updateIdx", updateIndex + pIdx);
      tileDesc.put("tileIdx", pIdx);
      tileDesc.put("dsNr", dsNr);
      tileDesc.put("chan", chan);
      ib.addWidget(guiFactory.createWidget(tileDesc));
    }
    // updateIndex keeps counting across image boxes and extensions, and it is reset only when a
    // new presentation group is created.
    updateIndex += horDim * verDim;
    // Send the initialization event to the renderers
    IEvent init = EventManager.getInstance().createEvent(EventManager.getEventId("initRenderer"));
    init.setPayload(params);
    init.setDestination(EventManager.createEventHandlerProvider(renderer), null);
    // Initialization is sent synchronously, so the renderers are initialized before the box is
    // returned.
    init.sendSync();
    return ib;
  }
  
  
  /**
   * Resolves the input pin for the given instance. If no renderer exists that can
   * handle the given SOP-instance, 'unknown' is returned.
   * @param inst instance which needs a renderer
   * @return key to input pin which can consume instance
   */
  public static String resolveInPin(IInstance inst) {
    String renType = inst.getRendererType();
    if (renType != null) {
      // The instance forces a renderer type
      return renType;
    } else {
      // Use the SOP-class as input pin, if possible (otherwise unknown)
      String sopClass = inst.getDicomObject().getString(524310);
      sopClass = sopClass != null ? sopClass.replace('.', '_') : "unknown";
      if (!RendererFactory.getInstance().containsRenderer(sopClass)) {
        // No renderer exists that can handle the instance
        sopClass = "unknown";
      }
      return sopClass;
    }
  }
  
  /**
   * Creates renderer with the given descriptor and passes the
   * instances to them.
   * @param descr descriptor that describes the used renderer
   * @param renType renderer-pin and method that is used for rendering
   * @param inPin input pin of renderer (usually one of the SOP-instances)
   * @param params parameters to use for rendering
   * @param instances instances to pass to renderer input
   * @param imgSetCont image set container that receives the sorted instances
   * @return newly created renderer
   */
  protected List<IRenderer> createRenderer(IRendererDescr descr, String renType, String inPin, Map<String, Object> params, RenderableInsts instances, ImageSetContainer imgSetCont) {
    // Volume and single renderers get one renderer per image stack, paired with the supplementary
    // stack at the same index when one exists.
    if ("vol".equals(inPin) || renType.startsWith("single")) {
      int size = instances.getImg().size();
      
      // One renderer per volume
      List<IRenderer> rens = new ArrayList<IRenderer>(size);
      for (int i=0; i < size; ++i) {
        List<List<IInstance>> shuffel = null;
        if (instances.hasSup()) {
          shuffel = new ArrayList<List<IInstance>>(2);
          shuffel.add((List<IInstance>) instances.getImg().get(i));
          shuffel.add((List<IInstance>) instances.getSup().get(i));
        } else {
          shuffel = Collections.singletonList((List<IInstance>) instances.getImg().get(i));
        }
        params.put("idx", i);
        // Only the renderer at the middle index (size/2) is created with "represent" set. The flag
        // is removed right after creation so the following renderers don't inherit it from the
        // shared params map.
        if (i == size/2) {
          params.put("represent", true);
        }
        IRenderer renderer = descr.createRenderer(null, params, new Object[] {shuffel} );
        ((IUpstream) renderer).setUpdatePath("ch." + chan + ".gui.handler");
        rens.add(renderer);
        
        if (i == size/2) {
          params.remove("represent");
        }
        // "fuse" is removed after every renderer so that a value left in the shared params map by
        // one creation is not passed on to the next one.
        params.remove("fuse");
      }
      
      return rens;
    } else if ("none".equals(inPin)) {
      params.put("idx", 0);
      params.put("represent", true);
      IRenderer renderer = descr.createRenderer(null, params, new Object[] {instances.getAny()} );
      ((IUpstream) renderer).setUpdatePath("ch." + chan + ".gui.handler");
      params.remove("represent");
      return Collections.singletonList(renderer);
    } else {
      // One renderer per index of the sorted instances
      int size = Math.max(instances.getAllImg().size(), instances.getAllSup().size());

      List<IRenderer> rens = new ArrayList<IRenderer>(size);
      DicomObject ds = (DicomObject) params.get("ds");
      List<List<IInstance>> sorted = new ArrayList<List<IInstance>>(2);
      if (instances.hasImg()) {
        sorted.add(ImageSet.getSortedInstances(ds, instances.getAllImg()));
      }
      if (instances.hasSup()) {
        sorted.add(ImageSet.getSortedInstances(ds, instances.getAllSup()));
      }
      // The sorted lists are stored under the display set number, keeping the container in step
      // with the order the renderers receive.
      imgSetCont.putSorted(ds.getInt(7471618), sorted);
      
      for (int i=0; i < size; ++i) {
        List<IInstance> shuffel = new ArrayList<IInstance>(sorted.size());
        for (int j=0; j < sorted.size(); ++j) {
          // At most one instance is taken per sorted list, in list order, so image instances come
          // before supplementary ones whenever both exist.
          List<IInstance> toShuffel = sorted.get(j);
          if (i < toShuffel.size()) {
            shuffel.add(toShuffel.get(i));
          }
        }
        
        params.put("idx", i);
        if (i == size/2) {
          params.put("represent", true);
        }
        IRenderer renderer = descr.createRenderer(null, params, new Object[] {shuffel} );
        ((IUpstream) renderer).setUpdatePath("ch." + chan + ".gui.handler");
        rens.add(renderer);
        
        if (i == size/2) {
          params.remove("represent");
        }
        params.remove("fuse");
      }
      
      return rens;
    } 
  }
  
  /**
   * Collects all possible interactions for the given set of renderer. The
   * renderer must be already initialized, when passed to this method.
   * @param renderer collection of renderer to query for interactions
   * @param imgSetCont image set container of the display set
   * @param insts present instances for display
   * @param displaySet Dicom object of the display set whose interaction are collected
   * @return newly collected actions
   */
  protected Actions collectUserInterface(List<? extends IRenderer> renderer, ImageSetContainer imgSetCont, RenderableInsts insts, DicomObject displaySet) {
    List<List<IInstance>> instances = new ArrayList<List<IInstance>>(1);
    if (insts.hasAny()) {
      if (!insts.getImg().isEmpty()) {
        instances.add((List<IInstance>) insts.getImg().get(0));
      }
      if (!insts.getSup().isEmpty()) {
        instances.add((List<IInstance>) insts.getSup().get(0));
      }
    }
    
    IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId("contextMenu"));
    e.setPayload(new ContextMenuInfo((List) renderer, imgSetCont, instances, displaySet));
    e.setDestination(null, renderer.get(0).getRendererId() + ".front");
    IResultInfo result = e.sendSync();
    
    IIconsCache iconsCache = IconsAccess.getIcons();
    Actions actions = new Actions();
    actions.contextMenu = collectContextMenu(result, iconsCache);
    actions.overlayUi = collectOverlayUi(result, iconsCache);
    actions.sideUi = collectSideUi(result, iconsCache);
    actions.mouseInteraction = (Map<String, JSONObject>) result.get("Mouse");
    
    return actions;
  }


  /**
   * Creates the overlay user interface descriptor. Currently only the parts
   * of the result info data 'Basic' and 'Reset' are used.
   * @param result result map with all interactions
   * @param iconsCache icon provider for completing requested icons
   * @return overlay UI for the 'beginner' mode
   */
  protected Map<String, JSONObject> collectOverlayUi(IResultInfo result, IIconsCache iconsCache) {
    JSONObject overlayUi = new JSONObject();
    overlayUi.put("type", "overlayui");
    overlayUi.put("id", "1");
    JSONArray areas = new JSONArray();
    overlayUi.put("areas", areas);
    
    JSONObject buttonArea = null;
    JSONObject basicInteractions = (JSONObject) result.get("Basic");
    if (basicInteractions != null) {
      JSONArray basicButtons = basicInteractions.getJSONArray("btns");
      buttonArea = collect(basicButtons, iconsCache, areas, buttonArea);
    }
    JSONObject resetInteractions = (JSONObject) result.get("Reset");
    if (resetInteractions != null) {
      JSONArray resetButtons = resetInteractions.getJSONArray("btns");
      buttonArea = collect(resetButtons, iconsCache, areas, buttonArea);
    }
    
    Map<String, JSONObject> overlayUiMap = new HashMap<String, JSONObject>();
    overlayUiMap.put("beginner", overlayUi);
    
    return overlayUiMap;
  }
  

  /**
   * Creates the side user interface descriptor. Currently the parts
   * of the result info data 'Side' are used.
   * @param result result map with all interactions
   * @param iconsCache icon provider for completing requested icons
   * @return side UI for the 'beginner' and 'expert' mode, or null if there is none
   */
  protected Map<String, JSONObject> collectSideUi(IResultInfo result, IIconsCache iconsCache) {
    JSONObject sideInteractions = (JSONObject) result.get("Side");
    if (sideInteractions == null) {
      // No side interactions available
      return null;
    }
    
    JSONArray sideButtons = sideInteractions.getJSONArray("btns");
    JSONObject overlayUi = new JSONObject();
    overlayUi.put("type", "sideui");
    overlayUi.put("id", "4");
    JSONArray areas = new JSONArray();
    overlayUi.put("areas", areas);
    
    collect(sideButtons, iconsCache, areas, null);
    
    Map<String, JSONObject> overlayUiMap = new HashMap<String, JSONObject>();
    overlayUiMap.put("beginner", overlayUi);
    overlayUiMap.put("expert", overlayUi);
    
    return overlayUiMap;
  }
  
  /**
   * Collects the contents to display in the beginner and expert mode.
   * @param basicButtons button descriptor that should be collected
   * @param iconsCache icon provider for completing requested icons
   * @param areas child-areas of the overlay UI that should be updated
   * @param buttonArea the current button area, if it already exists and should be extended. May be null.
   * @return value of button area, can be null
   */
  protected JSONObject collect(JSONArray basicButtons, IIconsCache iconsCache, JSONArray areas, JSONObject buttonArea) {
    for (int i=0; i < basicButtons.length(); ++i) {
      JSONObject basicButton = basicButtons.getJSONObject(i);
      if (basicButton.has("uiType")) {
        String name = basicButton.getString("uiType");
        if ("zoom".equals(name)) {
          JSONObject zoomArea = new JSONObject();
          zoomArea.put("type", "zoom");
          zoomArea.put("top", 0.35);
          zoomArea.put("height", 0.48);
          zoomArea.put("bkgnd", iconsCache.getEnabledAsString(Runtime.class.getClassLoader(), "icons/bkgndZoom.svg", "png"));
          zoomArea.put("minZoom", 0.5);
          zoomArea.put("maxZoom", 10);
          zoomArea.put("btnZoomIn", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnZoomIn.svg", 0, -3, 0, "Scale up"));
          zoomArea.put("btnZoomOut", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnZoomOut.svg", 0, 3, 0, "Scale down"));
          zoomArea.put("btnZoomSlider", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnZoomSlider.svg", 0, 0, 0));
          areas.put(zoomArea);
        } else if ("pan".equals(name)) {
          JSONObject panArea = new JSONObject();
          panArea.put("type", "pan");
          panArea.put("top", 0.175);
          panArea.put("height", 0.175);
          panArea.put("bkgnd", iconsCache.getEnabledAsString(Runtime.class.getClassLoader(), "icons/bkgndPan.svg", "png"));
          panArea.put("center", iconsCache.getEnabledAsString(Runtime.class.getClassLoader(), "icons/bkgndPanCenter.svg", "png"));
          panArea.put("btnPanLeft", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnPanLeft.svg", -3, 0, 0, "Pan left"));
          panArea.put("btnPanRight", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnPanRight.svg", 3, 0, 0, "Pan right"));
          panArea.put("btnPanUp", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnPanUp.svg", 0, -3, 0, "Pan up"));
          panArea.put("btnPanDown", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnPanDown.svg", 0, 3, 0, "Pan down"));
          areas.put(panArea);
        } else if ("rot.2d".equals(name)) {
          JSONObject panArea = new JSONObject();
          panArea.put("type", "rot.2d");
          panArea.put("top", 0);
          panArea.put("height", 0.175);
          panArea.put("bkgnd", iconsCache.getEnabledAsString(Runtime.class.getClassLoader(), "icons/bkgndRotate.svg", "png"));
          panArea.put("center", iconsCache.getEnabledAsString(Runtime.class.getClassLoader(), "icons/bkgndRotateCenter.svg", "png"));
          panArea.put("btnRotClock", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnRotateClock.svg", 0, 3, 0, "Rotate clockwise"));
          panArea.put("btnRotCounterClock", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnRotateCounterClock.svg", 0, -3, 0, "Rotate counter clockwise"));
          areas.put(panArea);
        } else if ("rot.3d".equals(name)) {
          JSONObject panArea = new JSONObject();
          panArea.put("type", "rot.3d");
          panArea.put("top", 0);
          panArea.put("height", 0.175);
          panArea.put("bkgnd", iconsCache.getEnabledAsString(Runtime.class.getClassLoader(), "icons/bkgndRotate.svg", "png"));
          panArea.put("center", iconsCache.getEnabledAsString(Runtime.class.getClassLoader(), "icons/bkgndRotateCenter.svg", "png"));
          panArea.put("btnRotClock", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnRotateClock.svg", 0, 0, 3, "Rotate clockwise"));
          panArea.put("btnRotCounterClock", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnRotateCounterClock.svg", 0, 0, -3, "Rotate counter clockwise"));
          panArea.put("btnRotLeft", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnRotateLeft.svg", -3, 0, 0, "Rotate left"));
          panArea.put("btnRotRight", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnRotateRight.svg", 3, 0, 0, "Rotate right"));
          panArea.put("btnRotUp", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnRotateUp.svg", 0, -3, 0, "Rotate up"));
          panArea.put("btnRotDown", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnRotateDown.svg", 0, 3, 0, "Rotate down"));
          areas.put(panArea);
        } else if ("winul.upper".equals(name) || "winul.lower".equals(name)) {
          JSONObject wlArea = null;
          // Upper and lower window sliders share one "winul" area. It is created by whichever
          // slider comes first.
          for (int j=0; j < areas.length() && wlArea == null; ++j) {
            if ("winul".equals(areas.getJSONObject(j).getString("type"))) {
              wlArea = areas.getJSONObject(j);
            }
          }
          if (wlArea == null) {
            wlArea = new JSONObject();
            wlArea.put("type", "winul");
            wlArea.put("top", 0.05);
            wlArea.put("height", 0.9);
            wlArea.put("bkgnd", iconsCache.getEnabledAsString(Runtime.class.getClassLoader(), "icons/bkgndZoom.svg", "png"));
            areas.put(wlArea);
          }
          
          if ("winul.upper".equals(name)) {
            wlArea.put("btnUpperSlider", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnZoomSlider.svg", 0, 0, 0));
          }
          if ("winul.lower".equals(name)) {
            wlArea.put("btnLowerSlider", InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnZoomSlider.svg", 0, 0, 0));
          }
        } else if ("button".equals(name)) {
          // The button area is passed in and returned, so the buttons from the Basic and Reset
          // lists end up in a single area.
          if (buttonArea == null) {
            buttonArea = new JSONObject();
            buttonArea.put("type", "button");
            buttonArea.put("top", 0.83);
            buttonArea.put("height", 0.17);
            buttonArea.put("btns", new JSONArray());
            areas.put(buttonArea);
          }
          JSONArray jsonArray = buttonArea.getJSONArray("btns");
          // The screen capture button gets a cloned action with download=true added to its url, so
          // the shared action is left unchanged.
          if (basicButton.getString("name").equals("Screen Capture (jpg)")) {
            JSONObject obj = InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnCapture.svg", 0, 0, 0, "Make screenshot");
            JSONObject action = obj.getJSONObject("action");
            action = JSONUtil.clone(action);
            action.put("url", action.getString("url") + "&download=true");
            obj.put("action", action);
            jsonArray.put(obj);
          } else {
            jsonArray.put(InteractionHandlerManager.modifyToClickButton(basicButton, iconsCache, Runtime.class, "icons/btnCapture.svg", 0, 0, 0, "Make screenshot"));
          }
        }
      }
      
    }
    return buttonArea;
  }
  
  /**
   * Collects the contents of a contextmenu that only supports discs
   * @param result result map with all interactions
   * @param iconsCache icon provider for completing requested icons
   * @return the newly created context menu
   */
  protected JSONObject collectContextMenu(IResultInfo result, IIconsCache iconsCache) {
    Object cr = result.get("Cropping");
    Object tf = result.get("TransferFunction");
    Object mk = result.get("MaskEditor");

    // The transfer function disc is dropped when there is no checker yet or when it reports that
    // no transfer functions are available.
    if (tf != null && (tfChecker == null || !tfChecker.checkTFAvailable())) {
      // Drop the transfer function disc, if transfer functions are not available
      tf = null;
    }
    // The main disc gets a switch action only if there is at least one other disc to switch to.
    boolean allowSwitch = cr != null || (tf != null && ((JSONObject)tf).length() > 0) || (mk != null && ((JSONObject)mk).length() > 0);
    
    JSONObject contextMenu = new JSONObject();
    contextMenu.put("type", "contextmenu");
    contextMenu.put("id", "0");
    
    JSONObject discInfo = new JSONObject();
    contextMenu.put("discinfo", discInfo);
    discInfo.put("bkgnd", iconsCache.getEnabledAsString(getClass().getClassLoader(), "icons/bkgndMain2.svg", "png"));
    discInfo.put("id", "main");
    discInfo.put("name", "Main");
    if (allowSwitch) {
      discInfo.put("icon.enabled", iconsCache.getEnabledAsString(getClass().getClassLoader(), "icons/btnLogo.svg", "png"));
      discInfo.put("icon.hover", iconsCache.getHoverAsString(getClass().getClassLoader(), "icons/btnLogo.svg", "png"));

      JSONObject action = new JSONObject();
      discInfo.put("action", action);
      action.put("type", "switchdisc");
      action.put("close", false);
      action.put("drag", false);
      action.put("disc", "main");

      JSONObject actionRMB = new JSONObject();
      discInfo.put("actionrmb", actionRMB);
      actionRMB.put("type", "about");
      actionRMB.put("close", true);
      actionRMB.put("drag", false);
    }
    
    String iconEnabledClose = iconsCache.getEnabledAsString(getClass().getClassLoader(), "icons/btnClose.svg", "png");
    String iconHoverClose = iconsCache.getHoverAsString(getClass().getClassLoader(), "icons/btnClose.svg", "png");
    JSONObject closeButton = new JSONObject();
    contextMenu.put("close", closeButton);
    closeButton.put("name", "Close");
    closeButton.put("icon.enabled", iconEnabledClose);
    closeButton.put("icon.hover", iconHoverClose);
    JSONObject actionClose = new JSONObject();
    closeButton.put("action", actionClose);
    actionClose.put("type", "closemenu");
    actionClose.put("close", true);
    actionClose.put("drag", false);
    
    JSONArray sections = new JSONArray();
    contextMenu.put("sections", sections);
    sections.put(0, result.get("Basic"));
    sections.put(1, result.get("Navigation"));
    sections.put(2, result.get("Special"));
    sections.put(3, result.get("Modes"));
    sections.put(4, result.get("Markup.basic"));
    sections.put(5, result.get("Reset"));
    
    JSONArray discs = new JSONArray();
    contextMenu.put("discs", discs);
    discs.put(0, cr);
    discs.put(1, tf);
    discs.put(2, mk);
    
    return contextMenu;
  }

  
  /**
   * Parses the loaded plugin configuration and adds the 
   * created widgets to the plugin container. It consideres also 
   * plugins that have been excluded or included.
   * @param pc plugin container, to which the plugin should be added
   * @param excludes plugins that should not be shown as they 
   * have been excluded
   * @param includes plugins that should be shown, as they
   * have been included
   * @return total height of all included plugins in pixels or
   * -1, if dynamic plugin height exist and plugin container should be
   * 100% high.
   */
  protected int parsePlugins(IWidget pc, Set<String> excludes, Set<String> includes) {
    int totalHeight = 0, idx = 0;
    IConfig plgs = getCfg().getConfig("plugins");
    for (Iterator<? extends IConfig> itr = plgs.getChildren(); itr.hasNext(); ) {
      ++idx;
      IConfig plg = (IConfig) itr.next();
      
      // Exclude all plugins that are normally hidden or have been excluded
      if (excludes.contains(plg.getKey())
          // Show it, if forced via hanging protocol or enabled plugins
          || ("false".equals(plg.getString("default")) && !includes.contains(plg.getKey()) && !enabledPlugins.contains(plg.getKey()))) {
        continue;
      }
      
      int height = parsePlugin(pc, plg, idx);
      // Once any plugin has a height not given in pixels, the total stays at -1, meaning the
      // container takes 100% height.
      if (totalHeight >= 0) {
        if (height >= 0) {
          totalHeight += height;
        } else {
          totalHeight = -1;
        }
      }
    }
    
    return totalHeight;
  }
  
  /**
   * Parses a single plugin configuration. It creates its
   * GUI-Element, url and height
   * @param pc plugin container widget to which the plugin should be added
   * @param cfg plugin configuration
   * @param idx plugin index. Only needed for its UI
   * @return plugin height in pixels, or -1 if it is not given in pixels
   */
  protected int parsePlugin(IWidget pc, IConfig cfg, int idx) {
    // The plugin url is resolved through the proxy
    String pluginUrl = ProxyResolver.resolveUrl(cfg);
    String height = cfg.getString("height");
    String minimized = null;
    // Optional keys: a missing value shows up as a thrown exception and is left as null.
    try { minimized = cfg.getString("minimized"); } catch (Throwable e) { /* does not exists */ }
    String external = null;
    try { external = cfg.getString("external"); } catch (Throwable e) { /* does not exists */ }
    
    WidgetDescr plDesc = new WidgetDescr("Plugin");
    plDesc.put("id", "pl");
    plDesc.put("sId", EventManager.getInstance().getSessionId());
    plDesc.put("url", pluginUrl);
    plDesc.put("height", height);
    plDesc.put("idx", idx);
    plDesc.put("mini", minimized);
    plDesc.put("external", external);
    IWidget pl = guiFactory.createWidget(plDesc);
    pc.addWidget(pl);
    
    // Only heights in pixels are counted; "120px" gives 120. Any other unit returns -1.
    if (height.endsWith("px")) {
      return Integer.parseInt(
          height.substring(0, height.indexOf("px")));
    } else {
      return -1;
    }
  }
  
  /**
   * Parses the buttons and adds them to the widget tree below
   * plugin container (pc).
   * @param pc parent plugin container
   */
  protected void parseButtons(IWidget pc) {
    JSONArray btns = null;

    if (Buttons.isHelpAvailable()) {
      JSONObject action = InteractionHandlerFactory.getInstance().createAction("action.help.quickref", EventManager.getInstance().getSessionId(), null, 0, null, null);
      if (action != null) {
        if (btns == null) { btns = new JSONArray(); }
        JSONObject btn = new JSONObject();
        btn.put("name", "Help");
        btn.put("action", action);
        btns.put(btn);
      }
    }

    if (btns != null) {
      pc.getDescr().put("btns", btns.toString());
    }
  }
  
  /**
   * Updates all extensions in user interface. Must be called
   * for first creation and if user interface (extensions) are altered.
   * @param pg presentation group (or live presentation group) in 
   * which the extensions should be updated
   * @param guiHead path from face to which the result should be concatenated
   */
  public void updateExtensions(IWidget pg, String guiHead) {
    boolean created = false;
    List<? extends IWidget> pgs = pg.getChildren();
    int p;
    // The children are searched from the end, so the last extension panel is reused if there is
    // one.
    for (p = pgs.size()-1; p >= 0; --p) {
      if ("ExtensionPanel".equals(pgs.get(p).getDescr().get("type"))) {
        break;
      }
    }
    IWidget ep = null;
    if (p < 0) {
      WidgetDescr exDesc = new WidgetDescr("ExtensionPanel");
      exDesc.put("id", "ex");
      ep = guiFactory.createWidget(exDesc);
      created = true;
    } else {
      ep = pgs.get(p);
      ep.getChildren().clear();
    }
    ep = parseExtensions(ep, guiHead);
    if (created && ep != null)
      pg.addWidget(ep);
    // Only a panel created here is started, because an existing panel was already started.
    if (created && ep != null) {
      ep.start();
    }
  }
  
  /**
   * Adds the registered extensions to given container 
   * (which usually is an extension panel).
   * @param ec extension container which holds all extension defined here
   * @param guiHead path from face to which the result should be concatenated
   * @return extension container that contains the extensions. 
   * May be null, if no extensions should be added.
   */
  protected IWidget parseExtensions(IWidget ec, String guiHead) {
    if (extensions == null) {
      return null;
    }
    
    Extension.ExtensionParams params = new Extension.ExtensionParams();
    params.updateIndex = updateIndex;
    for (Iterator<Extension> exItr = extensions.values().iterator(); exItr.hasNext(); ) {
      Extension ex = exItr.next();
      IWidget parent = ec;
      List<WidgetDescr> wigs = ex.createWidgetDescr(params, chan, guiHead);
      // Each widget that is created becomes the parent of the next one, so an extension builds a
      // nested chain instead of a set of siblings. Descriptors that yield null are skipped.
      for (int i=0; i < wigs.size(); ++i) {
        IWidget wig = guiFactory.createWidget(wigs.get(i));
        if (wig != null) {
          parent.addWidget(wig);
          parent = wig;
        }
      }
    }
    // Extensions use up update indices after the tiles, so the counter goes on from where they
    // stopped.
    updateIndex = params.updateIndex;
    return ec;
  }

  
  /**
   * Makes the passed plugins visible, even if they would be hidden
   * otherwise.
   * @param plugins array of plugins whose id are given
   */
  public void enablePlugins(String[] plugins) {
    for (int i=0; i < plugins.length; ++i) {
      enabledPlugins.add(plugins[i]);
    }
  }
  
  /**
   * Removes the passed plugins from the enabled plugins.
   * @param plugins array of plugins whose id are given
   */
  public void disablePlugins(String[] plugins) {
    for (int i=0; i < plugins.length; ++i) {
      enabledPlugins.remove(plugins[i]);
    }
  }
  
  /**
   * Updates the list of loaded plugins within plugin container.
   * Therefore the UI-Container is searched and its widgets are
   * removed and new ones are added according to enabled or disabled
   * plugins.
   * @param pg presentation group whose UI should be updated
   * @param guiHead path from face to which the result should be concatenated
   */
  public void updatePlugins(IWidget pg, String guiHead) {
    List<? extends IWidget> pgs = pg.getChildren();
    int p = 0;
    for (p = 0; p < pgs.size(); ++p) {
      if ("UserInterface".equals(pgs.get(p).getDescr().get("type"))) {
        break;
      }
    }
    // Nothing happens if the group has no user interface or no plugin container, as is the case
    // for startup protocols.
    if (p == pgs.size()) {
      return;
    }
    List<? extends IWidget> uis = pgs.get(p).getChildren();
    
    int u = 0;
    for (u = 0; u < uis.size(); ++u) {
      if ("PluginContainer".equals(uis.get(u).getDescr().get("type"))) {
        break;
      }
    }
    if (u == uis.size()) {
      return;
    }
    IWidget pc = uis.get(u);
    // Existing plugin widgets are cleared and then rebuilt from the saved protocol include and
    // exclude sets together with the current enabled plugins.
    pc.getChildren().clear();
    int height = parsePlugins(pc, uiExcl, uiIncl);

    pc.getDescr().put("height", height > 0 ? (height + "px") : "100%");
  }
}
