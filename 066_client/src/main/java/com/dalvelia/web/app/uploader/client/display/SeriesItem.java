package com.dalvelia.web.app.uploader.client.display;

import com.google.gwt.user.client.ui.TreeItem;

/**
 * Tree item for one series, the sibling of StudyItem; its tooltip is made by
 * ToolTipHandler.seriesToolTip.
 */
public class SeriesItem extends TreeItem
{
}
