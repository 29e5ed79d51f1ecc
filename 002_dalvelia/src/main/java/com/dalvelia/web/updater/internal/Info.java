package com.dalvelia.web.updater.internal;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Info
{

	/**
	 * The exception and its stack trace as text, for the "msg" of a failed reply.
	 */
	public static String exceptionToString( final Throwable th )
	{
		final StringWriter buf = new StringWriter( );
		th.printStackTrace( new PrintWriter( buf ) );
		return buf.toString( );
	}

}
