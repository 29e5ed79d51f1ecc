/*
 * Resolves the query view's sorting and filtering once, when the eager singleton is built, looking
 * first at the page URL's query string, then at a cookie, then at a built-in default. The setters
 * update the held value and, when it changes, write a cookie lasting one year so the choice
 * survives reloads; a URL parameter still wins on the next load.
 */
package com.dalvelia.web.app.dcm.client.portal.cfg;

import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

import java.util.Date;
import java.util.logging.Level;

/** Persist Settings query parameters for long term usage **/
public class LocalConfig
{
	/**
	 * parse matches exact, case-sensitive constant names and needs a non-null string;
	 * resolveFiltering passes it only non-null values.
	 */
	public enum Filtering
	{
		  ByName
		, ByKeys
		, ByDate
		, Today
		, Recent
		, All
		, Blank;

		public static Filtering parse(String s)
		{
			if (s.equals("ByDate"))
				return Filtering.ByDate;

			if (s.equals("ByName"))
				return Filtering.ByName;

			if (s.equals("ByKeys"))
				return Filtering.ByKeys;

			if (s.equals("Today"))
				return Filtering.Today;

			if (s.equals("Recent"))
				return Filtering.Recent;

			if (s.equals("All"))
				return Filtering.All;

			if (s.equals("Blank"))
				return Filtering.Blank;

			// Unknown value: the caller falls back to its default
			return null;
		}
	}

	public enum Sorting
	{
		ByName, ByDate;

		/** Retrieve the enumeration of the specified input string
		 * @return parsed Sorting, null on unsuccessful parse
		 */
		public static Sorting parse(String s)
		{
			if (s.equals("ByDate"))
				return Sorting.ByDate;

			if (s.equals("ByName"))
				return Sorting.ByName;

			// Unknown value: the caller falls back to its default
			return null;
		}
	}

	/**
	 * Created when the class loads, so the URL and cookies are read once per page.
	 */
	protected final static LocalConfig instance = new LocalConfig();
	public static LocalConfig getInstance()
	{
		return instance;
	}

	/**
	 * Cookie names are this prefix followed by the setting key, for example
	 * "dalvelia.qry.sorting".
	 */
	protected static final String CookiePrefix = "dalvelia.";

	/** Lifetime of the persisted setting cookies: one year */
	private static final long CookieLifetimeMs = 365L * 24L * 60L * 60L * 1000L;

	/** Query View: Query Sorting (ByDate, ByName) */
	protected static final String QrySorting = "qry.sorting";

	/** Query View: Query Filtering */
	protected static final String QryFiltering = "qry.filtering";

	protected Sorting   qrySorting;
	protected Filtering qryFiltering;

	/**
	 * Defaults to ByDate sorting and ByName filtering when neither the URL nor a cookie gives a
	 * valid value.
	 */
	protected LocalConfig()
	{
		qrySorting = resolveSorting(QrySorting, Sorting.ByDate);
		qryFiltering = resolveFiltering(QryFiltering, Filtering.ByName);
	}

	/**
	 * Returns the raw value without parsing, using the same URL, then cookie, then default order.
	 */
	protected String resolveString(String name,
								   String def)
	{
		String s = ServletUtils.parseCommand(Window.Location.getQueryString(), name + "=");
		if (s != null)
			return s;

		s = Cookies.getCookie(CookiePrefix + name);
		if (s != null)
			return s;

		return def;
	}

	protected Sorting resolveSorting(String name,
								 	 Sorting  def)
	{
		String s = ServletUtils.parseCommand(Window.Location.getQueryString(), name + "=");
		// A URL value that fails to parse is logged and yields the default. The cookie is read
		// only when the URL has no such parameter, so a bad URL value hides a stored one, and an
		// unparsable cookie falls back to the default without a log entry.
		if (s != null)
		{
			Sorting so = Sorting.parse(s);
			if (so != null)
				return so;

			ConsoleLog.log(Level.WARNING, "Invalid value for parameter wl.sorting: " + s
										+ " (ByDate,ByName)");
		}
		else
		{
			s = Cookies.getCookie(CookiePrefix + name);
			if (s != null)
			{
				Sorting so = Sorting.parse(s);
				if (so != null)
					return so;
			}
		}
		return def;
	}

	protected Filtering resolveFiltering(String    name,
								 		 Filtering def)
	{
		String s = ServletUtils.parseCommand(Window.Location.getQueryString(), name + "=");
		// Uses the same order and fallback as resolveSorting, parsing with Filtering.parse.
		if (s != null)
		{
			Filtering so = Filtering.parse(s);
			if (so != null)
				return so;

			ConsoleLog.log(Level.WARNING, "Invalid value for parameter rp.filtering: " + s
										+ " (ByDate,ByName,Recent,Today)");
		}
		else
		{
			s = Cookies.getCookie(CookiePrefix + name);
			if (s != null)
			{
				Filtering so = Filtering.parse(s);
				if (so != null)
					return so;
			}
		}
		return def;
	}

	// *************************************************************************
	//  Sorting and Filtering
	// *************************************************************************

	public Sorting getQuerySorting()
	{
		return qrySorting;
	}

	public void setQuerySorting(Sorting sorting)
	{
		// The cookie is rewritten only on a change, each time with a fresh one-year expiry from
		// now; the field is updated either way.
		if (qrySorting != sorting)
			Cookies.setCookie(CookiePrefix + LocalConfig.QrySorting, sorting.toString(),
							  new Date(System.currentTimeMillis() + CookieLifetimeMs));
		qrySorting = sorting;
	}

	public Filtering getQueryFiltering()
	{
		return qryFiltering;
	}

	public void setQueryFiltering(Filtering filtering)
	{
		if (qryFiltering != filtering)
			Cookies.setCookie(CookiePrefix + LocalConfig.QryFiltering, filtering.toString(),
							  new Date(System.currentTimeMillis() + CookieLifetimeMs));
		qryFiltering = filtering;
	}
}
