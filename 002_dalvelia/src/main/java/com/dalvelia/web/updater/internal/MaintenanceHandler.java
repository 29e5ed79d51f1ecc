package com.dalvelia.web.updater.internal;

import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.https.HttpsUtils;
import com.dalvelia.utils.string.ChS;
import com.dalvelia.web.updater.internal.devices.DevicesRegistry;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of the maintenance server: posts a heartbeat with the telemetry of this system and
 * answers the commands the server replies with ({"id","as","cm","pa"} messages in JSON), until the
 * server tells it to sleep.
 */
public class MaintenanceHandler
{

	private static final Logger Log = LoggerFactory.getLogger( MaintenanceHandler.class );

	protected String url;
	protected String sslCert;

	public void updateUrl( final String url )
	{
		this.url = url;
	}

	/**
	 * Certificate file the server is trusted by for https; empty or "NULL" keeps the default
	 * trust.
	 */
	public void setSSLCert( final String ssl )
	{
		this.sslCert = ssl;
	}

	/**
	 * Sends the heartbeat, with nxt the interval in seconds until the next one and mnt whether
	 * that interval differs from the original, and then handles the commands in reply. Returns the
	 * interval the server asks for with its sleep command, or -1 for the original one, which is
	 * also returned after a command this client does not handle.
	 */
	public int sendHeartBeat( final int interval , final boolean maintenance ) throws Exception
	{
		final String id = InetAddress.getLocalHost( ).getHostName( );

		final JSONObject pa = new JSONObject( );
		pa.put( "nxt" , interval );
		pa.put( "mnt" , maintenance );

		final JSONObject hbeat = new JSONObject( );
		hbeat.put( "id" , id );
		hbeat.put( "cm" , "c.hbeat" );
		hbeat.put( "pa" , new SystemTelemetry( ).getInfo( pa ) );

		JSONObject cmd = send( hbeat );
		while ( true )
		{
			final String cm = cmd.optString( "cm" );
			final JSONObject res;
			if ( "sleep".equals( cm ) )
			{
				return cmd.optInt( "d" , -1 );
			}
			else if ( "c.sysInf".equals( cm ) )
			{
				res = new SystemInfo( ).getInfo( id , null );
			}
			else if ( "c.staInf".equals( cm ) )
			{
				res = new StaInfo( ).getInfo( id , null );
			}
			else if ( "c.connRefresh".equals( cm ) )
			{
				res = new ToolsConnectivity( ).doConnectivityCheck( id , null , cmd.getJSONArray( "ta" ) );
			}
			else if ( "c.devInf".equals( cm ) )
			{
				final JSONObject devices = new JSONObject( ).put( "sta" , "suc" ).put( "dev" , DevicesRegistry.getInstance( ).getTelemetry( ) );
				res = new JSONObject( ).put( "id" , id ).put( "cm" , cm ).put( "pa" , devices );
			}
			else if ( "c.appDaily".equals( cm ) )
			{
				res = new AppDaily( ).getInfo( id , null );
			}
			else if ( "c.appInf".equals( cm ) )
			{
				res = new AppInfo( ).getInfo( id , null );
			}
			else if ( "c.appStore".equals( cm ) )
			{
				res = new AppInfo( ).store( id , null , cmd.getString( "na" ) , cmd.getString( "cn" ) );
			}
			else
			{
				Log.warn( "Maintenance command not handled: " + cm );
				return -1;
			}
			cmd = send( res );
		}
	}

	/**
	 * Posts msg and returns the JSON object replied.
	 */
	protected JSONObject send( final JSONObject msg ) throws Exception
	{
		final HttpURLConnection conn = (HttpURLConnection)new URL( this.url ).openConnection( );
		if ( conn instanceof HttpsURLConnection && this.sslCert != null && this.sslCert.length( ) > 0
			&& !"NULL".equalsIgnoreCase( this.sslCert ) )
		{
			HttpsUtils.init( );
			((HttpsURLConnection)conn).setSSLSocketFactory( HttpsUtils.createFactory( this.sslCert , null , false ) );
		}
		conn.setConnectTimeout( 30000 );
		conn.setReadTimeout( 30000 );
		conn.setDoOutput( true );
		conn.setRequestMethod( "POST" );
		conn.setRequestProperty( "Content-Type" , "application/json" );

		final OutputStream out = conn.getOutputStream( );
		try
		{
			out.write( msg.toString( ).getBytes( ChS.UTF8 ) );
		}
		finally
		{
			out.close( );
		}

		final InputStream in = conn.getInputStream( );
		try
		{
			return new JSONObject( new String( FileUtils.readFile( in ) , ChS.UTF8 ) );
		}
		finally
		{
			in.close( );
		}
	}

}
