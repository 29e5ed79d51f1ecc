/*
 * Collects analysis markers of seven kinds (seizures, patterns, aeeg values, background
 * frequencies, burst suppression, bpm, sleep stages) plus user markers, and serves them as JSON
 * for the renderers. Markers arrive either from JSON result replies through appendResults or from
 * a structured-report tree through create, and fillSR writes them back into such a tree. Seizures
 * and user markers are also kept in one begin-sorted editable list and an id hash, so they can be
 * looked up and edited. Two counters, ticketData and ticketMeta, go up on each change, so readers
 * can tell when to fetch again.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.icons.IconsAccess;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Tcoord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * appendResults, addSeizure, addEntry, modifyEntry and the seizure update methods are synchronized
 * on this instance, but create, deleteEntry and the getters are not.
 */
public class Markers {

  /**
   * A null list means no results of this kind have arrived yet. getAppliedAlgorithms reports a
   * kind as applied once its list is non-null, even if the list is empty.
   */
  private List<MarkerSeizure> seizures;

  private List<MarkerPattern> patterns;

  private List<MarkerAieeg> aeegs;

  private List<MarkerFrequency> freqs;

  private List<MarkerBurstSuppression> bursts;

  private List<MarkerBpm> bpms;

  private List<MarkerSleepStages> sleeps;

  /**
   * Unlike the other lists this one starts non-null, so appendMarkers, addEntry and modifyEntry
   * use it without a null check, and getAppliedAlgorithms never lists it.
   */
  private List<MarkerUser> markers = new ArrayList<>();

  private boolean createdFromSR;

  private boolean modified;

  private long totalTimeMillis;

  private long acquisitionTimeMillis;

  private long progressTimeMillis;

  private String error;

  /**
   * Holds the same seizure and user marker objects as their own lists, sorted by begin, and
   * userEditableHash maps each marker's getId() string to it. Nothing in this class removes
   * entries from either.
   */
  private List<Marker> userEditableList = new ArrayList<>();
  private HashMap<String, Marker> userEditableHash = new HashMap<>();

  /**
   * Deleted ids map to true here while their markers stay in every list. This is separate from the
   * per-seizure flag set by toggleSeizureDeleted.
   */
  private JSONObject deletedEntries = new JSONObject();

  /**
   * The position of each entry equals its "id" field, because ids are counted from 0 in insertion
   * order. setTypeSelectedForNeuroRenderer relies on this and indexes by id.
   */
  private JSONArray selectedTypesNeuroRenderer;

  /**
   * Orders by begin only. Long.compare avoids the overflow a subtraction could cause, and
   * List.sort is stable, so markers with equal begins keep their insertion order.
   */
  private Comparator<Marker> sorter = new Comparator<Marker>() {

    @Override
    public int compare(Marker o1, Marker o2) {
      return Long.compare(o1.getBegin(), o2.getBegin());
    }

  };

  /**
   * A single counter is shared by every marker kind, so each marker built here gets a number that
   * no other marker in this instance has.
   */
  private int id;

  /**
   * Callers compare a ticket they stored earlier with the current one to detect changes.
   * ticketMeta also rises on type selection, delete and restore, which leave ticketData unchanged.
   */
  private int ticketData;
  private int ticketMeta;

  /**
   * Entry 0 is "All types" (prefix '0', type -1, unselected). Then comes one selected entry per
   * MarkerSeizure.Types element with prefix '1' and type set to its index, and finally "Undefined"
   * with prefix '7'. With five types the ids are 0, 1 to 5, and 6. Only indices 0 to 3 get the
   * icons seizure_0 to seizure_3.
   */
  public Markers() {
    int typeId = 0;
    selectedTypesNeuroRenderer = new JSONArray();
    selectedTypesNeuroRenderer.put(createTypeEntry(typeId++, '0', -1, "All types", "all", false));
    for(int i=0;i<MarkerSeizure.Types.length;i++) {
      String name = MarkerSeizure.Types[i].meaning;
      String iconName = "undefined";
      if(i <= 3) iconName = "seizure_" + i;
      selectedTypesNeuroRenderer.put(createTypeEntry(typeId++, '1', i, name, iconName));
    }
    selectedTypesNeuroRenderer.put(createTypeEntry(typeId++, '7', -1, "Undefined", "undefined"));
  }

