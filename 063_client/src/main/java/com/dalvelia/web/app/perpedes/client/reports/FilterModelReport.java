/*
 * Holds the report query state: patient fields from the base model plus an optional study date,
 * turned into a request string.
 */
package com.dalvelia.web.app.perpedes.client.reports;

import com.dalvelia.web.app.perpedes.client.filter.FilterModelPatient;
import com.dalvelia.web.lib.portal.client.filter.pat.IFilterModelPatient;

public class FilterModelReport extends  FilterModelPatient implements IFilterModelPatient
{
	protected String studyDate;
	public void setStudyDate(String date) { this.studyDate = date; }
	
	@Override
	public boolean isValid()
	{
		if ( super.isValid() ) return true;
		// A study date alone is enough for a valid query, even with no patient fields.
		if ( studyDate != null ) return true;
		return false;
	}
	
	@Override
	public String getQueryParams()
	{
		// With a date the result is "ModalitiesInStudy=GRF&StudyDate=<date>", followed by any
		// patient parameters.
		StringBuilder buf = new StringBuilder("ModalitiesInStudy=GRF");
		if ( studyDate != null ) buf.append("&StudyDate="+studyDate);
		if ( pat.isQueryable() ) pat.fillQuery(buf);
		return buf.toString();
	}
}
