/*
 * Widget that builds or refreshes a FilterableWidget tree and can unregister from a root.
 */
package com.dalvelia.ui.gwtk;

import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.IWidget;

public interface IGwtkWidget extends IWidget {
	FilterableWidget updateWidgets(FilterableWidget w);

	void unregister(IGuiRoot root);
}
