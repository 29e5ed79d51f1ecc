package com.dalvelia.web.app.perpedes.client.cfg;

import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

import java.util.logging.Level;

/**
 * Singleton for advanced feature configurations.
 */
public class LocalConfig
{
  /** Sorting definitions */
  public static enum Sorting
  {
    ByName,
    ByDate,;

    public static Sorting parse(String txt)
    {
      // Matching is exact and case-sensitive; any other text, including the empty string, gives
      // null, and a null argument throws.
      if (txt.equals("ByDate")) return Sorting.ByDate;
      if (txt.equals("ByName")) return Sorting.ByName;
      return null;
    }
  }

  /** Filter definitions */
  public static enum Filtering
  {
    ByName,
    ByDate,
    Today,
    Recent,
    All,;

    public static Filtering parse(String txt)
    {
      // Accepts exactly the constant names; unknown or differently cased text returns null so the
      // caller can fall back to its default.
      if (txt.equals("ByDate")) return Filtering.ByDate;
      if (txt.equals("ByName")) return Filtering.ByName;
      if (txt.equals("Today")) return Filtering.Today;
      if (txt.equals("Recent")) return Filtering.Recent;
      if (txt.equals("All")) return Filtering.All;
      return null;
    }
  }

  /** Singleton instance. */
  protected static final LocalConfig instance = new LocalConfig();

  /** Cookie prefix. */
  protected static final String CookiePrefix = "dalvelia.";

  /** Page parameter name. */
  protected static final String Page = "page";
  /** Worklist sorting parameter name. */
  protected static final String WlSorting = "wl.sorting";
  /** Worklist filtering parameter name. */
  protected static final String WlFiltering = "wl.filtering";
  /** Report filtering parameter name. */
  protected static final String RpFiltering = "rp.filtering";
  /** Patient filtering parameter name. */
  protected static final String PtFiltering = "pt.filtering";

  /** Current page. */
  protected String page = resolveString(Page, "reports");

  /** Current worklist sorting. */
  protected Sorting wlSorting = resolveSorting(WlSorting, Sorting.ByDate);

  /** Current worklist filtering. */
  protected Filtering wlFiltering;

  /** Current report filtering. */
  protected Filtering rpFiltering = resolveFiltering(RpFiltering, 
    Filtering.Today);

  /** Current patient filtering. */
  protected Filtering ptFiltering;


  /**
   * Singleton access.
   * @return singleton instance
   */
  public static LocalConfig getInstance() { return instance; }

  /**
   * Singleton constructor.
   */
  protected LocalConfig()
  {
    // Assigned in the constructor rather than at the declaration, yet still only after every field
    // initializer has run.
    wlFiltering = resolveFiltering(WlFiltering, Filtering.All);
    ptFiltering = resolveFiltering(PtFiltering, Filtering.ByName);
  }

  /**
   * Resolve string parameter.
   * Checks GET query first, and cookies afterwards.
   * @param name parameter name
   * @param def  default value
   */
  protected String resolveString(String name, String def)
  {
    // The query string wins over the cookie, so a URL parameter overrides a saved choice for this
    // page load without rewriting the cookie.
    String s = ServletUtils.parseCommand(Window.Location.getQueryString(), name + "=");
    if (s != null) return s;
    s = Cookies.getCookie(CookiePrefix + name);
    if (s != null) return s;
    return def;
  }

  /**
   * Resolve sorting parameter.
   * Checks GET query first, and cookies afterwards.
   * @param name parameter name
   * @param def  default value
   */
  protected Sorting resolveSorting(String name, Sorting def)
  {
    // A query value that fails to parse is logged and falls to the default; the cookie is not
    // consulted in that case.
    String s = ServletUtils.parseCommand(Window.Location.getQueryString(), name + "=");
    if (s != null)
    {
      Sorting so = Sorting.parse(s);
      if (so != null) return so;
      // The message always names wl.sorting, whatever name was passed in.
      ConsoleLog.log(Level.WARNING, "Invalid value for parameter wl.sorting: " + s + " (ByDate,ByName)");
    }
    else
    {
      // A cookie holding an unparseable value is ignored silently and the default is used.
      s = Cookies.getCookie(CookiePrefix + name);
      if (s != null)
      {
        Sorting so = Sorting.parse(s);
        if (so != null) return so;
      }
    }
    return def;
  }

