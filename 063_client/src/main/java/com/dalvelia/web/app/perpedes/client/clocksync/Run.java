package com.dalvelia.web.app.perpedes.client.clocksync;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One synchronization run.
 */
public class Run
{
  /** Local date formatter. */
  protected static DateTimeFormat formatter =
    DateTimeFormat.getFormat("dd.MM.yyyy HH:mm:ss.SSS");

  /**
   * Format time.
   * @param date date to format
   * @return formatted date
   */
  public static String format(Date date)
  {
    // Uses the shared pattern that handleMsg also uses to parse server times, so both sides must
    // send this format.
    return formatter.format(date);
  }

  /** Time values. */
  public Date brPrep, brSend, brSent, vaRec, vaRes, brRec;

  /** Clogged indicator. */
  public boolean clogged = false;
  /** Last error, or null. */
  public String error;

  /** Last message. */
  public JSONObject msg;

  /** Timing corrections. */
  protected List<CorrTimings> corrTimings = new ArrayList<CorrTimings>();

  /**
   * Clogged queue indicator.
   */
  public void setClogged()
  {
    clogged = true;
  }

  /**
   * Set last error.
   * @param error error message
   */
  public void setError(String error)
  {
    this.error = error;
  }

  /**
   * Handle new API message.
   * Retrieves the times and calls timing resolution.
   * @param obj API message
   */
  public void handleMsg(JSONObject obj)
  {
    String status = obj.get("s").isString().stringValue();
    if (!status.equals("success"))
    {
      // The "r" element is optional; without it the error reads just "Error: ".
      error = "Error: ";
      JSONValue r = obj.get("r");
      if (r != null) error += r.isString().stringValue();
      return;
    }

    JSONObject cont = obj.get("c").isObject();
    msg = cont;

    // Server times must match the formatter pattern, or parse throws.
    vaRec = formatter.parse(cont.get("va-rec").isString().stringValue());
    vaRes = formatter.parse(cont.get("va-res").isString().stringValue());

    computeTiming();
  }

  /**
   * Corrected time-points.
   * Compared to the time the request was prepared.
   */
  public static class CorrTimings
  {
    public String time;
    public int diff;
    public int acc;

    public CorrTimings(String time, int diff, int acc)
    {
      this.time = time;
      this.diff = diff;
      this.acc = acc;
    }
  }

  /**
   * Compute corrected timings.
   * The server processing time (s1-s0) is removed from the browser round
   * trip (t4-t1), and the remaining network time is split evenly between the
   * request and the response. This yields the estimated browser-relative
   * server timings t2 (server received) and t3 (server responds).
   *
   * CorrTiming.diff is the difference to the previous time-point, and
   * CorrTiming.acc is the difference to the first measurement (request
   * creation).
   */
  protected void computeTiming()
  {
    long t0 = brPrep.getTime();
    long t1 = brSend.getTime();
    long s0 = vaRec.getTime();
    long s1 = vaRes.getTime();
    long t4 = brRec.getTime();

    // |--Browser--||---Net---||-Server-||---NET---||--Browser--|
    // t0         t1         s0        s1         t3            t4
    long net_ts = t4 - t1 - (s1 - s0);
    // Integer division truncates; e.g. t1=1000, t4=1100, s0..s1 spanning 30 gives net 70 and a 35
    // ms one-way estimate.
    long cor_ts = (net_ts / 2);

    // With those numbers t2=1035 and t3=1065.
    long t2 = t1 + cor_ts;
    long t3 = t4 - cor_ts;

    // Called once per successful message; entries are appended, so indices 0 to 4 assume a single
    // call per run.
    corrTimings.add(new CorrTimings(format(brPrep), 0, 0));
    corrTimings.add(new CorrTimings("", (int)(t1 - t0), (int)(t1 - t0)));
    corrTimings.add(new CorrTimings("", (int)(t2 - t1), (int)(t2 - t0)));
    corrTimings.add(new CorrTimings("", (int)(t3 - t2), (int)(t3 - t0)));
    corrTimings.add(new CorrTimings("", (int)(t4 - t3), (int)(t4 - t0)));
  }

  /**
   * Access server time.
   * @param tag timing tag as defined in server message
   * @return timing, or null if not available
   */
  public String getTime(String tag)
  {
    if (msg == null) return null;
    JSONValue val = msg.get(tag);
    if (val == null) return null;
    return val.isString().stringValue();
  }

  /**
   * Access corrected timing.
   * @param idx correction index
   * @return timing, or null if not available
   */
  public CorrTimings getCorr(int idx)
  {
    // Indices beyond the five entries, or before timing is computed, return null.
    if ((corrTimings == null) || (idx >= corrTimings.size())) return null;
    return corrTimings.get(idx);
  }
}
