/*
 * Holds one scheduled entry that is read from and written back to a tag-keyed JSON object, with
 * date and time kept as display strings. The JSON constructor fills the fields from top-level tags
 * and from the first item of a nested sequence, converting date and time to display form. fillDcm
 * converts the display strings back and adds a coded protocol item when the server configuration
 * has a code for the description. isValid checks the three fields that have setters.
 */
package com.dalvelia.web.app.perpedes.client.model;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.perpedes.client.cfg.Protocols;
import com.dalvelia.web.app.perpedes.client.cfg.ServerConfig;
import com.dalvelia.web.lib.portal.client.model.DateUtils;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.Date;

public class Scheduled
{
  protected String scheduledId;
  
  protected String requestId;
  protected String accessNr;
  
  protected String status;
  
  protected String startDate;
  protected String startTime;
  protected String descr;
  
  public Scheduled()
  {
  }
  
  public Scheduled(JSONObject sch)
  {
    requestId = TagFormat.getString(sch, "00401001");
    accessNr = TagFormat.getString(sch, "00080050");

    // Only the first item of the sequence is read; any further items are ignored.
    JSONObject seq = TagFormat.getSeq(sch, "00400100").get(0).isObject();
    scheduledId = TagFormat.getString(seq, "00400009");
    status = TagFormat.getString(seq, "00400020");
    
    String sD = TagFormat.getString(seq, "00400002");
    startDate = TagFormat.fromDcmDate(sD);
    
    String sT = TagFormat.getString(seq, "00400003");
    startTime = TagFormat.fromDcmTimeHHMM(sT);
    
    descr = TagFormat.getString(seq, "00400007");
  }
  
  public String getStatus()
  {
    return status;
  }
  
  public String getId()
  {
    return scheduledId;
  }
  
  public String getStartDate()
  {
    return startDate;
  }

  public void setStartDate(String startDate)
  {
    this.startDate = startDate;
  }
  
  public boolean isValidStartDate() 
  {
    if(DateUtils.parseDate(startDate) != null)
    {
      return true;
    }
    return false;
  }
  
  /**
   * Parses the display string with DateUtils and returns null when it does not parse, the same
   * case in which isValidStartDate is false.
   */
  public String getStartDateDcm()
  {
    Date sd = DateUtils.parseDate(startDate);
    if(sd == null) return null;
    return DateUtils.toDcmDate(sd);
  }
  
  public String getStartTime()
  {
    return startTime;
  }
  
  public void setStartTime(String startTime)
  {
    this.startTime = startTime;
  }
  
  public boolean isValidStartTime()
  {
    if(DateUtils.parseTimeHHMM(startTime) != null)
    {
      return true;
    }
    return false;
  }
  
  public String getStartTimeDcm()
  {
    Date st = DateUtils.parseTimeHHMM(startTime);
    if(st == null) return null;
    return DateUtils.toDcmTime(st);
  }
  
  public String getDescription()
  {
    return descr;
  }
  
  public void setDescription(String descr)
  {
    this.descr = descr;
  }
  
  public boolean isValidDescription()
  {
    // Null and empty descriptions are invalid; whitespace-only text passes.
    if(descr == null || descr.isEmpty()) return false;
    return true;
  }
  
  public boolean isValid()
  {
    // The checks run in order and stop at the first failure, so all three must hold.
    if(!isValidStartDate()) return false;
    if(!isValidStartTime()) return false;
    if(!isValidDescription()) return false;
    return true;
  }
  
  public void fillDcm(JSONObject dcm)
  {
    dcm.put("00401001", TagFormat.createEntry("SH", requestId));
    dcm.put("00080050", TagFormat.createEntry("SH", accessNr));

    // The step item is placed at index 0, matching the single item the constructor reads.
    JSONArray seq = TagFormat.putSeq(dcm, "00400100");
    JSONObject sps = new JSONObject(); seq.set(0, sps);    
    sps.put("00400009", TagFormat.createEntry("SH", getId()));
    sps.put("00400002", TagFormat.createEntry("DA", getStartDateDcm()));
    sps.put("00400003", TagFormat.createEntry("TM", getStartTimeDcm()));
    sps.put("00400007", TagFormat.createEntry("LO", getDescription()));
    
    ServerConfig cfg = ServerConfig.getInstance();
    Protocols protocols = cfg.getProtocols();
    // The lookup is keyed by the description text, so a description without a configured code gets
    // no protocol sequence.
    Protocols.Code code = protocols.getCode(getDescription());
    if(code != null)
    {
      JSONArray prots = TagFormat.putSeq(sps, "00400008");
      JSONObject prot = new JSONObject();
      prots.set(0, prot);
      prot.put("00080102", TagFormat.createEntry("SH", code.schema));
      prot.put("00080100", TagFormat.createEntry("SH", code.code));
      prot.put("00080104", TagFormat.createEntry("LO", code.meaning));
    }
  }
}