  public boolean isCreatedFromSR() {
    return createdFromSR;
  }

  public boolean isModified() {
    return modified;
  }

  private JSONObject createTypeEntry(int id, char idPrefix, int type, String name, String icon) {
    return createTypeEntry(id, idPrefix, type, name, icon, true);
  }

  /**
   * The short icon name is replaced by the string the icon cache returns for the classpath
   * resource icons/marker_<icon>.svg with the "png" argument. The five-argument overload passes
   * sel as true.
   */
  private JSONObject createTypeEntry(int id, char idPrefix, int type, String name, String icon, boolean sel) {
    IIconsCache cache = IconsAccess.getIcons();
    icon = cache.getEnabledAsString(getClass().getClassLoader(), "icons/marker_" + icon + ".svg", "png");
    JSONObject obj = new JSONObject();
    obj.put("id", id);
    obj.put("idPrefix", idPrefix);
    obj.put("type", type);
    obj.put("name", name);
    obj.put("icon", icon);
    obj.put("sel", sel);
    return obj;
  }

  /**
   * If the reply has no "results" object, appendResults receives null and only the tickets change.
   */
  public void append(JSONObject reply) {
    JSONObject results = reply.optJSONObject("results");
    appendResults(results);
  }

  /**
   * Both tickets go up even for null or empty results, so each call signals a change. Only
   * seizures and user markers feed the editable list, so only they can trigger its re-sort.
   */
  public synchronized void appendResults(JSONObject results) {
    if(results != null && results.length() > 0) {
      boolean isUserEditableListInvalid = false;
      if(appendSeizures(results.optJSONArray("seizures-detections")))
        isUserEditableListInvalid = true;
      appendPatterns(results.optJSONArray("pattern-detections"));
      appendAeegs(results.optJSONArray("aeeg-values"));
      appendFreqs(results.optJSONArray("bgfrequency-values"));
      appendBursts(results.optJSONArray("continuity-values"));
      appendBpms(results.optJSONArray("bpm-values"));
      appendSleepStages(results.optJSONArray("sleepstages"));
      if(appendMarkers(results.optJSONArray("markers")))
        isUserEditableListInvalid = true;
      if(isUserEditableListInvalid) sortUserEditableList();
    }
    ticketData++;
    ticketMeta++;
  }

  /**
   * A null array returns false and leaves the list untouched. A non-null empty array still creates
   * an empty list, which then counts as applied, and returns false. The entries added here are not
   * sorted.
   */
  private boolean appendSeizures(JSONArray results) {
    if(results == null) return false;
    if(seizures == null) seizures = new ArrayList<>();
    if(results.length() == 0) return false;
    for(int i=0;i<results.length();i++) {
      MarkerSeizure marker = new MarkerSeizure(id++, results.getJSONObject(i));
      seizures.add(marker);
      userEditableList.add(marker);
      userEditableHash.put(marker.getId(), marker);
    }
    return true;
  }

  private boolean appendPatterns(JSONArray results) {
    if(results == null) return false;
    if(patterns == null) patterns = new ArrayList<>();
    if(results.length() == 0) return false;
    for(int i=0;i<results.length();i++)
      patterns.add(new MarkerPattern(id++, results.getJSONObject(i)));
    return true;
  }

  private boolean appendAeegs(JSONArray results) {
    if(results == null) return false;
    if(aeegs == null) aeegs = new ArrayList<>();
    if(results.length() == 0) return false;
    // The aeeg, frequency, burst and bpm entries are each built from an inner JSONArray row, while
    // seizures, patterns, sleep stages and user markers are built from JSONObjects.
    for(int i=0;i<results.length();i++)
      aeegs.add(new MarkerAieeg(id++, results.getJSONArray(i)));
    return true;
  }

  private boolean appendFreqs(JSONArray results) {
    if(results == null) return false;
    if(freqs == null) freqs = new ArrayList<>();
    if(results.length() == 0) return false;
    for(int i=0;i<results.length();i++)
      freqs.add(new MarkerFrequency(id++, results.getJSONArray(i)));
    return true;
  }

