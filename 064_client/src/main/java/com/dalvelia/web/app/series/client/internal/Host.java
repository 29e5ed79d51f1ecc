/*
 * Holds one static host base URL for the client; getCmdUrl appends "/va/cmd/", which gives
 * "null/va/cmd/" before setHostUrl is called.
 */
package com.dalvelia.web.app.series.client.internal;

/**
 * The working scope of the host
 *
 */
public class Host {

	protected static String url;
	
	public static void setHostUrl (String u){
		url = u;
	}
	
	public static String getHostUrl (){
		return url;
	}
	
	public static String getCmdUrl (){
		return new StringBuilder (String.valueOf (url)).append ("/va/cmd/").toString (); 
	}
}
