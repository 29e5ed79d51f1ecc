/*
 * Provides the report filter by study date: each key press in the date box parses the text, stores
 * it in the model as a DICOM date, and asks the shared refresh handler to query if a date could be
 * parsed. Enter reports a Commit, any other key a Progress. apply() re-reads the box when the mode
 * is selected, and clear() removes the date.
 */
package com.dalvelia.web.app.perpedes.client.reports;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.model.DateUtils;
import com.dalvelia.web.lib.shared.client.gui.date.DateBox;

import java.util.Date;

public class FilterDate extends Filter<FilterModelReport>
{
	protected DateBox dateBox; {
		dateBox = new DateBox(PerpedesApp.Msg.PatternDate());
	}
	public FilterDate(FilterModelReport model, IFilterHandler refresh)
	{
		super(model, refresh, LocalConfig.Filtering.ByDate.toString(), PerpedesApp.Msg.FilterDate());

		cont = createFilterField(
				dateBox,
				PerpedesApp.Msg.StudyDate(),
				"filter-date",
				new FilterHandler());
	}
	protected class FilterHandler implements KeyUpHandler
	{
		public void onKeyUp(KeyUpEvent event)
		{
			Date date = DateUtils.parseDate(dateBox.getText());
			// The model is written before the null check, so an unparsable text still replaces the
			// previous date without triggering a query.
			model.setStudyDate(DateUtils.toDcmDate(date));

			if ( date == null ) return;

			// Only the key that finished the edit decides between Commit and Progress.
			int key = event.getNativeKeyCode();

			/* if (now) consistent -- filter it */
			if ( key == KeyCodes.KEY_ENTER )
			{
				refresh.onChange(IFilterHandler.Interaction.Commit);
			}
			else
			{
				refresh.onChange(IFilterHandler.Interaction.Progress);
			}
		}
	}
	public void clear()
	{
		model.setStudyDate(null);
	}
	public void apply()
	{
		// Reuses whatever text is still in the box, so switching back to this mode restores its
		// date.
		Date date = DateUtils.parseDate(dateBox.getText());
		model.setStudyDate(DateUtils.toDcmDate(date));
	}
}
