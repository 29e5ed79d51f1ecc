/*
 * Provides the "recent" report filter: selecting it sets the study date to an open range that
 * starts three days before the current date.
 */
package com.dalvelia.web.app.perpedes.client.reports;

import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.model.DateUtils;

import java.util.Date;

public class FilterRecent extends Filter<FilterModelReport>
{
	public FilterRecent(FilterModelReport model, IFilterHandler refresh)
	{
		super(
				model,
				refresh,
				LocalConfig.Filtering.Recent.toString(),
				PerpedesApp.Msg.FilterRecent());
	}
	public void clear()
	{
		model.setStudyDate(null);
	}
	public void apply()
	{
		Date current = DateUtils.parseDate(DateUtils.createCurrentDate());
		// Parsing the current date string yields the start of today, so the range begins at a
		// whole day.
		long time = current.getTime();
		// go back 3 days in milliseconds
		time -= 259200 * 1000;
		// A trailing hyphen turns the date into an open-ended DICOM range, "from this date
		// onward".
		model.setStudyDate("" + DateUtils.toDcmDate(new Date(time)) + "-");
	}
}