  private boolean appendBursts(JSONArray results) {
    if(results == null) return false;
    if(bursts == null) bursts = new ArrayList<>();
    if(results.length() == 0) return false;
    for(int i=0;i<results.length();i++)
      bursts.add(new MarkerBurstSuppression(id++, results.getJSONArray(i)));
    return true;
  }

  private boolean appendBpms(JSONArray results) {
    if(results == null) return false;
    if(bpms == null) bpms = new ArrayList<>();
    if(results.length() == 0) return false;
    for(int i=0;i<results.length();i++)
      bpms.add(new MarkerBpm(id++, results.getJSONArray(i)));
    return true;
  }

  private boolean appendSleepStages(JSONArray results) {
    if(results == null) return false;
    if(sleeps == null) sleeps = new ArrayList<>();
    if(results.length() == 0) return false;
    for(int i=0;i<results.length();i++) {
      MarkerSleepStages marker = new MarkerSleepStages(id++, results.getJSONObject(i));
      sleeps.add(marker);
    }
    return true;
  }

  /**
   * No list is created here because markers is never null.
   */
  private boolean appendMarkers(JSONArray results) {
    if(results == null || results.length() == 0) return false;
    for(int i=0;i<results.length();i++) {
      MarkerUser marker = new MarkerUser(id++, results.getJSONObject(i));
      markers.add(marker);
      userEditableList.add(marker);
      userEditableHash.put(marker.getId(), marker);
    }
    return true;
  }

  /**
   * Rewrites the caller's JSON in place, replacing short keys with long ones and setting MarkerID
   * to -1. For example, {"b":1000,"e":2000,"t":[1,2]} becomes
   * {"MarkerID":-1,"Begin":1000,"End":2000,"Type":[1,2]}, where Type is an int array. A scalar t
   * stays a single int.
   */
  public synchronized MarkerSeizure addSeizure(JSONObject json) {
    if(seizures == null) seizures = new ArrayList<>();
    json.put("MarkerID", -1);
    if(json.has("b")) {json.put("Begin", json.getLong("b")); json.remove("b");}
    if(json.has("e")) {json.put("End", json.getLong("e")); json.remove("e");}
    if(json.has("c")) {json.put("Comment", json.getString("c")); json.remove("c");}
    if(json.has("t")) {
      Object tObj = json.get("t");
      if(tObj instanceof JSONArray) {
        JSONArray ja = (JSONArray) tObj;
        int[] ia = new int[ja.length()];
        for(int i=0;i<ia.length;i++) ia[i] = ja.getInt(i);
        json.put("Type", ia);
      } else json.put("Type",  json.getInt("t"));
      json.remove("t");
    }
    MarkerSeizure marker = new MarkerSeizure(id++, json);
    seizures.add(marker);
    userEditableList.add(marker);
    userEditableHash.put(marker.getId(), marker);
    sortSeizures();
    sortUserEditableList();
    modified = true;
    ticketData++;
    ticketMeta++;
    return marker;
  }

  public synchronized void updateSeizure(JSONObject json) {
    modifyEntry(json);
  }

  /**
   * The content is read before toggling and then passed back through modifyEntry, which needs "id"
   * and "b" keys in it. An unknown id gives a NullPointerException on marker, and a user marker id
   * fails the cast.
   */
  public synchronized void toggleSeizureDeleted(String id) {
    MarkerSeizure marker = (MarkerSeizure) userEditableHash.get(id);
    JSONObject json = (JSONObject) marker.getContent();
    marker.toggleDeleted();
    modifyEntry(json);
  }

  private void sortUserEditableList() {
    userEditableList.sort(sorter);
  }

  private void sortSeizures() {
    seizures.sort(sorter);
  }

  /**
   * Uses the range 0 to Long.MAX_VALUE, so only entries ending before 0 are left out. Seizures and
   * user markers share the single key "ALL".
   */
  public JSONObject getEntriesForNeuroMarkerRenderer() {
    JSONObject result = new JSONObject();
    getEntries(result, 0, Long.MAX_VALUE, userEditableList, "ALL");
    return result;
  }

  /**
   * Returns seizures and user markers overlapping the range, with the meta block added first.
   */
  public JSONObject getEntriesForNeuroRenderer(long begin, long end) {
    JSONObject result = new JSONObject();
    getMeta(result);
    getEntries(result, begin, end, seizures, "seizures");
    getEntries(result, begin, end, markers, "markers");
    return result;
  }

