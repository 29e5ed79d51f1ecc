/*
 * Finds template.css stylesheets keyed by backslash-separated concept code paths built from
 * directory names under the templates folder, and also looks them up lazily as classpath
 * resources. The constructor scans both directory roots into a map of references prefixed file: or
 * res:. getTemplates returns the stylesheets for the empty path and each longer prefix of a code
 * path, from root level to leaf. A resource is looked up at most once per path, with hits kept in
 * map and every attempt recorded in checked.
 */
package com.dalvelia.renderer.sr.formatter;

import com.dalvelia.renderer.sr.util.template.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

// -- Stylesheets (template.css) for the templates of SRCreatorTemplatesHtml, looked up per code path

public class SRCreatorTemplatesCss
{
	private static final boolean		DEBUG			= false;

	public static final String			DalveliaDir		= SRCreatorTemplatesHtml.DalveliaDir;
	public static final String			ResourcesDir	= "resources";
	public static final String			TemplatesDir	= SRCreatorTemplatesHtml.TemplatesDir;
	private static final String			TemplateFilename= "template.css";

	private static SRCreatorTemplatesCss	instance;
	public static SRCreatorTemplatesCss getInstance()
	{
		if ( instance == null )
			instance = new SRCreatorTemplatesCss();
		return instance;
	}

	private HashMap<String, String>		map				= new HashMap<String, String>();
	private HashMap<String, Boolean>	checked			= new HashMap<String, Boolean>();

	/**
	 * Resources are scanned first, so a template.css under DalveliaDir replaces one at the same
	 * code path.
	 */
	private SRCreatorTemplatesCss()
	{
		collectTemplates( ResourcesDir, false );
		collectTemplates( DalveliaDir, true );
	}

	private void collectTemplates( String dir, boolean logWarning )
	{
		File srTemplatesDir = new File( dir + File.separator + TemplatesDir ).getAbsoluteFile();
		if ( !srTemplatesDir.exists() )
		{
			if ( logWarning )
				log( "WARNING: templates dir not exists " + srTemplatesDir );
			return;
		}

		log( "DEBUG: collecting templates from " + srTemplatesDir );
		collectTemplates( srTemplatesDir, "" );
	}

	/**
	 * Only directory names extend the code path, so templates/A/B/template.css is stored under
	 * "A\B", and a template.css directly in templates under "".
	 */
	private void collectTemplates( File f, String codePath )
	{
		if ( f.isFile() )
		{
			addTemplateFromFile( f, codePath );
			return;
		}
		File[] files = f.listFiles();
		for ( int i = 0 ; i < files.length ; i++ )
		{
			String cp = codePath;
			if ( files[ i ].isDirectory() )
			{
				if ( cp.length() > 0 )
					cp += "\\";
				cp += files[ i ].getName();
			}
			collectTemplates( files[ i ], cp );
		}
	}

	private void addTemplateFromFile( File f, String codePath )
	{
		if ( !f.getName().equals( TemplateFilename ) )
			return;

		// A later scan writes over an earlier entry at the same code path.
		map.put( codePath, "file:" + f.getPath() );
	}

	private String addTemplateFromResource( String codePath )
	{
		String template = null;
		try
		{
			// Any exception from the lookup is swallowed and treated as no stylesheet.
			String resourcePath = Resources.toPathIfExists( codePath, TemplateFilename );
			if ( resourcePath != null )
			{
				template = "res:" + resourcePath;
				map.put( codePath, template );
			}
		}
		catch ( Exception e )
		{}
		return template;
	}

	/**
	 * For "X\Y" the paths "", "X" and "X\Y" are tried, and only those that resolve are returned,
	 * in that order.
	 */
	public String[] getTemplates( String codePath )
	{
		ArrayList<String> out = new ArrayList<String>();

		String cp = "";

		// The regex matches a single backslash.
		String[] codes = codePath.split( "\\\\" );
		String res;
		if ( ( res = getTemplate( cp ) ) != null )
			out.add( res );
		for ( int i = 0 ; i < codes.length ; i++ )
		{
			if ( i > 0 )
				cp += "\\";
			cp += codes[ i ];
			if ( ( res = getTemplate( cp ) ) != null )
			{
				out.add( res );
			}
		}

		return out.toArray( new String[ out.size() ] );
	}

	private String getTemplate( String codePath )
	{
		String template = map.get( codePath );
		if ( template == null )
		{
			// A path already tried against resources is not retried, so a missing stylesheet costs
			// one lookup.
			if ( checked.get( codePath ) != null )
				return null;
			checked.put( codePath, true );
			template = addTemplateFromResource( codePath );
		}
		return template;
	}

	protected static final void log( Object o )
	{
		System.out.println( SRCreatorTemplatesCss.class.getSimpleName() + ": " + o );
	}

}
