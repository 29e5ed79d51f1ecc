package com.dalvelia.web.updater.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Space of the file system roots, in bytes, keyed by the root's path.
 */
public class FilesysTelemetry
{

	public static class FilesysRoot
	{
		public String name;
		public File root;

		public FilesysRoot( final File root )
		{
			this.root = root;
			this.name = root.getAbsolutePath( );
		}
	}

	/**
	 * Roots without space (e.g. an empty drive) are left out.
	 */
	public static List<FilesysRoot> getRoots( )
	{
		final List<FilesysRoot> roots = new ArrayList<>( );
		final File[] files = File.listRoots( );
		for ( int i = 0 ; i < files.length ; i++ )
		{
			if ( files[ i ].getTotalSpace( ) > 0 )
			{
				roots.add( new FilesysRoot( files[ i ] ) );
			}
		}
		return roots;
	}

	public static JSONObject getTotalSpace( final List<FilesysRoot> roots )
	{
		final JSONObject ret = new JSONObject( );
		for ( int i = 0 ; i < roots.size( ) ; i++ )
		{
			ret.put( roots.get( i ).name , roots.get( i ).root.getTotalSpace( ) );
		}
		return ret;
	}

	/**
	 * Used is total minus free space.
	 */
	public static JSONObject getUsedSpace( final List<FilesysRoot> roots )
	{
		final JSONObject ret = new JSONObject( );
		for ( int i = 0 ; i < roots.size( ) ; i++ )
		{
			final File root = roots.get( i ).root;
			ret.put( roots.get( i ).name , root.getTotalSpace( ) - root.getFreeSpace( ) );
		}
		return ret;
	}

}
