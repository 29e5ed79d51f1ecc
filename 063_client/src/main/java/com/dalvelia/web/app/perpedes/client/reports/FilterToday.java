/*
 * Provides the "today" report filter: selecting it sets the study date to the current date, and
 * deselecting it removes the date.
 */
package com.dalvelia.web.app.perpedes.client.reports;

import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.model.DateUtils;

public class FilterToday extends Filter<FilterModelReport>
{
	public FilterToday(FilterModelReport model, IFilterHandler refresh)
	{
		super(
				model,
				refresh,
				LocalConfig.Filtering.Today.toString(),
				PerpedesApp.Msg.FilterToday());
	}
	public void clear()
	{
		model.setStudyDate(null);
	}
	public void apply()
	{
		// A single date without a hyphen matches studies from that day only.
		model.setStudyDate(DateUtils.toDcmDate(DateUtils.parseDate(DateUtils.createCurrentDate())));
	}
}
