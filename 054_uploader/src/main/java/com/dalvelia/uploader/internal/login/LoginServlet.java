package com.dalvelia.uploader.internal.login;

import com.dalvelia.auth.Authentication;
import com.dalvelia.common.servlets.DalveliaHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Takes the login form (usr, pwd) of login.html: an administrator is marked logged in for the
 * session, which LoginHttpContext then lets pass, and sent on to the page that asked for the login.
 */
public class LoginServlet
extends DalveliaHttpServlet
{

	@Override
	protected void doPost( HttpServletRequest req, HttpServletResponse resp )
	throws ServletException, IOException
	{
		final String name = req.getParameter( "usr" ) ;
		final String passwd = req.getParameter( "pwd" ) ;
		if ( !new Authentication().allowUser( name, passwd, Authentication.Admin ) )
		{
			try
			{
				Thread.sleep(1000) ;
			}
			catch (Throwable t) {}
			resp.setStatus( HttpServletResponse.SC_FORBIDDEN ) ;
			return ;
		}
		
		final HttpSession session = req.getSession( true ) ;
		req.changeSessionId() ;
		session.setAttribute( "logon.isDone", true ) ;
		final Object target = session.getAttribute( "login.target" ) ;
		resp.sendRedirect( target != null ? target.toString() : "repo" ) ;
	}

}
