package com.dalvelia.web.updater.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.ConfigResolver;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.utils.Base64;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.runtime.RegistryFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application info for the maintenance server: the parts of the program (with the build number
 * the about page shows), the build feed it follows (maintenance.update) and the config file it read.
 */
public class AppInfo
{

	protected static final String CfgFileName = "cfg.xml";

	/**
	 * Answers the command c.appInf.
	 */
	public JSONObject getInfo( final String id , final String as )
	{
		final JSONObject pa = new JSONObject( );
		Throwable failed = null;
		try
		{
			final IConfig cfg = ConfigAccess.getConfig( EventManager.getInstance( "ADMIN" ) );
			final String[] parts = RegistryFactory.getRegistry( ).getNamespaces( );
			Arrays.sort( parts );
			// one line per part as the server reads it: name, version, file
			final JSONArray mods = new JSONArray( );
			for ( final String part : parts )
			{
				mods.put( part + " " + cfg.getString( "buildNumber" ) + " " + part );
			}
			pa.put( "app" , new JSONObject( ).put( "mods" , mods ).put( "chan" , cfg.getString( "maintenance.update" ) ) );

			final File file = ConfigResolver.detectConfig( CfgFileName );
			final JSONObject cfgFile = new JSONObject( ).put( "na" , file.getName( ) );
			cfgFile.put( "cn" , new String( Base64.encode( FileUtils.readFile( file ) ) , "US-ASCII" ) );
			pa.put( "cfg" , new JSONArray( ).put( cfgFile ) );
		}
		catch ( Throwable th )
		{
			failed = th;
		}

		return reply( id , as , "c.appInf" , pa , failed );
	}

	/**
	 * Answers the command c.appStore: writes the Base64 content cn into the config file named na
	 * that c.appInf listed; the program reads it at its next start.
	 */
	public JSONObject store( final String id , final String as , final String na , final String cn )
	{
		final JSONObject pa = new JSONObject( ).put( "na" , na );
		Throwable failed = null;
		try
		{
			if ( !CfgFileName.equals( na ) )
			{
				throw new IllegalArgumentException( "Unknown config file: " + na );
			}
			FileUtils.writeFile( ConfigResolver.detectConfig( CfgFileName ) , Base64.decode( cn ) );
		}
		catch ( Throwable th )
		{
			failed = th;
		}

		return reply( id , as , "c.appStoreRes" , pa , failed );
	}

	/**
	 * The reply envelope echoing id and as; a failure becomes sta "err" with a message.
	 */
	protected JSONObject reply( final String id , final String as , final String cm , final JSONObject pa , final Throwable failed )
	{
		pa.put( "sta" , (failed == null) ? "suc" : "err" );
		if ( failed != null )
		{
			failed.printStackTrace( );
			pa.put( "msg" , Info.exceptionToString( failed ) );
		}
		final JSONObject ret = new JSONObject( );
		ret.put( "id" , id );
		ret.put( "as" , as );
		ret.put( "cm" , cm );
		ret.put( "pa" , pa );
		return ret;
	}

}
