/*
 * Builds a four-tab editor with a 40 px tab bar. apply visits every tab widget and forwards the
 * DcmObj only to those that implement IHPContentProvider, so the Store tab is skipped. The Store
 * tab receives this editor, so its buttons gather content from all tabs.
 */
package com.dalvelia.web.app.dcm.client.hp;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.TabLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;

public class HPEditorPanel extends TabLayoutPanel implements IHPContentProvider {

	
	public HPEditorPanel() {
		
		super(40, Style.Unit.PX);
		// Clears the inline position style on the root element, letting the hp-editor stylesheet
		// rule position it.
		this.getElement().getStyle().clearPosition();
		
		setStylePrimaryName("hp-editor");
		
		add(new DefinitionPanel(), "Definition");
		add(new SplitSortPanel(), "SplitSort");
		add(new DisplayPanel(), "Display");
		add(new StorePanel(this), "Store");
		
	}
	
	@Override
	public void apply(DcmObj hp) {
		int wc = getWidgetCount();
		for (int i = 0; i < wc; i++) {
			Widget w = getWidget(i);
			if (w instanceof IHPContentProvider)
				((IHPContentProvider)w).apply(hp);
		}
	}
	
	
}