  public JSONObject getEntriesForNeuroTrendRenderer(long begin, long end) {
    JSONObject result = new JSONObject();
    getMeta(result);
    getEntries(result, begin, end, seizures, "seizures");
    getEntries(result, begin, end, patterns, "patterns");
    getEntries(result, begin, end, aeegs, "aeegs");
    getEntries(result, begin, end, freqs, "freqs");
    getEntries(result, begin, end, bursts, "bursts");
    getEntries(result, begin, end, bpms, "bpms");
    getEntries(result, begin, end, sleeps, "sleeps");
    return result;
  }

  /**
   * Returns a new list holding the same marker objects. It is empty when no seizures exist.
   */
  public List<MarkerSeizure> getSeizures() {
    ArrayList<Marker> result = new ArrayList<>();
    getEntries(result, 0, Long.MAX_VALUE, seizures, "seizures");
    ArrayList<MarkerSeizure> ret = new ArrayList<>();
    for(int i=0;i<result.size();i++)
      ret.add((MarkerSeizure) result.get(i));
    return ret;
  }

  public JSONObject getSeizuresAsJson() {
    JSONObject result = new JSONObject();
    getEntries(result, 0, Long.MAX_VALUE, seizures, "seizures");
    return result;
  }

  /**
   * The error key is written only when the error is non-empty.
   */
  private void getMeta(JSONObject result) {
    JSONObject meta = new JSONObject();
    result.put("meta", meta);
    meta.put("createdFromSR", createdFromSR);
    meta.put("modified", modified);
    meta.put("progress", getProgressTimeMillis());
    if(error != null && error.length() > 0) meta.put("error", error);
  }

  // entries are sorted by begin, so the scan stops at the first one starting after the range
  private void getEntries(JSONObject result, long begin, long end, List<? extends Marker> entries, String key) {
    // The key is set before the null check, so the result always holds an array, possibly empty.
    // An entry is included when it overlaps the inclusive range. For the range 100 to 200, an
    // entry from 10 to 90 is skipped, one from 50 to 120 is included, and one starting at 201 ends
    // the scan.
    JSONArray array = new JSONArray();
    result.put(key, array);
    if(entries == null) return;
    int n = entries.size();
    for(int i=0;i<n;i++) {
      Marker entry = entries.get(i);
      if(entry.getEnd() < begin) continue;
      if(entry.getBegin() > end) return;
      array.put(entry.getContent());
    }
  }

  /**
   * Applies the same overlap and early-stop rule but collects marker objects, and the key is
   * unused.
   */
  private void getEntries(List<Marker> result, long begin, long end, List<? extends Marker> entries, String key) {
    if(entries == null) return;
    int n = entries.size();
    for(int i=0;i<n;i++) {
      Marker entry = entries.get(i);
      if(entry.getEnd() < begin) continue;
      if(entry.getBegin() > end) return;
      result.add(entry);
    }
  }

  /**
   * Only seizures and user markers are in the hash, so other kinds return null.
   */
  public Marker getEntry(String id) {
    return userEditableHash.get(id);
  }

  /**
   * Both getters return the same live array, so a selection change shows in both.
   */
  public JSONArray getSelectedTypesForNeuroRenderer() {
    return selectedTypesNeuroRenderer;
  }

  public JSONArray getSelectedTypesForNeuroTrendRenderer() {
    return selectedTypesNeuroRenderer;
  }

  /**
   * id is the array index, and an index out of range throws from getJSONObject.
   */
  public void setTypeSelectedForNeuroRenderer(int id, boolean sel) {
    selectedTypesNeuroRenderer.getJSONObject(id).put("sel", sel);
    ++ticketMeta;
  }

  /**
   * Maps the short keys id, b and e to MarkerID, Begin and End. A missing key throws from
   * JSONObject.get. The seizure list is not touched, so only the user marker and editable lists are
   * re-sorted.
   */
  public synchronized void addEntry(JSONObject jsonMarker) {
    jsonMarker.put("MarkerID", jsonMarker.get("id"));
    jsonMarker.put("Begin", jsonMarker.get("b"));
    jsonMarker.put("End", jsonMarker.get("e"));
    jsonMarker.remove("id");
    jsonMarker.remove("b");
    jsonMarker.remove("e");
    MarkerUser marker = new MarkerUser(id++, jsonMarker);
    markers.add(marker);
    userEditableList.add(marker);
    userEditableHash.put(marker.getId(), marker);
    markers.sort(sorter);
    sortUserEditableList();
    modified = true;
    ticketData++;
    ticketMeta++;
  }