  /**
   * Resolve filtering parameter.
   * Checks GET query first, and cookies afterwards.
   * @param name parameter name
   * @param def  default value
   */
  protected Filtering resolveFiltering(String name, Filtering def)
  {
    // Same precedence as resolveSorting: a bad query value skips the cookie and yields the
    // default.
    String s = ServletUtils.parseCommand(Window.Location.getQueryString(), name + "=");
    if (s != null)
    {
      Filtering so = Filtering.parse(s);
      if (so != null) return so;
      // The listed choices omit All, although Filtering.parse accepts it.
      ConsoleLog.log(Level.WARNING, "Invalid value for parameter " + name + ": " + 
        s + " (ByDate,ByName,Recent,Today)");
    }
    else
    {
      s = Cookies.getCookie(CookiePrefix + name);
      if (s != null)
      {
        Filtering so = Filtering.parse(s);
        if (so != null) return so;
      }
    }
    return def;
  }

  /**
   * Get the name of the last visible page.
   * @return page name
   */
  public String getPage() { return page; }

  /**
   * Modify page name.
   * @param pg new page name
   */
  public void setPage(String pg)
  {
    // Throws if the current page is null; the cookie is only rewritten when the value actually
    // changes.
    if (!this.page.equals(pg))
    {
      Cookies.setCookie(CookiePrefix + Page, pg);
    }
    this.page = pg;
  }

  /**
   * Query current worklist sorting.
   * @return sorting method
   */
  public Sorting getWorklistSorting() { return wlSorting; }
 
  /**
   * Set worklist sorting.
   * @param sorting new sorting method 
   */
  public void setWorklistSorting(Sorting sorting)
  {
    if (this.wlSorting != sorting)
    {
      // The cookie stores the enum constant name, which is the text parse reads back; a null
      // argument throws here when it differs from the current value.
      Cookies.setCookie(CookiePrefix + WlSorting, sorting.toString());
    }
    this.wlSorting = sorting;
  }

  /**
   * Query current report filtering.
   * @return filter method
   */
  public Filtering getReportFiltering() { return rpFiltering; }

  /**
   * Set report filtering.
   * @param filtering new filter method 
   */
  public void setReportFiltering(Filtering filtering)
  {
    if (this.rpFiltering != filtering)
    {
      // Stored as the constant name so resolveFiltering can restore it on the next load; null
      // throws when it differs.
      Cookies.setCookie(CookiePrefix + RpFiltering, filtering.toString());
    }
    this.rpFiltering = filtering;
  }

  /**
   * Query current patient filtering.
   * @return filter method
   */
  public Filtering getPatientFiltering() { return ptFiltering; }

  /**
   * Set patient filtering.
   * @param filtering new filter method 
   */
  public void setPatientFiltering(Filtering filtering)
  {
    if (this.ptFiltering != filtering)
    {
      // Persisted only on change; the stored name round-trips through Filtering.parse.
      Cookies.setCookie(CookiePrefix + PtFiltering, filtering.toString());
    }
    this.ptFiltering = filtering;
  }

  /**
   * Query current worklist filtering.
   * @return filter method
   */
  public Filtering getWorklistFiltering() { return wlFiltering; }

  /**
   * Set worklist filtering.
   * @param filtering new filter method 
   */
  public void setWorklistFiltering(Filtering filtering)
  {
    if (this.wlFiltering != filtering)
    {
      // Persisted only on change; the stored name round-trips through Filtering.parse.
      Cookies.setCookie(CookiePrefix + WlFiltering, filtering.toString());
    }
    this.wlFiltering = filtering;
  }
}
