/*
 * Turns the parameters of an image display request into a list of load URLs for the data node
 * chosen by IIDCfg. createLoadUrl dispatches on requestType. PATIENT and STUDY run synchronous
 * study queries through the query handler and append one URL per study, or one per key object
 * series when only key images are asked for. Any other type builds a single URL straight from the
 * given UIDs. When key-image mode yields nothing, both query paths fall back to loading the whole
 * studies.
 */
package com.dalvelia.servlets.internal.invoke;

import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.servlets.internal.wado.DataNodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The composer is responsible to generate a valid load command (url) for
 *  a specified use case.
 *  
 *  The default use case is to load a specified study. But it can provide
 *  some more like listing all studies of a patient, etc. with some
 *  restrictions. 
 */
public class IIDComposer
{
  /** Orders studies by study date, most recent first. */
  private static class StudyComp implements Comparator<JSONObject>
  {
    public int compare(JSONObject o1, JSONObject o2)
    {
      // Missing dates are replaced by a very early value so that undated studies sort last.
      // Comparing da2 to da1 gives descending order, which works because the values are compared
      // as fixed-width digit strings.
      String da1 = DcmUtils.getString(o1, "00080020");
      String da2 = DcmUtils.getString(o2, "00080020");
      if (da1 == null)
        da1 = "19000101";
      if (da2 == null)
        da2 = "19000101";
      return da2.compareTo(da1);
    }
  }

  protected static final int eventQuery = EventManager.getEventId("query");
  protected static final String STUDY = "STUDY";
  protected static final String PATIENT = "PATIENT";

  protected IIDCfg cfg;
  protected EventManager man;
  
  public IIDComposer(EventManager man, IIDCfg cfg)
  {
    this.man = man;
    this.cfg = cfg;
  }
  
  public List<String> createLoadUrl(Map<String, String> commands)
  {
    DataNodes.DataNode node = cfg.getNode(commands.get("calledAET"));
    String requestType = commands.get("requestType");
    
    // Any other requestType, including a missing one, takes the WADO-style path.
    if (PATIENT.equals(requestType))
      return createLoadUrlPat(node, commands);
    else if (STUDY.equals(requestType))
      return createLoadUrlSty(node, commands);
    else
      return createLoadUrlWado(node, commands);
  }
  
  protected List<String> createLoadUrlPat(DataNodes.DataNode node, Map<String, String> commands)
  {
    String patID = commands.get("patientID");
    String patName = commands.get("patientName");
    String patBirth = formatDate(commands.get("patientBirthDate"));
    String styDate = formatDate(commands.get("lowerDateTime"), commands.get("upperDateTime"));
    String styTime = formatTime(commands.get("lowerDateTime"), commands.get("upperDateTime"));
    String mostRece = commands.get("mostRecentResults");
    String modInSty = formatMods(commands.get("modalitiesInStudy"));
    // Only the exact string "true" enables key-image mode.
    boolean onlyKos = Boolean.toString(true).equals(commands.get("keyImagesOnly"));

    Map<String, String> queryParams = new HashMap<String, String>();
    queryParams.put("QueryRetrieveLevel", "STUDY");
    queryParams.put("aets", node.key);
    // PatientID is always put, even when null, while the other filters are added only when
    // present.
    queryParams.put("PatientID", patID);
    if (patName != null)
      queryParams.put("PatientName", patName);
    if (patBirth != null)
      queryParams.put("PatientBirthDate", patBirth);
    if (styDate != null)
      queryParams.put("StudyDate", styDate);
    if (styTime != null)
      queryParams.put("StudyTime", styTime);
    if (modInSty != null)
      queryParams.put("ModalitiesInStudy", modInSty);
    
    // An empty result returns before the mostRecentResults limit is parsed.
    JSONArray cnt = query(queryParams);
    
    if (cnt.length() == 0)
      return Collections.emptyList();

    if (mostRece != null)
      cnt = limitToMostRecent(cnt, mostRece);

    List<String> loadUrls = new ArrayList<String>();
    
    for (int i = 0; i < cnt.length(); i++)
    {
      appendLoadUrl(node, loadUrls, onlyKos, cnt.getJSONObject(i));
    }
    
    // Key-image mode found no KO series in any study, so every study is appended as a whole
    // instead.
    if (onlyKos && loadUrls.isEmpty())
    {
      for (int i = 0; i < cnt.length(); i++)
      { // all studies are without KOS - load all of them
        appendLoadUrl(node, loadUrls, false, cnt.getJSONObject(i));
      }
    }

    return loadUrls;
  }

