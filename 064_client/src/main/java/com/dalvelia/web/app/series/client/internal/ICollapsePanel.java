/*
 * Lets tree nodes add a content widget under a header with a key and get back the created cell.
 */
package com.dalvelia.web.app.series.client.internal;

import com.google.gwt.user.client.ui.Widget;

public interface ICollapsePanel{

	public CollapsePanel.CollapseCell add (Widget widget, Widget header, double headerSize, String key);
}
