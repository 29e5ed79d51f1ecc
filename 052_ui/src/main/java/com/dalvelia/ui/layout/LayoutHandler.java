/*
 * Keeps one channel's presentation group in step with layout events: it adds or removes display
 * sets for image sets, swaps the fill strategy that positions them, reorders them and publishes
 * the chosen layout and sorting. handleEvent dispatches on the event id. The add and delete paths
 * share one sequence: find the presentation group, build or remove display set widgets, record the
 * change in the hanging protocol of cont, recompute navigation and sync links, resize through
 * currFill and show the group again. State kept across events is cont, the per-group display set
 * template, the current fill strategy and the sorting handler. handleSelectImgSet ignores
 * selections until an availableImageSets event has set cont. Attach, insert and replace events
 * switch to a user fill and force sorting "none".
 */
package com.dalvelia.ui.layout;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.IWidget;
import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutHandler implements IDynamicEventHandler {

  /**
   * Each id is resolved from its name once, when the class loads; handleEvent compares incoming
   * ids to these ints with ==.
   */
  protected static final int eventAvailImgSets = EventManager
      .getEventId("availableImageSets");

  protected static final int eventSelectInstance = EventManager
      .getEventId("action.select.instance");

  protected static final int eventSelectLayout = EventManager
      .getEventId("action.select.layout");

  protected static final int eventClearInstances = EventManager
      .getEventId("action.clear.instances");

  protected static final int eventSelectSorting = EventManager
      .getEventId("action.select.sorting");

  protected static final int eventTokenAvail = EventManager
      .getEventId("headless.tokens.avail");

  protected static final int eventAttachDispSet = EventManager
      .getEventId("action.attach.dispset");

  protected static final int eventInsertDispSet = EventManager
      .getEventId("action.insert.dispset");

  protected static final int eventReplaceDispSet = EventManager
          .getEventId("action.replace.dispset");

  protected static final int eventHPSelected = EventManager
          .getEventId("hp.selected");

  /**
   * This id and the sorting one below are never handled here; notifyLayout and notifySorting only
   * send them.
   */
  protected static final int eventSelectedLayout = EventManager
      .getEventId("layout.selected");

  protected static final int eventSelectedSorting = EventManager
      .getEventId("sorting.selected");

  // start layout
  protected IFillStrategy currFill;

  /**
   * The strategies are static, so all handlers share the same instances, and mode(lyt) is called
   * on whichever one is selected.
   */
  protected static final IFillStrategy fillSquared = new FillSquared();

  protected static final IFillStrategy fillVertical = new FillVertical();

  protected static final IFillStrategy fillHorizontal = new FillHorizontal();

  protected static final IFillStrategy fillFixed = new FillFixed();

  /**
   * Pairs the per-group display set templates, keyed by presentation group number, with the fill
   * built from the hanging protocol, or null when the protocol has only one display set.
   */
  private static class Template {
    public Map<Integer, List<DicomObject>> templates;
    public IFillStrategy fill;

    public Template(Map<Integer, List<DicomObject>> templates, IFillStrategy fill) {
      this.templates = templates;
      this.fill = fill;
    }
  }

  // start sorting
  protected SortingHandler sorting = new SortingHandler();

  /**
   * Maps presentation group number (pgNr) to the display set slots addImageSet uses when it is
   * given no explicit template; resolveTemplate fills it.
   */
  protected Map<Integer, List<DicomObject>> displaySetTemplate;

  /**
   * Container from the latest availableImageSets event; addImageSet looks image sets up in it, and
   * its hanging protocol records added and removed display sets.
   */
  protected ImageSetContainer cont;

  /**
   * Channel given to setSharedInfo; used to find the GUI root and to build notify destinations,
   * e.g. chan "2" gives "ch.2.layout.notify".
   */
  protected String chan;

  public LayoutHandler() {
    currFill = fillSquared;
  }

  /**
   * Only the channel is stored; the shared map is ignored.
   */
  public void setSharedInfo(String chan, Map<String, Object> shared) {
    this.chan = chan;
  }

  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    if (event.getEventId() == eventSelectInstance) {
      handleSelectImgSet((JSONObject) event.getPayload());

    } else if (event.getEventId() == eventClearInstances) {
      handleClearImgSet((JSONArray) event.getPayload());

    } else if (event.getEventId() == eventSelectLayout) {
      // defined layout should remain defined
      // it's user task to arrange a new layout
      if (currFill.getName() == null)
        return;

      JSONObject content = (JSONObject) event.getPayload();
      String lyt = content.getString("lyt");
      // Selecting the layout that is already active does nothing, so there is no resize and no
      // repeated notification.
      if (lyt.equals(currFill.getName()))
        return;

      // The fixed layout is matched by prefix, and mode receives the whole string. If no name
      // matches, currFill stays as it is, but mode(lyt), the resize and the notification still run
      // on it.
      if (lyt.equals(fillSquared.getName()))
        currFill = fillSquared;
      else if (lyt.equals(fillHorizontal.getName()))
        currFill = fillHorizontal;
      else if (lyt.equals(fillVertical.getName()))
        currFill = fillVertical;
      else if (lyt.startsWith(fillFixed.getName()))
        currFill = fillFixed;
      currFill.mode(lyt);
      // Positions are recomputed first, then the new layout name is announced.
      updateLayout(chan);
      notifyLayout();

    } else if (event.getEventId() == eventAvailImgSets) {
      // combine with hanging protocol
      ImageSetContainer c = (ImageSetContainer) event.getPayload();
      // Compared by identity: the same container instance sent again is ignored, so the template
      // and fill are not reset.
      if (c == cont)
        return;
      cont = c;
      DicomObject hp = cont.getHangingProtocol();
      Template template = resolveTemplate(hp);
      displaySetTemplate = template.templates;
      // A null fill (single display set protocol) keeps the current strategy.
      if (template.fill != null)
        currFill = template.fill;
      notifyLayout();

    } else if (event.getEventId() == eventSelectSorting) {
      // will be done by a sorter
      // DS needed to resort
      // token needed to sort
      JSONObject content = (JSONObject) event.getPayload();

      String method = content.getString("sort");
      // Display sets are reordered only when the method really changed, but notifySorting runs
      // either way.
      boolean changed = sorting.setMethod(method);
      if (changed)
        sortImageSet(chan);

      notifySorting();

    } else if (event.getEventId() == eventTokenAvail) {
      // will be done by a sorter
      sorting.token((JSONObject) event.getPayload());

    } else if (event.getEventId() == eventAttachDispSet) {
      handleAttachImgSet((Object[]) event.getPayload());

    } else if (event.getEventId() == eventInsertDispSet) {
      handleInsertImgSet((Object[]) event.getPayload());

    } else if (event.getEventId() == eventReplaceDispSet) {
      handleReplaceImgSet((Object[]) event.getPayload());

    } else if (event.getEventId() == eventHPSelected) {
      // another HP selected, fall back to the original fill strategy
      if (currFill instanceof FillByUser)
      currFill = ((FillByUser) currFill).getOrig();

    }
  }

  /**
   * The sign of dspNr picks the action: negative adds the image set, positive removes it and drops
   * that number from sorting, zero is ignored. For example, dspNr -1 adds it, and dspNr 3 deletes
   * it and calls sorting.del(3).
   */
  protected void handleSelectImgSet(JSONObject content) {
    int dspNr = content.getInt("dspNr");
    String isKey = content.getString("isKey");
    if (dspNr == 0)
      return;
    if ((isKey == null) || (cont == null))
      return;
    if (dspNr < 0)
      addImageSet(chan, isKey, content, null);
    else {
      delImageSet(chan, isKey, Collections.singletonList(content));
      sorting.del(dspNr);
    }
  }

  /**
   * Passes a null isKey, which delImageSet forwards to removeWidget and which makes it hand
   * removeDSfromHP a null list; then the tokens of every listed object are reset and sorting is
   * cleared.
   */
  protected void handleClearImgSet(JSONArray content) {
    List<JSONObject> contents = new ArrayList<JSONObject>(content.length());
    for (int i = 0; i < content.length(); i++)
      contents.add(content.getJSONObject(i));
    delImageSet(chan, null, contents);
    sorting.clear();
  }

  /**
   * Wraps the current fill only once, in a FillByUser built from the present display set widgets
   * and group descriptor. Later calls keep that wrapper, so getOrig still returns the strategy
   * that was active before the user's edits.
   */
  private void assureUserFill() {
    if (!(currFill instanceof FillByUser)) {
      IGuiRoot guiRoot = LayoutUtil.getGuiRoot(chan);
      IWidget pg = guiRoot.getPresentationGroup(chan);
      IWidget dss = LayoutUtil.getDisplaySets(pg);
      currFill = new FillByUser(currFill, dss.getChildren(), pg.getDescr());
    }
  }
  
  /**
   * Changes the method directly, without notifySorting, so listeners are not told of this switch.
   */
  private void assureNoneSorting() {
    if (!"none".equals(sorting.getCurrentMethod()))
      sorting.setMethod("none");
  }

  /**
   * Payload is [isKey, DicomObject, location String, from Double, to Double]. The local JSONObject
   * named cont hides the field: this object goes to sorting and tokens, while addImageSet still
   * reads the container field.
   */
  protected void handleAttachImgSet(Object[] content) {
    assureUserFill();
    assureNoneSorting();
    String isKey = (String) content[0];
    DicomObject dcm = (DicomObject) content[1];
    String loc = (String) content[2];
    double from = (Double) content[3];
    double to = (Double) content[4];
    JSONObject cont = new JSONObject();
    cont.put("isKey", isKey);
    cont.put("order", 0);
    ((FillByUser) currFill).extend(loc, from, to);
    ((FillByUser) currFill).linking(dcm);
    // extractTemplate may return null, in which case addImageSet uses displaySetTemplate for the
    // current group.
    addImageSet(chan, isKey, cont, extractTemplate(dcm));
  }

  /**
   * Payload is [isKey, DicomObject, xPos Double, yPos Double]; the fill is told where to insert
   * before the display sets are created.
   */
  protected void handleInsertImgSet(Object[] content) {
    assureUserFill();
    assureNoneSorting();
    String isKey = (String) content[0];
    DicomObject dcm = (DicomObject) content[1];
    double xPos = (Double) content[2];
    double yPos = (Double) content[3];
    JSONObject cont = new JSONObject();
    cont.put("isKey", isKey);
    cont.put("order", 0);
    ((FillByUser) currFill).insert(xPos, yPos);
    ((FillByUser) currFill).linking(dcm);
    addImageSet(chan, isKey, cont, extractTemplate(dcm));
  }

  /**
   * Payload is [isKey, DicomObject, display set number as a String]. dsNr -1 first resets the user
   * bounds. Bounds are marked before delDisplaySet removes the widgets. That deletion skips the
   * resize, because addImageSet resizes afterwards.
   */
  protected void handleReplaceImgSet(Object[] content) {
    assureUserFill();
    assureNoneSorting();
    String isKey = (String) content[0];
    DicomObject dcm = (DicomObject) content[1];
    String dsNrStr = (String) content[2];
    int dsNr = Integer.parseInt(dsNrStr);
    JSONObject cont = new JSONObject();
    cont.put("isKey", isKey);
    cont.put("order", 0);
    
    if (dsNr == -1)
        ((FillByUser) currFill).resetBounds();
    ((FillByUser) currFill).markDSBounds(dsNr);
    delDisplaySet(chan, dsNr, Collections.singletonList(cont), false);
    ((FillByUser) currFill).linking(dcm);
    addImageSet(chan, isKey, cont, extractTemplate(dcm));
  }

  /**
   * Layout changes are not undone; this does nothing.
   */
  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
  }

  protected IDiscardControl discard = EventManager.createDiscardControl();

  public IDiscardControl provideAccessControl() {
    return discard;
  }

  /**
   * A fill without a name (from a hanging protocol or user edits) is reported as "defined". The
   * event is persistent and sent asynchronously.
   */
  protected void notifyLayout() {
    String name = currFill.getName();
    if (name == null)
      name = "defined";
    IEvent lyt = EventManager.getInstance().createEvent(eventSelectedLayout);
    lyt.setPayload(name);
    lyt.setDestination(null, "ch." + chan + ".layout.notify");
    lyt.setPersistent(true);
    lyt.sendAsync();
  }

  protected void notifySorting() {
    IEvent srt = EventManager.getInstance().createEvent(eventSelectedSorting);
    srt.setPayload(sorting.getCurrentMethod());
    srt.setDestination(null, "ch." + chan + ".layout.notify");
    srt.setPersistent(true);
    srt.sendAsync();
  }

  /**
   * Creates the display sets for the given image set, links them into the
   * current presentation group and updates layout, sorting and tokens.
   * Without a template, the template of the presentation group is used.
   */
  protected void addImageSet(String chan, String isKey, JSONObject content,
      List<DicomObject> template) {
    // The index is zero-based; a negative value means the key is unknown, and nothing is created.
    int imageSetNrZeroBased = cont.getImageSetIdx(isKey);
    if (imageSetNrZeroBased < 0)
      return; // set not found

    IGuiRoot guiRoot = LayoutUtil.getGuiRoot(chan);
    com.dalvelia.ui.Runtime runtime = LayoutUtil.getRuntime(chan);
    IWidget pg = guiRoot.getPresentationGroup(chan);
    IWidget dss = LayoutUtil.getDisplaySets(pg);
    List<? extends IWidget> diSes = dss.getChildren();

    // New numbers continue from the container. E.g. next number 5 and a two-slot template give
    // display sets 5 and 6. Navigation links get 4 as the last existing number, and
    // updateLinks/updateSyncs get 5+2-1 = 6 as the highest.
    int displaySetNr = LayoutUtil.getNextDisplaySetNr(cont);
    int imageSetNr = imageSetNrZeroBased+1;
    
    // Both the group number and its trafoLinking come from the presentation group descriptor.
    int pgNr = (Integer) pg.getDescr().get("pgNr");
    Object[] linking = (Object[]) pg.getDescr().get("trafoLinking");

    // generate slots
    if (template == null)
      template = displaySetTemplate.get(pgNr);

    List<DicomObject> dispSets = LayoutUtil.createDisplaySets(template,
        displaySetNr, imageSetNr);
    List<DicomObject> naviLinks = currFill.resolveNaviLinks(diSes, dispSets,
        pgNr, displaySetNr - 1);
    List<DicomObject> syncLinks = currFill.resolveSyncLinks(diSes, dispSets,
        pgNr);
    RuntimeLayout.updateLinks(pg.getDescr(), naviLinks, displaySetNr
        + dispSets.size() - 1);
    RuntimeLayout.updateSyncs(pg.getDescr(), syncLinks, displaySetNr
        + dispSets.size() - 1);
    // The linking is rebuilt after the link updates, so the display sets created below see the new
    // links.
    linking = RuntimeLayout.createLinking(linking, pg.getDescr());
    // store layout into associated hanging protocol
    LayoutUtil.addDStoHP(cont, dispSets, naviLinks, syncLinks);
    // turn slots into actual display sets
    
    for (int i = 0; i < dispSets.size(); i++) {
      DicomObject dispSet = dispSets.get(i);
      // A null result stops the loop: widgets already added by this call stay, and the sorting,
      // resize and token updates below are skipped.
      IWidget ds = runtime.createDisplaySet(dispSet, cont, guiRoot.getHead(), linking, pg.getDescr());
      if (ds == null)
        return; // problems
      dss.addWidget(ds);
    }
    
    // The set is registered with sorting before reorder, so it takes its sorted place among the
    // others.
    sorting.add(displaySetNr, content);
    sorting.reorder(dss);
    // resize all
    resizeDisplaySets(diSes, pgNr);
    // show display sets including overlays
    guiRoot.setPresentationGroup(chan, pg);
    // set a initial params for new image set

    LayoutUtil.updateTF(chan, cont);
    LayoutUtil.updateMsk(chan, cont);
    // The tokens of the new set are tied to its first display set number.
    LayoutUtil.updateTokens(chan, content, displaySetNr);
    
  }

  /**
   * The order is: remove the widgets, update the protocol, resize, relink, show. finish() is
   * called on the removed widgets only after the group is shown again, and the tokens of each
   * removed entry are reset with -1.
   */
  protected void delImageSet(String chan, String isKey,
      List<JSONObject> contents) {
    // need to retrieve the associated display sets and clear them
    // then run a resize on all remaining
    IGuiRoot guiRoot = LayoutUtil.getGuiRoot(chan);
    IWidget pg = guiRoot.getPresentationGroup(chan);
    int pgNr = (Integer) pg.getDescr().get("pgNr");
    IWidget dss = LayoutUtil.getDisplaySets(pg);
    List<? extends IWidget> diSes = dss.getChildren();

    List<IWidget> wigs = LayoutUtil.removeWidget(dss, isKey);
    LayoutUtil.removeDSfromHP(cont, isKey == null ? null : wigs);

    // resize all
    resizeDisplaySets(diSes, pgNr);
    // After removal the highest number still in use is next number minus one; link and sync tables
    // are trimmed to it.
    int maxDisplaySetNr = LayoutUtil.getNextDisplaySetNr(cont) - 1;
    RuntimeLayout.updateLinks(pg.getDescr(), currFill.resolveNaviLinks(diSes, null,
        pgNr, diSes.size()), maxDisplaySetNr);
    RuntimeLayout.updateSyncs(pg.getDescr(), currFill.resolveSyncLinks(diSes, null,
        pgNr), maxDisplaySetNr);
    // show display sets
    guiRoot.setPresentationGroup(chan, pg);
    for (int i = 0; i < wigs.size(); i++)
      wigs.get(i).finish();

    LayoutUtil.updateTF(chan, cont);
    LayoutUtil.updateMsk(chan, cont);
    // throw away old
    for (int i = 0; i < contents.size(); i++)
      LayoutUtil.updateTokens(chan, contents.get(i), -1);
  }

  /**
   * Same sequence as delImageSet, but widgets are selected by display set number. -1 makes it hand
   * removeDSfromHP a null list. resize=false leaves the positions for the caller to recompute.
   */
  protected void delDisplaySet(String chan, int dsNr, List<JSONObject> contents, boolean resize) {
      // need to retrieve the associated display sets and clear them
      // then run a resize on all remaining
      IGuiRoot guiRoot = LayoutUtil.getGuiRoot(chan);
      IWidget pg = guiRoot.getPresentationGroup(chan);
      int pgNr = (Integer) pg.getDescr().get("pgNr");
      IWidget dss = LayoutUtil.getDisplaySets(pg);
      List<? extends IWidget> diSes = dss.getChildren();

      List<IWidget> wigs = LayoutUtil.removeWidget(guiRoot, dss, dsNr);
      LayoutUtil.removeDSfromHP(cont, dsNr == -1 ? null : wigs);

      // resize all
      if (resize)
          resizeDisplaySets(diSes, pgNr);
      int maxDisplaySetNr = LayoutUtil.getNextDisplaySetNr(cont) - 1;
      RuntimeLayout.updateLinks(pg.getDescr(), currFill.resolveNaviLinks(diSes, null,
          pgNr, diSes.size()), maxDisplaySetNr);
      RuntimeLayout.updateSyncs(pg.getDescr(), currFill.resolveSyncLinks(diSes, null,
          pgNr), maxDisplaySetNr);
      // show display sets
      guiRoot.setPresentationGroup(chan, pg);
      for (int i = 0; i < wigs.size(); i++)
        wigs.get(i).finish();

      LayoutUtil.updateTF(chan, cont);
      LayoutUtil.updateMsk(chan, cont);
      // throw away old
      for (int i = 0; i < contents.size(); i++)
        LayoutUtil.updateTokens(chan, contents.get(i), -1);
    }

  /**
   * Reordering comes before resizing, so the fill places the widgets in their new order.
   */
  protected void sortImageSet(String chan) {
    IGuiRoot guiRoot = LayoutUtil.getGuiRoot(chan);
    IWidget pg = guiRoot.getPresentationGroup(chan);
    int pgNr = (Integer) pg.getDescr().get("pgNr");
    IWidget dss = LayoutUtil.getDisplaySets(pg);
    List<? extends IWidget> diSes = dss.getChildren();
    sorting.reorder(dss);
    resizeDisplaySets(diSes, pgNr);
    guiRoot.setPresentationGroup(chan, pg);
  }

  /**
   * Only reruns the current fill on the existing display sets; no widgets are added or removed.
   */
  protected void updateLayout(String chan) {
    IGuiRoot guiRoot = LayoutUtil.getGuiRoot(chan);
    IWidget pg = guiRoot.getPresentationGroup(chan);
    int pgNr = (Integer) pg.getDescr().get("pgNr");
    IWidget dss = LayoutUtil.getDisplaySets(pg);
    List<? extends IWidget> diSes = dss.getChildren();
    resizeDisplaySets(diSes, pgNr);
    guiRoot.setPresentationGroup(chan, pg);
  }

  protected void resizeDisplaySets(List<? extends IWidget> diSes, int pgNr) {
    // Reads currFill once into a local; a null strategy leaves the positions untouched.
    IFillStrategy curr = currFill;
    if (curr != null)
      curr.fill(diSes, pgNr);
  }

  /**
   * With more than one item in the display sets sequence, display sets are grouped by presentation
   * group. Groups are looked up as 1 to groups.size(). Each group keeps only the leading run whose
   * image set number equals the first entry's, so numbers 1,1,2,1 keep the first two. Otherwise
   * group 1 gets the single item and the fill stays null.
   */
  protected Template resolveTemplate(DicomObject hp) {
    Map<Integer, List<DicomObject>> template = new HashMap<Integer, List<DicomObject>>();
    IFillStrategy fill = null;
    // use just the first list
    DicomElement dss = hp.get(0x00720200);
    if (dss.countItems() > 1) {
      IntHashtable<List<DicomObject>> groups = HPUtils.getDisplaySets(hp);
      int pgSize = groups.size();
      for (int pgNr = 1; pgNr < pgSize + 1; pgNr++) {
        List<DicomObject> templ = new ArrayList<DicomObject>();
        List<DicomObject> pg = groups.get(pgNr);
        int imgSetNr = pg.get(0).getInt(0x00720032);
        for (int dsIdx = 0; dsIdx < pg.size(); dsIdx++) {
          // ignore DS of other Image Sets than first one
          if (imgSetNr != pg.get(dsIdx).getInt(0x00720032))
            break;
          templ.add(pg.get(dsIdx));
        }
        template.put(pgNr, templ);
      }
      // The protocol-driven fill gets the templates plus two further sequences of the hanging
      // protocol.
      fill = new FillByHangingProtocol(template, hp
          .get(0x00720214), hp
          .get(0x00720210));
    } else
      template.put(1, Collections.singletonList(dss.getDicomObject()));
    return new Template(template, fill);
  }

  /**
   * A full hanging protocol supplies the display sets of group 1. Otherwise the last Image Type
   * value builds a one-box template for "DVR" or "2D". Other values are printed, and they, like a
   * missing Image Type, return null.
   */
  protected List<DicomObject> extractTemplate(DicomObject dcm) {
    List<DicomObject> template = null;  
    DicomElement dsSeq = dcm.get(0x00720200);
    if (dsSeq != null) // complete HP
      template = HPUtils.getDisplaySets(dcm, 1);
      else {
        // decide between DVR and 2D by the last image type value
        String[] imgType = dcm.getStrings(0x00080008);
        if (imgType != null) {
          // E.g. Image Type values ending in "DVR" give renMode "DVR".
          String renMode = imgType[imgType.length-1];
          if ("DVR".equals(renMode)) {
            DicomObject ds = new BasicDicomObject();
            DicomElement ibxs = ds.putSequence(0x00720300);
            DicomObject ibx = ibxs.addDicomObject(new BasicDicomObject());
            ibx.putInt(0x00720302, VR.US, 1);
            // A single image box with bounds 0,0 to 1,1.
            ibx.putDoubles(0x00720108, VR.FD, new double[] {0., 0., 1., 1.});
            ibx.putString(0x00720304, VR.CS, "PROCESSED");
            
            ds.putString(0x00720510, VR.CS, "3D_RENDERING");
            ds.putStrings(0x00720700, VR.CS, new String[] {"L", "F"});
            ds.putString(0x00720520, VR.CS, "VOLUME");
            
            template = Collections.singletonList(ds);
          } else if ("2D".equals(renMode)) {
            DicomObject ds = new BasicDicomObject();
            DicomElement ibxs = ds.putSequence(0x00720300);
            DicomObject ibx = ibxs.addDicomObject(new BasicDicomObject());
            ibx.putInt(0x00720302, VR.US, 1);
            ibx.putDoubles(0x00720108, VR.FD, new double[] {0., 0., 1., 1.});
            ibx.putString(0x00720304, VR.CS, "TILED");
            
            // A tiled box with one tile in each direction.
            ibx.putInt(0x00720306, VR.US, 1);
            ibx.putInt(0x00720308, VR.US, 1);
            
            template = Collections.singletonList(ds);
          } else {
            System.out.println("LayoutHandler: unknown renderer requested: " + renMode);
          }
        }
      }
    return template;
  }
}