  protected List<String> createLoadUrlSty(DataNodes.DataNode node, Map<String, String> commands)
  {
    String styUis = commands.get("studyUID");
    String accNrs = commands.get("accessionNumber");
    boolean onlyKos = Boolean.toString(true).equals(commands.get("keyImagesOnly"));

    String[] styUi = (styUis != null) ? styUis.split(",") : null;
    String[] accNr = (accNrs != null) ? accNrs.split(",") : null;
    // Study UIDs win over accession numbers for the count, and when both lists are given they are
    // paired by position. With neither list, count is zero and the result is empty.
    int count = (styUi != null) ? styUi.length : (accNr != null) ? accNr.length : 0;
    List<String> loadUrls = new ArrayList<String>();
    
    // Results are kept per query so the fallback below can reuse them without querying again.
    List<JSONArray> queryRes = new ArrayList<JSONArray>(count);

    for (int idx = 0; idx < count; idx++)
    {
      Map<String, String> queryParams = new HashMap<String, String>();
      queryParams.put("QueryRetrieveLevel", "STUDY");
      queryParams.put("aets", node.key);
      if (styUi != null)
        queryParams.put("StudyInstanceUID", styUi[idx]);
      if (accNr != null)
        queryParams.put("AccessionNumber", accNr[idx]);
      
      JSONArray cnt = query(queryParams);
      queryRes.add(cnt);

      for (int i = 0; i < cnt.length(); i++)
      {
        appendLoadUrl(node, loadUrls, onlyKos, cnt.getJSONObject(i));
      }
    }
    
    if (onlyKos && loadUrls.isEmpty())
    {
      for (int j = 0; j < queryRes.size(); j++)
      {
        JSONArray cnt = queryRes.get(j);
        for (int i = 0; i < cnt.length(); i++)
        { // all studies are without KOS - load all of them
          appendLoadUrl(node, loadUrls, false, cnt.getJSONObject(i));
        }
      }
    }
    return loadUrls;
  }

  protected List<String> createLoadUrlWado(DataNodes.DataNode node, Map<String, String> commands)
  {
    String loadUrl = node.load;
    
    String studyUid = commands.get("studyUID");
    if (studyUid != null)
    {
      // Series and object UIDs are appended independently, each only after a study UID, so
      // objectUID without seriesUID yields load&sty=S&ins=O.
      loadUrl = loadUrl+"&sty="+studyUid;
      String seriesUid = commands.get("seriesUID");
      if (seriesUid != null)
      {
        loadUrl = loadUrl+"&ser="+seriesUid;
      }
      String insUid = commands.get("objectUID");
      if (insUid != null)
      {
        loadUrl = loadUrl+"&ins="+insUid;
      }
      return Collections.singletonList(loadUrl);
    }
    else
    {  
      return Collections.emptyList();
    }
  }
  
  /**
   * Sends the filters synchronously to the query handler and returns the "c" array of its
   * "queryhandler" result.
   */
  private JSONArray query(Map<String, String> queryParams)
  {
    IEvent query = man.createEvent(eventQuery);
    query.setPayload(queryParams);
    query.setDestination(null, "query.handler");
    IResultInfo res = query.sendSync();
    JSONObject ret = (JSONObject)res.get("queryhandler");
    return ret.getJSONArray("c");
  }
  
