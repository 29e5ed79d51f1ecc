package com.dalvelia.web.app.dcm.client.query.qido;

import com.google.gwt.http.client.Header;
import com.google.gwt.http.client.Response;

/**
 * A query response with the text left after the IOCM filtering; all else is the original's.
 */
public class IOCMWrapped extends Response
{
	protected Response res;
	protected String text;

	public IOCMWrapped( Response res, String text )
	{
		this.res = res;
		this.text = text;
	}

	@Override
	public String getHeader( String header )
	{
		return res.getHeader( header );
	}

	@Override
	public Header[] getHeaders()
	{
		return res.getHeaders();
	}

	@Override
	public String getHeadersAsString()
	{
		return res.getHeadersAsString();
	}

	@Override
	public int getStatusCode()
	{
		return res.getStatusCode();
	}

	@Override
	public String getStatusText()
	{
		return res.getStatusText();
	}

	@Override
	public String getText()
	{
		return text;
	}
}