  /**
   * Requires "id" and "b" in the JSON. The content is replaced as a whole, and lists are re-sorted
   * only when begin changes, because the sorter ignores end. Moving begin from 500 to 700
   * re-sorts, while changing only end from 900 to 950 does not.
   */
  public synchronized void modifyEntry(JSONObject jsonMarker) {
    String id = jsonMarker.getString("id");
    MarkerExplicitTime existing = (MarkerExplicitTime) getEntry(id);
    long oldBegin = existing.getBegin();
    long newBegin = jsonMarker.getLong("b");
    existing.setContent(jsonMarker);
    if(oldBegin != newBegin) {
      if(seizures != null) sortSeizures();
      markers.sort(sorter);
      sortUserEditableList();
    }
    modified = true;
    ticketData++;
    ticketMeta++;
  }

  /**
   * Only ticketMeta changes here. restoreEntry leaves modified set.
   */
  public void deleteEntry(String id) {
    deletedEntries.put(id, true);
    modified = true;
    ticketMeta++;
  }

  public void restoreEntry(String id) {
    deletedEntries.remove(id);
    ticketMeta++;
  }

  /**
   * Tickets go up only on a real transition, so repeated calls send no new signal.
   */
  public void setModified() {
    if(modified) return;
    modified = true;
    ticketData++;
    ticketMeta++;
  }

  public void resetModified() {
    if(!modified) return;
    modified = false;
    ticketData++;
    ticketMeta++;
  }

  public JSONObject getDeletedEntries() {
    return deletedEntries;
  }

  public long getTotalTimeMillis() {
    return totalTimeMillis;
  }

  public void setTotalTimeMillis(long totalTimeMillis) {
    this.totalTimeMillis = totalTimeMillis;
  }

  public long getAcquisitionTimeMillis() {
    return acquisitionTimeMillis;
  }

  public void setAcquisitionTimeMillis(long acquisitionTimeMillis) {
    this.acquisitionTimeMillis = acquisitionTimeMillis;
  }

  public long getProgressTimeMillis() {
    return progressTimeMillis;
  }

  public void setProgressTimeMillis(long progressTimeMillis) {
    this.progressTimeMillis = progressTimeMillis;
  }

  /**
   * Both tickets go up even when the same error is set again.
   */
  public void setErrorCondition(String error) {
    this.error = error;
    ticketData++;
    ticketMeta++;
  }

  public String getErrorCondition() {
    return error;
  }

  public int getTicketData() {
    return ticketData;
  }

  public int getTicketMeta() {
    return ticketMeta;
  }

  /**
   * Only kinds whose child container exists are replaced, and the others keep their previous
   * lists. User markers and deleted ids are not read from the tree. Sleep stage children must be
   * Tcoord nodes, and the other per-item children must be Containers.
   */
  public void create(Container container) {
    createdFromSR = true;
    Container srSeizures = (Container) container.getChild("100003");
    if(srSeizures != null) {
      seizures = new ArrayList<>(srSeizures.getChildrenSize());
      Iterator<Node> itr = srSeizures.getChildren();
      while(itr.hasNext()) {
        MarkerSeizure marker = new MarkerSeizure(id++, (Container) itr.next());
        seizures.add(marker);
        userEditableList.add(marker);
        userEditableHash.put(marker.getId(), marker);
      }
    }
    Container srPatterns = (Container) container.getChild("100004");
    if(srPatterns != null) {
      patterns = new ArrayList<>(srPatterns.getChildrenSize());
      Iterator<Node> itr = srPatterns.getChildren();
      while(itr.hasNext())
        patterns.add(new MarkerPattern(id++, (Container) itr.next()));
    }
    Container srAieegs = (Container) container.getChild("100005");
    if(srAieegs != null) {
      // The bulk factories take the current id as a start, and id is then advanced by the list
      // size, so the next kind starts after them.
      aeegs = MarkerAieeg.create(id, srAieegs);
      id += aeegs.size();
    }
    Container srFreqs = (Container) container.getChild("100006");
    if(srFreqs != null) {
      freqs = MarkerFrequency.create(id, srFreqs);
      id += freqs.size();
    }
    Container srBpms = (Container) container.getChild("8867-4");
    if(srBpms != null) {
      bpms = MarkerBpm.create(id, srBpms);
      id += bpms.size();
    }
    Container srBursts = (Container) container.getChild(MarkerBurstSuppression.CodingContainer.code);
    if(srBursts != null) {
      bursts = MarkerBurstSuppression.create(id, srBursts);
      id += bursts.size();
    }
    Container srSleeps = (Container) container.getChild(MarkerSleepStages.CodingContainer.code);
    if(srSleeps != null) {
      sleeps = new ArrayList<>(srSleeps.getChildrenSize());
      Iterator<Node> itr = srSleeps.getChildren();
      while(itr.hasNext())
        sleeps.add(new MarkerSleepStages(id++, (Tcoord) itr.next()));
    }
    ticketData++;
    ticketMeta++;
  }

