/*
 * Lays out the Display tab with template, editor and properties panels side by side. Only the
 * editor is registered with apply, so it alone receives the DcmObj.
 */
package com.dalvelia.web.app.dcm.client.hp;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.disp.DispEditorPanel;
import com.dalvelia.web.app.dcm.client.hp.disp.PropertiesPanel;
import com.dalvelia.web.app.dcm.client.hp.disp.TemplatePanel;

import java.util.ArrayList;
import java.util.List;

public class DisplayPanel extends SimplePanel implements IHPContentProvider {

	protected List<IHPContentProvider> provs;
	
	public DisplayPanel() {
		
		provs = new ArrayList<IHPContentProvider>();
		
		HorizontalPanel hPan = new HorizontalPanel();
		hPan.setStylePrimaryName("ds");
		
		TemplatePanel tp = new TemplatePanel();
		DispEditorPanel ep = new DispEditorPanel();
		PropertiesPanel pp = new PropertiesPanel();
		
		// Cross-links the two panels before they are shown: the editor gets the properties panel
		// as its property handler, and the properties panel gets the editor as its update handler.
		ep.setPropertyHandler(pp);
		pp.setUpdateHandler(ep);
		
		hPan.add(tp);
		hPan.add(ep);
		hPan.add(pp);
		
		add(hPan);
		
		provs.add(ep);
	}

	@Override
	public void apply(DcmObj hp) {
		for (int i = 0; i < provs.size(); i++)
			provs.get(i).apply(hp);
	}
	
	
}
