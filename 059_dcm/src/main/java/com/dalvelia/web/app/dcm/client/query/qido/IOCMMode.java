/*
 * Reads the IOCM mode from QParams once and caches it; getParam turns it into a query fragment.
 */
package com.dalvelia.web.app.dcm.client.query.qido;

import com.dalvelia.web.app.dcm.client.query.QParams;

public class IOCMMode {
	public static final String Suppress="SUPPRESS";
	public static final String Present="PRESENT";
	public static final String Ignore="IGNORE";
	
	protected static String iocmMode=null;
	
	public static String getMode(){
		if(iocmMode!=null){
			if(iocmMode.isEmpty())
				return null;
			
			return iocmMode;
		}
		
		// An empty string marks a lookup already made that found nothing, so QParams is asked only
		// once.
		iocmMode="";
		
		String value=QParams.getIOCMMode();
		if(value==null)
			return null;
		
		iocmMode=value;
		
		return iocmMode;
	}
	
	public static String getParam(){
		String mode=getMode();
		if(mode==null)
			return "";
		
		// For example, SUPPRESS gives &iocm=SUPPRESS.
		return "&iocm="+mode;
	}
}
