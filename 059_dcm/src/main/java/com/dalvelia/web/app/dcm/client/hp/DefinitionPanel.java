/*
 * Lays out the Definition tab: a template panel on the left and a column with headed Description
 * and Rules panels on the right. apply forwards the DcmObj to the description panel and then to
 * the rules panel; the template panel is not registered and never receives it.
 */
package com.dalvelia.web.app.dcm.client.hp;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.def.DefDescriptionPanel;
import com.dalvelia.web.app.dcm.client.hp.def.DefRulesPanel;
import com.dalvelia.web.app.dcm.client.hp.def.DefTemplatePanel;

import java.util.ArrayList;
import java.util.List;

public class DefinitionPanel extends SimplePanel implements IHPContentProvider {
	
	/**
	 * Filled in the constructor. apply visits the entries in list order.
	 */
	protected List<IHPContentProvider> provs;
	
	public DefinitionPanel() {
		
		provs = new ArrayList<IHPContentProvider>();
		
		DefTemplatePanel df = new DefTemplatePanel();
		DefDescriptionPanel dd = new DefDescriptionPanel();
		DefRulesPanel dr = new DefRulesPanel();
		
		HorizontalPanel hPan = new HorizontalPanel();
		hPan.setStylePrimaryName("df");
		
		FlowPanel hDef = new FlowPanel();
		hDef.setStylePrimaryName("df-ed");
		
		Label ddHeader = new Label("Description");
		ddHeader.setStylePrimaryName("df-lbl");
		hDef.add(ddHeader);
		hDef.add(dd);
		
		Label drHeader = new Label("Rules");
		drHeader.setStylePrimaryName("df-lbl");
		hDef.add(drHeader);
		hDef.add(dr);
		
		hPan.add(df);
		hPan.add(hDef);
		
		add(hPan);
		
		// The order of these adds fixes the order apply uses: description before rules.
		provs.add(dd);
		provs.add(dr);
	}

	@Override
	public void apply(DcmObj hp) {
		for (int i = 0; i < provs.size(); i++)
			provs.get(i).apply(hp);
	}

}
