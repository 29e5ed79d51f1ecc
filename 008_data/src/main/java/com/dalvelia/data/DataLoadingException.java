/*
 * Unchecked exception for a failed load, carrying handler, title, info and extended text, any of
 * which may be null, plus a flag saying the failure was already logged.
 */
package com.dalvelia.data;

// if data loading fails, this exception is thrown
// handler name, title, info and extended describe the failure
// null allowed
public class DataLoadingException extends RuntimeException
{
	public String handler;
	public String title;
	public String info;
	public String extended;

	public boolean alreadyLogged;

	public DataLoadingException
		(String handler, String title, String info, String extended)
	{
		// alreadyLogged defaults to false here.
		this(handler, title, info, extended, false);
	}

	public DataLoadingException
		(String handler, String title, String info, String extended,
		 boolean alreadyLogged)
	{
		this.handler  = handler;
		this.title    = title;
		this.info     = info;
		this.extended = extended;

		this.alreadyLogged = alreadyLogged;
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(super.toString()); buf.append(": ");
		// A null field prints as "null" and newlines become ", ", e.g. title "A\nB" prints as "A,
		// B".
		buf.append((title != null)? title.replace("\n",", ") : "null");
		buf.append(" - ");
		buf.append((info != null)? info.replace("\n",", ") : "null");
		buf.append(" (");
		buf.append((extended != null)? extended.replace("\n",", ") : "null");
		buf.append(")");
		return buf.toString();
	}
}
