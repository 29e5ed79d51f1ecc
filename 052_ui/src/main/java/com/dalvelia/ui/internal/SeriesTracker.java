/*
 * Keeps a sorted list with one series per hanging-protocol entry, plus a cursor into it, so
 * next/previous series actions can step through the series and load each one. A showData request,
 * unless it contains gui=false, is remembered and used to place the cursor. When a non-Startup HP
 * is selected, the list is requested from the channel's hp.handler, and the collectedHPs reply
 * rebuilds the list, resets the cursor and reapplies the remembered request. Stepping wraps around
 * and sends showData plus a persistent selection notice, after waiting for the list if it is not
 * there yet.
 */
package com.dalvelia.ui.internal;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesTracker implements IDynamicEventHandler {

  protected static final int eventShowData = EventManager.getEventId("showData");
  protected static final int eventHPSelected = EventManager.getEventId("hp.selected");
  protected static final int eventHPUpdated = EventManager.getEventId("hp.updated");

  protected static final int eventCollectHPs = EventManager.getEventId("collectHps");
  protected static final int eventCollectedHPs = EventManager.getEventId("collectedHPs");

  protected static final int eventPrevSeries = EventManager.getEventId("action.series.back");
  protected static final int eventNextSeries = EventManager.getEventId("action.series.next");
  protected static final int eventSelectSeries = EventManager.getEventId("action.series.select");

  protected String chan;

  /**
   * Monitor on which assureSortedSers waits and on which handleCollectedHPs calls notifyAll once a
   * new list is set.
   */
  protected Object sortedSersSync = new Object();
  protected List<Series> sortedSers;
  protected int currSer = 0;
  /**
   * Last accepted showData request, reapplied when the list arrives or an HP is selected.
   */
  protected String initialDisplay;

  public void setSharedInfo(String chan, Map<String, Object> shared) {
    this.chan = chan;
  }

  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    if (event.getEventId() == eventShowData) {
      String pl = extract(event.getPayload());
      if ((pl != null) && pl.contains("gui=false")) return;
      initialDisplay = pl;
      handleShowData(initialDisplay);
    } else if (event.getEventId() == eventHPSelected) {
      ImageSetContainer cont = (ImageSetContainer) event.getPayload();
      if ("Startup".equals(cont.getHangingProtocol().getString(Tag.HangingProtocolName))) return;
      if (cont.createGui()) {
        requestSortedSers();
      }
      handleShowData(initialDisplay);
    } else if (event.getEventId() == eventHPUpdated) {
      // HP updates are ignored
    } else if (event.getEventId() == eventCollectedHPs) {
      handleCollectedHPs((JSONObject)event.getPayload());
      // Every refreshed list resets the cursor to the first series, then applies the stored request.
      currSer = 0;
      handleShowData(initialDisplay);
    } else if (event.getEventId() == eventNextSeries) {
      assureSortedSers();
      // Wraps forward: with 4 series, index 3 goes to 0.
      currSer = (currSer + 1) % sortedSers.size();
      showCurrent();
    } else if (event.getEventId() == eventPrevSeries) {
      assureSortedSers();
      // Adding the size first keeps the operand non-negative: index 0 of 4 becomes (0+3)%4 = 3.
      currSer = (currSer + sortedSers.size() - 1) % sortedSers.size();
      showCurrent();
    }
  }

  /**
   * Returns a String payload as it is, or the first non-null list entry not starting with "hp=";
   * list entries are cast to String, so other element types throw.
   */
  private String extract(Object pl) {
    if (pl == null) return null;
    if (pl instanceof String) return (String)pl;
    if (pl instanceof List<?>) {
      List<String> list = (List<String>)pl;
      for (int i = 0; i < list.size(); i++) {
        String l = list.get(i);
        if ((l != null) && !l.startsWith("hp=")) {
          return list.get(i);
        }
      }
    }
    return null;
  }

  /**
   * Takes the sty= and ser= values up to the next '&' or the end, so "sty=1.2&ser=3.4" gives "1.2"
   * and "3.4". The cursor moves to the first series matching every given value; an absent key
   * matches any series, and no match leaves the cursor where it was.
   */
  protected void handleShowData(String request) {
    if ((request == null) || (sortedSers == null)) return;
    int styIdx = request.indexOf("sty=");
    String styUid = (styIdx >= 0) ?
      request.substring(styIdx + "sty=".length(), getDelimiterOrEnd(request, "&", styIdx)) : null;
    int serIdx = request.indexOf("ser=");
    String serUid = (serIdx >= 0) ?
      request.substring(serIdx + "ser=".length(), getDelimiterOrEnd(request, "&", serIdx)) : null;
    for (int i = 0; i < sortedSers.size(); i++) {
      Series ser = sortedSers.get(i);
      if ((styUid == null || styUid.equals(ser.styUid)) &&
          (serUid == null || serUid.equals(ser.serUid))) {
        currSer = i;
        return;
      }
    }
  }
  private int getDelimiterOrEnd(String str, String tok, int frIdx) {
    int end = str.indexOf(tok, frIdx);
    if (end < 0) {
      end = str.length();
    }
    return end;
  }

  /**
   * Builds one Series per key of "hps". From that key's HP array it keeps the first entry, or the
   * last one named "One up", and absent UIDs become the text "null".
   */
  protected void handleCollectedHPs(JSONObject payload) {
    List<Series> newSortedSers = new ArrayList<Series>();
    JSONObject allDat = payload.getJSONObject("dat");
    JSONObject allHps = payload.getJSONObject("hps");
    Iterator<String> itrHps = allHps.keys();
    while (itrHps.hasNext()) {
      String id = itrHps.next();
      JSONArray hps = allHps.getJSONArray(id);
      // extract the sty/ser
      String styUid = null;
      String serUid = null;
      String hpName = null;
      for (int h = 0; h < hps.length(); h++) {
        JSONObject hp = hps.getJSONObject(h);
        String hpN = hp.getString("name");
        if ((null == hpName) || "One up".equals(hpN)) {
          styUid = hp.optString("sty", "null");
          serUid = hp.optString("ser", "null");
          hpName = hpN;
        }
      }
      // extract the data for sty/ser
      JSONObject sty = allDat.getJSONObject(styUid);
      String styDate = sty.optString(DcmUtils.toHexTag(Tag.StudyDate), "");
      JSONObject sers = sty.getJSONObject("sers");
      JSONObject ser = sers.optJSONObject(serUid);
      String serDate = (ser != null) ?
        ser.optString(DcmUtils.toHexTag(Tag.SeriesDate), null) : null;
      String serDesc = (ser != null) ?
        ser.optString(DcmUtils.toHexTag(Tag.SeriesDescription), null) : null;

      if (serDesc == null) {
        // Placeholder so the series still orders by description; it sorts after any description
        // whose first character comes before 'Z'.
        serDesc = "ZZZ" + serUid;
      }

      newSortedSers.add(new Series(styUid, styDate, serUid, serDate, serDesc, hpName));
    }
    // The list is sorted before it is published, so readers never see it partly ordered.
    Collections.sort(newSortedSers);
    sortedSers = newSortedSers;
    synchronized (sortedSersSync) {
      sortedSersSync.notifyAll();
    }
  }

  protected void showCurrent() {
    Series ser = sortedSers.get(currSer);
    String se = (ser.serUid != null) ?
      ("&ser=" + ser.serUid) : "";
    // For example "sty=A&ser=B&hp=One up"; the ser part is dropped when the series UID is null.
    String load = "sty=" + ser.styUid + se + "&hp=" +ser.hp;
    // fire showData
    IEvent e = EventManager.getInstance().createEvent(eventShowData);
    e.setPayload(load);
    e.setDestination(null, "ch." + chan + ".data.handler");
    e.setDiscardInfo(EventDiscardInfo.Progress);
    e.sendAsync();
    // notify also about operation performed
    JSONObject sel = new JSONObject();
    sel.put("sty", ser.styUid);
    sel.put("ser", ser.serUid);
    sel.put("hp", ser.hp);
    IEvent s = EventManager.getInstance().createEvent(eventSelectSeries);
    s.setPayload(sel);
    s.setDestination(null, "ch." + chan + ".tracker.series.notify");
    s.setDiscardInfo(EventDiscardInfo.Progress);
    s.setPersistent(true);
    s.sendAsync();
  }

  /**
   * Sends the request only while no list is held; the answer arrives later as a collectedHPs
   * event.
   */
  protected void requestSortedSers() {
    if (sortedSers != null) return;
    IEvent e = EventManager.getInstance().createEvent(eventCollectHPs);
    e.setDestination(null, "ch." + chan + ".hp.handler");
    e.sendAsync();
  }

  /**
   * Blocks the caller for at most 10 seconds until handleCollectedHPs publishes a list; the second
   * check inside the lock returns at once if the list arrived in the meantime. If the list is
   * still absent after the wait, a RuntimeException ends the step action.
   */
  protected void assureSortedSers() {
    if (sortedSers != null) return;
    synchronized (sortedSersSync) {
      if (sortedSers != null) return;
      try {
        sortedSersSync.wait(10000);
      } catch (Throwable ex) {
      }
      if (sortedSers == null) {
        throw new RuntimeException("{" + EventManager.getInstance() + "} WARN: SeriesTracker not initialized.");
      }
    }
  }

  protected static class Series implements Comparable<Series> {
    protected String styUid, styDate, serUid, serDate, serDesc, hp;

    public Series(String styUid, String styDate, String serUid, String serDate, String serDesc, String hp) {
      this.styUid = styUid;
      this.styDate = styDate;
      this.serUid = serUid;
      this.serDate = serDate;
      this.serDesc = serDesc;
      this.hp = hp;
    }

    /**
     * Orders the most recent study first, with an empty study date last. Next come series without
     * a date ahead of dated ones, then the newer series date first, then descriptions in ascending
     * order, so "AX" comes before "CT".
     */
    public int compareTo(Series o) {
      // most recent study first
      int diff = o.styDate.compareTo(styDate);
      if (diff != 0) return diff;
      if ((serDate == null) && (o.serDate != null)) {
        diff = -1;
      } else if ((serDate != null) && (o.serDate == null)) {
        diff = 1;
      } else if ((serDate == null) && (o.serDate == null)) {
        diff = 0;
      } else {
        diff = o.serDate.compareTo(serDate);
      }
      if (diff != 0) return diff;
      if ((serDesc != null) && (o.serDesc != null)) {
        diff = -o.serDesc.compareTo(serDesc);
      } else {
        diff = 0;
      }
      return diff;
    }
  }

  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }

  /**
   * No access control is provided by this handler.
   */
  public IDiscardControl provideAccessControl() { return null; }
}
