/*
 * Servlet filter that, for every request, stores a client Authorization header in the HTTP session
 * under the key "global.Authorization", creating the session when needed. For request URIs ending
 * in ".nocache.js" it also adds response headers that stop browsers and proxies from caching that
 * script. The request is then passed down the chain on every path, so the filter only adds session
 * state and headers and never blocks a request. Debug messages are prefixed with the JSESSIONID
 * cookie value from resolveJSessionID. At trace level, dumpRequestInfo lists request headers and
 * session attributes with the credential values masked.
 */
package com.dalvelia.web.app.dcm.cachecontrol;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GWTCacheControlFilter implements Filter
{
	private static final Logger Log = 
			LoggerFactory.getLogger( GWTCacheControlFilter.class );
	
	public final static String JSessionID = "JSESSIONID";
	public final static String HeaderAuth = "Authorization";
	
	/**
	 * Prefix joined with HeaderAuth to form the session key "global.Authorization";
	 * dumpRequestInfo masks exactly that key, so both places must change together.
	 */
	private final static String Global = "global.";
		
	
	public void init(FilterConfig filterConfig) 
			throws ServletException {
	}
	
	
	public void doFilter( ServletRequest req,
			ServletResponse resp, 
			FilterChain filterChain ) throws IOException, ServletException
	{
		// Assumes an HTTP request; any other ServletRequest fails here with a ClassCastException
		// before the chain runs.
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		String requestURI = httpRequest.getRequestURI();
		if ( Log.isTraceEnabled() )
		{
			dumpRequestInfo( httpRequest );
		}

		// save client "Authorization" header for later servlet request
		// services ...
		String authHeader = httpRequest.getHeader( HeaderAuth );
		if ( authHeader != null )
		{
			// Passing true creates a session when none exists, so every request carrying the
			// header ends up with one.
			HttpSession session = httpRequest.getSession( true);
			if ( Log.isDebugEnabled() )
			{
				Log.debug( resolveJSessionID( httpRequest )+ " Request: " +
						requestURI + 
						", setting " + HeaderAuth + 
						" to" + 
						" Session " + session.getId() 
						);
			}
			
			// Overwrites any earlier value, so the session holds the header from the most recent
			// request that sent one.
			session.setAttribute( Global+ HeaderAuth, authHeader );
		}	
		else if ( Log.isDebugEnabled() )
		{
			Log.debug( resolveJSessionID( httpRequest )+ " Request: " + 
					requestURI + 
					", no " +
					HeaderAuth + 
					" in request." 
					);
		}
		
		
	    // GWT specific - no cache mechanism
		if ( requestURI.endsWith( ".nocache.js") )
	    {
	    	Date now = new Date() ;
	    	HttpServletResponse httpResponse = (HttpServletResponse)resp;
	    	
	    	// set response header date
	    	httpResponse.setDateHeader( "Date", now.getTime() );
	    	
	    	// set expire header to (today -1 day)
	    	httpResponse.setDateHeader( "Expires", now.getTime()- (1000*3600*24) );
	    	
	    	// set response header pragma (compatibility with HTTP 1.0 browsers)
	    	httpResponse.setHeader( "Pragma", "no-cache" );
	    	
	    	// set response cache-control header
	    	httpResponse.setHeader( 
	    			"Cache-control", 
	    			"no-cache, no-store, must-revalidate" );// HTTP 1.1
	    }

		// Runs after the cache headers are set, so they are already in place before downstream
		// code writes the response.
		filterChain.doFilter( req, resp );
	}


	public void destroy()
	{
	}
	
	
	/**
	 *  @param httpRequest servlet request
	 *  @return HTTP JSESSIONID cookie, unknown, null
	 */
	protected static String resolveJSessionID( HttpServletRequest httpRequest )
	{
		if ( httpRequest == null )
		{
			return null;
		}
		
		Cookie[] cookies = httpRequest.getCookies();
 		if ( cookies == null )
 		{
 			return null;
 		}
 		
 		// The first cookie whose name matches JSESSIONID in any letter case wins. Null means there
 		// was no request or no cookies; "UNKNOWN" means there were cookies but none with that
 		// name.
 		for ( Cookie cookie : cookies )
 		{
 			if ( JSessionID.equalsIgnoreCase( cookie.getName() ))
 			{
 				return cookie.getValue();
 			}
 		}
 		
 		return "UNKNOWN";
	}
	
	
	protected static void dumpRequestInfo( HttpServletRequest httpRequest )
	{
		Log.trace( "Request header:" );
		
		String reqName, reqValue;
		Enumeration<String> reqEnum = httpRequest.getHeaderNames();
		while ( reqEnum.hasMoreElements() )
		{
			reqName = reqEnum.nextElement();
			// credentials are masked
			reqValue = HeaderAuth.equalsIgnoreCase( reqName ) ? "***" : httpRequest.getHeader( reqName );
			Log.trace( "  " + reqName + ": " + reqValue );
		}
		
		// Passing false keeps the trace dump from creating a session as a side effect.
		HttpSession session = httpRequest.getSession( false );
		Log.trace( "Session: " + session );
		if ( session == null )
		{
			return;
		}
		
		String sessionName;
		Object sessionValue;
		Enumeration<String> sesEnum = session.getAttributeNames();
		while ( sesEnum.hasMoreElements() )
		{
			sessionName = sesEnum.nextElement();
			// Exact, case-sensitive match on the key written by doFilter; every other attribute is
			// logged through its string form.
			sessionValue = ( Global + HeaderAuth ).equals( sessionName ) ? "***" : session.getAttribute( sessionName );
			Log.trace( "  " + sessionName + ": " + sessionValue );
		}
	}
}
