/*
 * Base for audit events: records the creation time, writes the EventIdentification XML from codes
 * supplied by subclasses, and maps the status to a severity. toXML also builds an id from the UTC
 * time and a static counter, so getId returns null until toXML has run.
 */
package com.dalvelia.atna.message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class Event {
	
	/**
	 * SimpleDateFormat instances keep mutable state and are shared statically, so every use below
	 * synchronizes on the instance.
	 */
	protected static final SimpleDateFormat dfRfc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	protected static final SimpleDateFormat dfDcm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	static {
		dfRfc.setTimeZone(TimeZone.getTimeZone("UTC"));
		dfDcm.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Counter for the whole JVM, padded to five digits in each id and advanced by every toXML
	 * call.
	 */
	protected static int uid = 0;
	
	protected int status;
	protected String id;
	protected Date now;
	
	public Event(int status) {
		this.status = status;
		now = new Date();
	}
	
	public String getId() {
		return id;
	}

	public String toXML() {
		String time;
		
		synchronized (dfDcm) {
			time = dfDcm.format(now);
		}
		
		// The id is the time with any '+' suffix removed, then a dash and the padded counter, with
		// colons turned into dashes. For example, a time ending T10:15:30 with counter 7 gives an
		// id ending T10-15-30-00007.
		int timeZoneIdx = time.lastIndexOf('+');
		id = (timeZoneIdx > 0) ? time.substring(0, time.lastIndexOf('+')) : time;
		id += "-" + String.format("%05d", uid++);
		id = id.replace(':', '-');
		
		StringBuilder buf = new StringBuilder();
		buf.append("  <EventIdentification EventDateTime=\"");
		buf.append(time);
		buf.append("\" EventOutcomeIndicator=\"");
		buf.append(getOutcomeIndicator());
		buf.append("\" EventActionCode=\"");
		buf.append(getActionCode());
		buf.append("\">\n");
		
		buf.append("    <EventID " + getEventID() + "/>\n");
		
		// The EventTypeCode element is written only when the subclass returns a non-null code.
		if(getEventTypeCode() != null)
		    buf.append("    <EventTypeCode " + getEventTypeCode() + "/>\n");
		
		buf.append("  </EventIdentification>\n");
		return buf.toString();
	}
	
	protected String getOutcomeIndicator() {
		return Integer.toString(status);
	}
	
	protected abstract String getActionCode();
	protected abstract String getEventID();
    protected abstract String getEventTypeCode();
    
    public int getFacility() {
    	return FacilityUserLevel;
    }
    
    /**
     * Status 0, 4, 8 and 12 map to severity 5, 4, 3 and 2; any other status gives 1.
     */
    public int getSeverity() {
    	if(status == 0)
    		return 5;
    	if(status == 4)
    		return 4;
    	if(status == 8)
    		return 3;
    	if(status == 12)
    		return 2;
    	return 1;
    }
    
    /**
     * Creation time in UTC with milliseconds and a literal Z suffix.
     */
    public String getDateRfc() {
    	synchronized(dfRfc) {
    		return dfRfc.format(now);
    	}
    }
    
	public final static int FacilityKernel = 0;
	public final static int FacilityUserLevel = 1;
	public final static int FacilityMailSystem = 2;
	public final static int FacilitySystemDaemons = 3;
}
