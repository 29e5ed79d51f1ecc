package com.dalvelia.web.updater.internal;

import com.dalvelia.web.updater.internal.devices.DevicesRegistry;

import java.time.LocalDate;

import org.json.JSONObject;

/**
 * The daily report of the application for the maintenance server, and the days it covers as ISO
 * dates (yyyy-MM-dd).
 */
public class AppDaily
{

	public static String getToday( )
	{
		return LocalDate.now( ).toString( );
	}

	public static String getYesterday( )
	{
		return LocalDate.now( ).minusDays( 1 ).toString( );
	}

	public static String getLastWeek( )
	{
		return LocalDate.now( ).minusDays( 7 ).toString( );
	}

	/**
	 * Answers the command c.appDaily with the daily reports of the registered devices; a failure
	 * becomes sta "err" with a message.
	 */
	public JSONObject getInfo( final String id , final String as )
	{
		final JSONObject pa = new JSONObject( );

		try
		{
			pa.put( "dev" , DevicesRegistry.getInstance( ).getDaily( ) );
			pa.put( "sta" , "suc" );
		}
		catch ( Throwable th )
		{
			th.printStackTrace( );
			pa.put( "sta" , "err" );
			pa.put( "msg" , Info.exceptionToString( th ) );
		}

		final JSONObject ret = new JSONObject( );
		ret.put( "id" , id );
		ret.put( "as" , as );
		ret.put( "cm" , "c.appDailyRes" );
		ret.put( "pa" , pa );
		return ret;
	}

}
