/*
 * Wraps a default OSGi HttpContext, passing MIME types and resources through to it, and guards
 * every request with a login check against a fixed role. A request passes if it targets login.html
 * or authenticate, if the session holds a logon.isDone attribute, or if credentials found in the
 * request pass Authentication.allowUser; otherwise the requested URL is kept in the session and
 * the client is redirected to the login page.
 */
package com.dalvelia.uploader.internal.login;

import com.dalvelia.auth.Authentication;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.http.HttpContext;

public class LoginHttpContext
implements HttpContext
{

	protected HttpContext defCtxt ;
	protected String role ;
	
	public LoginHttpContext( HttpContext defaultContext, String role )
	{
		this.defCtxt = defaultContext ;
		this.role = role ;
	}
	
	@Override
	public String getMimeType(String name)
	{
		return this.defCtxt.getMimeType(name) ;
	}

	@Override
	public URL getResource(String name)
	{
		return this.defCtxt.getResource( name ) ;
	}

	@Override
	public boolean handleSecurity( final HttpServletRequest req, final HttpServletResponse resp )
	throws IOException
	{
		if (req.getServletPath().endsWith("login.html")) return true ;
		if (req.getServletPath().endsWith("authenticate")) return true ;
		
		final HttpSession session = req.getSession(true) ;
		final Object done = session.getAttribute("logon.isDone") ;
		if ( done == null )
		{
			// Credentials are looked up first as request parameters, then in the parsed query
			// string, then as headers, each step only filling a value that is still null.
			String name = req .getParameter( "usr" ) ;
			String passwd = req.getParameter( "pwd" ) ;
			
			Map<String,String> commands = ServletUtils.parseCommands( req.getQueryString() ) ;
			if (name == null)
				name = commands.get( "usr" ) ;
			if (passwd == null)
				passwd = commands.get( "pwd" ) ;
			
			if (name == null)
				name = req.getHeader( "usr" ) ;
			if (passwd == null)
				passwd = req.getHeader( "pwd" ) ;
			
			if ( new Authentication().allowUser(name, passwd, this.role) )
				return true ;
		}
	    
		if ( done == null )
		{
			// The redirect keeps the request's scheme, host and port, and the requested URL is
			// stored under login.target.
			session.setAttribute( "login.target", req.getRequestURL().toString() ) ;
		    resp.sendRedirect( new StringBuilder(req.getScheme())
		    .append("://")
		    .append(req.getServerName())
		    .append(":")
		    .append(req.getServerPort())
		    .append("/upl/cmd/login.html") 
		    .toString() ) ;
		    return false ;
		}
		else return true ;
	}
	

}
