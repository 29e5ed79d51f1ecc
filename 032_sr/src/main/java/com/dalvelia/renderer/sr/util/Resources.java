package com.dalvelia.renderer.sr.util;

import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Utility for getting resources text.
 */
public class Resources
{
	/**
	 * Loads a resource from the classpath for "res:..." and "/...", and from a file for "file:...".<br>
	 * If a "/..." resource is not found on the classpath, tries the "resources" dir relative to the working dir.
	 */
	public static final String load(String resourceName) throws Exception
	{
		InputStream in;
		
		// Prefixes are checked before the plain classpath lookup, so "res:" never falls back to
		// the file system.
		if(resourceName.startsWith("res:"))
		{
			return loadResource(resourceName.substring(4));
		}
		else if(resourceName.startsWith("file:"))
		{
			return loadFile(resourceName.substring(5));
		}
		else
		{
			in = Resources.class.getResourceAsStream(resourceName);
			
			if(in == null)
			{
				// E.g. "/templates/a.css" becomes "resources/templates/a.css" with platform
				// separators, relative to the working dir.
				resourceName = "resources"+resourceName;
				resourceName = resourceName.replace('/', File.separatorChar);
				in = new FileInputStream(new File(resourceName).getAbsoluteFile());
			}
		}
		
		byte[] bytes = FileUtils.readFile(in);
		return new String(bytes);
	}
	
	private static final String loadResource(String resourceName) throws Exception
	{
		InputStream in = Resources.class.getResourceAsStream(resourceName);
		byte[] bytes = FileUtils.readFile(in);
		return new String(bytes);
	}
	
	private static final String loadFile(String resourceName) throws Exception
	{
		InputStream in = new FileInputStream(new File(resourceName).getAbsoluteFile());
		byte[] bytes = FileUtils.readFile(in);
		return new String(bytes);
	}
}
