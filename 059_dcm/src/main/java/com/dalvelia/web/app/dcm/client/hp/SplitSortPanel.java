/*
 * Lays out the SplitSort tab with a template panel beside a headed Rules panel. apply forwards the
 * DcmObj only to the rules panel.
 */
package com.dalvelia.web.app.dcm.client.hp;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.split.SplitRulesPanel;
import com.dalvelia.web.app.dcm.client.hp.split.SplitTemplatePanel;

import java.util.ArrayList;
import java.util.List;

public class SplitSortPanel extends SimplePanel implements IHPContentProvider {

	
	protected List<IHPContentProvider> provs;
	
	
	public SplitSortPanel() {
		
		provs = new ArrayList<IHPContentProvider>();
		
		SplitTemplatePanel sp = new SplitTemplatePanel();
		SplitRulesPanel ru = new SplitRulesPanel();
		
		HorizontalPanel hPan = new HorizontalPanel();
		hPan.setStylePrimaryName("sp");
		
		FlowPanel hDef = new FlowPanel();
		hDef.setStylePrimaryName("sp-ed");
		
		Label ruHeader = new Label("Rules");
		// Uses the df-lbl style, the same one the Definition tab uses for its headers.
		ruHeader.setStylePrimaryName("df-lbl");
		hDef.add(ruHeader);
		hDef.add(ru);
		
		hPan.add(sp);
		hPan.add(hDef);
		
		
		add(hPan);
		
		
		
		// The template panel is not added, so apply never passes the DcmObj to it.
		provs.add(ru);  
		
	}

	
	@Override
	public void apply(DcmObj hp) {
		for (int i = 0; i < provs.size(); i++)
			provs.get(i).apply(hp);
	}

	
}
