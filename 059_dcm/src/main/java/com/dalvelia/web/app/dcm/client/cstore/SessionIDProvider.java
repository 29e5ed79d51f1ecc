package com.dalvelia.web.app.dcm.client.cstore;

import com.google.gwt.user.client.Window;
import com.dalvelia.web.lib.files.client.ISessionSource;

public class SessionIDProvider implements ISessionSource
{
	protected String sId = null;
	
	/**
	 * @return the session identifier used to identify the temp. directory of the server. alternatively this may be some other unique data associated with the client / session.
	 */
	public String getCode()
	{
		// An empty code is treated like a missing code, so no "id=" parameter is built from it.
		if ( sId == null || sId.isEmpty() )
		{
			return null;
		}
			
		return sId;
	}
	
	/**
	 * this enables the use of the page from different locations
	 */
	public void setCode( String code )
	{
		sId = code;
	}

	
	/**
	 * @return the query parameter string. 
	 */
	public String getQueryParam( String delim )
	{
		String cd = getCode();
		if ( cd == null )
		{
			return "";
		}
			
		// With delim "&" and code "abc" the result is "&id=abc"; with no code it is "".
		return new StringBuilder(delim).append("id=").append(cd).toString();
	}
	
	/**
	 * @return The multi request base
	 */
	public String getMultiBase()
	{
		String url = Window.Location.getHref();
		// Everything from the first "cstore" in the page URL onward is cut off; if the URL has no
		// "cstore", indexOf returns -1 and substring throws.
		url = url.substring(0, url.indexOf("cstore"));
		url = new StringBuilder(url).append("cmd/cstore")
									.append(getQueryParam("?"))
									.toString();
		return url;
	}
	
	/**
	 * @return The relative multi request url
	 */
	public String getMultiRelative()
	{
		return new StringBuilder("cmd/cstore").append(getQueryParam("?")).toString();
	}
	
	/**
	 * @return The single request base
	 */
	public String getSingleBase()
	{
		String url = Window.Location.getHref();
		url = url.substring(0, url.indexOf("cstore"));
		url = new StringBuilder(url).append("cmd/cstore")
									.append(getQueryParam("?"))
									.toString();
		return url;
	}
	
	/**
	 * @return The single request url. 
	 */
	public String getSingleUrl()
	{
		// The absolute path, unlike the base methods, carries no id parameter; callers must append
		// getQueryParam themselves.
		return "/dcm/"+"cmd/cstore";
	}
}
