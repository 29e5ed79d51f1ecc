/*
 * Holds one process-wide boolean flag that any caller can set or read statically.
 */
package com.dalvelia.web.app.host.client.ovl;

public class SuppressUserInterface {
	
	protected static boolean suppress = false;
	
	
	public static void setSuppress(boolean supp){
		suppress = supp;
	}
	
	public static boolean isSuppress(){
		return suppress;
	}
	
}
