/*
 * Flying Saucer user-agent callback that answers every CSS request, whatever its URI, with the
 * styles collected by the SRCreator it was built with. XML, image and binary requests return null,
 * and URIs are returned unchanged.
 */
package com.dalvelia.renderer.sr.formatter;

import java.io.ByteArrayInputStream;

import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.resource.CSSResource;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.resource.XMLResource;

public class SRCreatorStyleCallback implements UserAgentCallback
{
	private SRCreator srCreator;

	SRCreatorStyleCallback( SRCreator srCreator )
	{
		this.srCreator = srCreator;
	}

	@Override
	public void setBaseURL( String url )
	{}

	@Override
	public String resolveURI( String uri )
	{
		return uri;
	}

	@Override
	public boolean isVisited( String uri )
	{
		return false;
	}

	@Override
	public XMLResource getXMLResource( String uri )
	{
		return null;
	}

	@Override
	public ImageResource getImageResource( String uri )
	{
		return null;
	}

	@Override
	public CSSResource getCSSResource( String uri )
	{
		try
		{
			// getStyle reflects the last conversion; the bytes use the platform default charset,
			// and on failure the trace is printed and null returned.
			String style = srCreator.getStyle();
			ByteArrayInputStream bin = new ByteArrayInputStream( style.getBytes() );
			return new CSSResource( bin );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public byte[] getBinaryResource( String uri )
	{
		return null;
	}

	@Override
	public String getBaseURL()
	{
		return null;
	}
}
