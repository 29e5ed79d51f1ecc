package com.dalvelia.web.app.uploader.client.display;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.uploader.client.ITooltipConstr;
import com.dalvelia.web.app.uploader.client.Tooltip;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;

/**
 * Holds a series' description, date, image count and modality so a tooltip with them can be
 * built later at the pointer position.
 */
public class SeriesTooltipConstr implements ITooltipConstr
{
	private static final int OffsetX = 15;
	private static final int OffsetY = 40;

	protected String seriesDesc;
	protected String seriesDate;
	protected int imageCount;
	protected String seriesModality;

	public SeriesTooltipConstr(SeriesItem serItem, String seriesDesc, String seriesDate, int imageCount, String seriesModality)
	{
		this.seriesDesc = seriesDesc;
		this.seriesDate = seriesDate;
		this.imageCount = imageCount;
		this.seriesModality = seriesModality;
	}

	@Override
	public Tooltip createTooltip(int left, int top)
	{
		return new SeriesTooltip(left + OffsetX, top + OffsetY);
	}

	protected class SeriesTooltip extends Tooltip
	{
		public SeriesTooltip(int left, int top)
		{
			Grid grid = new Grid(4, 2);
			grid.setText(0, 0, Wizard.Msg.seriesDescriptionLabel());
			grid.setText(0, 1, String.valueOf(seriesDesc));
			grid.setText(1, 0, Wizard.Msg.seriesDateLabel());
			grid.setText(1, 1, String.valueOf(seriesDate));
			grid.setText(2, 0, Wizard.Msg.seriesCountLabel());
			grid.setText(2, 1, imageCount + " " + (imageCount == 1 ? Wizard.Msg.image() : Wizard.Msg.images()));
			grid.setText(3, 0, Wizard.Msg.seriesModalityLabel());
			grid.setText(3, 1, String.valueOf(seriesModality));

			VerticalPanel vPan = new VerticalPanel();
			vPan.add(grid);
			vPan.add(new HTML(SafeHtmlUtils.htmlEscape(Wizard.Msg.seriesHelp())));
			add(vPan);

			triggerShow(left, top);
		}
	}
}