  private void appendLoadUrl(DataNodes.DataNode node, List<String> loadUrls, boolean onlyKos, JSONObject c)
  {
    String styUid = DcmUtils.getString(c, "0020000D");

    // In key-image mode, a series-level query for modality KO adds one URL per KO series, and a
    // study without such a series adds nothing. Otherwise the study gets exactly one URL.
    if (onlyKos)
    {
      Map<String, String> queryParams = new HashMap<String, String>();
      queryParams.put("QueryRetrieveLevel", "SERIES");
      queryParams.put("aets", node.key);
      queryParams.put("StudyInstanceUID", styUid);
      queryParams.put("Modality", "KO");
      
      JSONArray cnt = query(queryParams);
      
      for (int i = 0; i < cnt.length(); i++)
      {
        String serUid = DcmUtils.getString(cnt.getJSONObject(i), "0020000E");
        loadUrls.add(node.load+"&sty="+styUid+"&ser="+serUid);
      }
    }
    else
    {
      loadUrls.add(node.load+"&sty="+styUid);
    }
    
  }
  
  /** Strips separators and returns the date part (yyyyMMdd). */
  private String formatDate(String date)
  {
    if (date == null)
      return null;
    
    // Example: YYYY-MM-DDThh:mm:ss loses its separators and becomes YYYYMMDDhhmmss, of which the
    // first eight characters are kept. A shorter input is returned as it is.
    String plain = date.replace("-", "");
    plain = plain.replace("T", "");
    plain = plain.replace(":", "");
    
    if (plain.length() > 8)
      plain = plain.substring(0, 8);
    
    return plain;
  }

  /** Strips separators and returns the time part, or null if there is none. */
  private String formatTime(String date)
  {
    if (date == null)
      return null;

    String plain = date.replace("-", "");
    plain = plain.replace("T", "");
    plain = plain.replace(":", "");
    
    // From the same example, the time part hhmmss is everything after the eighth character. An
    // input of eight characters or fewer has no time part and yields null.
    if (plain.length() > 8)
      plain = plain.substring(8);
    else
      plain = null;
    
    return plain;
  }

  /** Builds a DICOM date range "from-to". */
  private String formatDate(String from, String to)
  {
    // A missing side leaves that end of the range open: only a from value gives "f-", and only a
    // to value gives "-t".
    if (from == null && to == null)
      return null;

    String f = formatDate(from);
    String t = formatDate(to);
    
    StringBuilder buf = new StringBuilder();
    
    if (f != null)
      buf.append(f);
    
    buf.append("-");
    
    if (t != null)
      buf.append(t);
    
    return buf.toString();
  }
  
  /** Builds a DICOM time range "from-to". */
  private String formatTime(String from, String to)
  {
    // Builds the same open-ended range as for dates. When both values are given but neither
    // carries a time part, the result is just "-".
    if (from == null && to == null)
      return null;

    String f = formatTime(from);
    String t = formatTime(to);
    
    StringBuilder buf = new StringBuilder();
    
    if (f != null)
      buf.append(f);
    
    buf.append("-");
    
    if (t != null)
      buf.append(t);
    
    return buf.toString();
  }

  /** Converts a comma separated list into a DICOM multi value. */
  private String formatMods(String mods)
  {
    if (mods == null)
      return null;
    
    // Example: CT,MR becomes CT\MR.
    return mods.replace(",", "\\");
  }

  /** Keeps only the given number of most recent studies. */
  private JSONArray limitToMostRecent(JSONArray stys, String limit)
  {
    // A non-numeric limit makes parseInt throw. When the limit covers all studies, the array is
    // returned unsorted. Otherwise the studies are sorted newest first and the first max are kept,
    // so five studies with limit 2 keep the two most recent.
    int max = Integer.parseInt(limit);
    
    if (max >= stys.length())
      return stys;
    
    List<JSONObject> sorted = new ArrayList<JSONObject>(stys.length());
    for (int i = 0; i < stys.length(); i++)
      sorted.add(stys.getJSONObject(i));
    
    Collections.sort(sorted, new StudyComp());
    
    JSONArray latest = new JSONArray();
    for (int i = 0; i < max; i++)
      latest.put(sorted.get(i));
    
    return latest;
  }
}
