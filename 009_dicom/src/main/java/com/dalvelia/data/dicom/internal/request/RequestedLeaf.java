/*
 * Request entry for a series, identified either by one instance UID or by a series query result.
 * getInstancesToLoad counts 1 for an instance, otherwise the query's
 * NumberOfSeriesRelatedInstances. It returns -1 when that count is absent or no query is set.
 */
package com.dalvelia.data.dicom.internal.request;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class RequestedLeaf {

	protected String ser;
	protected String ins;
	protected DicomObject qry;
	
	public RequestedLeaf(String ser, String ins) {
		this.ser = ser;
		this.ins = ins;
	}
	
	public RequestedLeaf(String ser, DicomObject query) {
		this.ser = ser;
		this.qry = query;
	}
	
	public void setQueryResult(DicomObject qry) {
		this.qry = qry;
	}
	
	public DicomObject getQueryResult() {
		return qry;
	}
	
	public String getSeriesInstanceUid() {
		return ser;
	}	
	
	public String getInstanceUid() {
		return ins;
	}
	
	public int getInstancesToLoad() {
		
		if (ins != null)
			return 1;
		
		if (qry != null) {		
			return qry.getInt(Tag.NumberOfSeriesRelatedInstances, -1);
		}
		
		return -1;
	}	
}