  /**
   * Only non-empty lists are written, so an empty list counts as applied yet produces no
   * container. User markers and deletedEntries are not written.
   */
  public void fillSR(Root root, Container container) {
    if(seizures != null && !seizures.isEmpty()) {
      Container srSeizures = createContainer(root, container, MarkerSeizure.CodingContainer);
      for(int i=0;i<seizures.size();i++)
        seizures.get(i).fillSR(root, srSeizures);
    }
    if(patterns != null && !patterns.isEmpty()) {
      Container srPatterns = createContainer(root, container, MarkerPattern.CodingContainer);
      for(int i=0;i<patterns.size();i++)
        patterns.get(i).fillSR(root, srPatterns);
    }
    if(aeegs != null && !aeegs.isEmpty()) {
      Container srAeegs = createContainer(root, container, MarkerAieeg.CodingContainer);
      MarkerAieeg.fillSR(aeegs, root, srAeegs);
    }
    if(freqs != null && !freqs.isEmpty()) {
      Container srFreqs = createContainer(root, container, MarkerFrequency.CodingContainer);
      MarkerFrequency.fillSR(freqs, root, srFreqs);
    }
    if(bpms != null && !bpms.isEmpty()) {
      Container srBpms = createContainer(root, container, MarkerBpm.CodingContainer);
      MarkerBpm.fillSR(bpms, root, srBpms);
    }
    if(bursts != null && !bursts.isEmpty()) {
      Container srBursts = createContainer(root, container, MarkerBurstSuppression.CodingContainer);
      MarkerBurstSuppression.fillSR(bursts, root, srBursts);
    }
    if(sleeps != null && !sleeps.isEmpty()) {
      Container srSleeps = createContainer(root, container, MarkerSleepStages.CodingContainer);
      for(int i=0;i<sleeps.size();i++)
        sleeps.get(i).fillSR(root, srSleeps);
    }
  }

  /**
   * Adds a CONTAINS child to parent named by the given coding. It is protected, so subclasses can
   * change how containers are built.
   */
  protected Container createContainer(Root root, Container parent, Coding coding) {
    Container child = new Container(root);
    parent.addChild(child);
    child.setRelationshipType("CONTAINS");
    child.setConceptName(coding);
    return child;
  }

  /**
   * Kinds are listed in a fixed order, and a kind is included when its list is non-null, even if
   * empty.
   */
  public List<Coding> getAppliedAlgorithms() {
    List<Coding> applied = new ArrayList<>();
    if(seizures != null) applied.add(MarkerSeizure.CodingContainer);
    if(patterns != null) applied.add(MarkerPattern.CodingContainer);
    if(aeegs != null) applied.add(MarkerAieeg.CodingContainer);
    if(freqs != null) applied.add(MarkerFrequency.CodingContainer);
    if(bpms != null) applied.add(MarkerBpm.CodingContainer);
    if(bursts != null) applied.add(MarkerBurstSuppression.CodingContainer);
    if(sleeps != null) applied.add(MarkerSleepStages.CodingContainer);
    return applied;
  }

}
