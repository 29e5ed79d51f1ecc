/*
 * Base panel for all page sections, styled by the name given to the constructor; L, C and R are
 * the shared style names for those sections.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.perpedes.client.perpedes.PageDisplayer;

/**
 * Section classes used to fill PageSections to display some content
 */
public class Section extends SimplePanel {
	public static final String L = "sec-l";
	public static final String C = "sec-c";
	public static final String R = "sec-r";
	
	public Section(String style) {
		setStylePrimaryName(style);
	}
	
    /**
     * Does nothing here; subclasses override it to reset or fill their widgets from the given page
     * and JSON.
     */
    public void init(PageDisplayer.Pg prev, JSONObject jsn) {
    }
}
