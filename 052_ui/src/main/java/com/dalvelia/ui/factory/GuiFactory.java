/*
 * Builds UI objects from OSGi extensions. The single GuiProvider extension yields the GUI root. A
 * widget comes from the WidgetProvider extension whose "type" attribute equals the descriptor's
 * widget type, and that constructor then builds the widget from the same descriptor.
 */
package com.dalvelia.ui.factory;

import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISelector;
import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.IWidgetConstr;
import com.dalvelia.ui.WidgetDescr;

/**
 * Creates UI objects from OSGi extensions registered under the "com.dalvelia.ui" extension points.
 */
public class GuiFactory {

	public IGuiRoot createGuiRoot() {
		return (IGuiRoot)OSGIFactory.createSingleExtension("com.dalvelia.ui.GuiProvider");
	}
	
	/**
	 * Accepts an extension only when its "type" attribute exactly equals the requested type
	 * string, case included.
	 */
	private class WidgetSelector implements OSGISelector {

		protected String type;
		
		public WidgetSelector(String type) {
			this.type = type;
		}
		
		@Override
		public boolean match(OSGIAccess osgiAccess) {
			return type.equals(osgiAccess.getAttribute("type"));
		}
		
	}
	
	public IWidget createWidget(WidgetDescr descr) {
		IWidgetConstr constr = (IWidgetConstr)OSGIFactory.createSingleExtension("com.dalvelia.ui.WidgetProvider", new WidgetSelector(descr.getWidgetType()));
		if (constr == null) System.out.println(descr.getWidgetType());
		return constr.createWidget(descr);
	}
	
}
