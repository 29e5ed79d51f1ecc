/*
 * Offers four fixed templates: right and left, each with two sets of code values, and each wrapped
 * with a short label string. createMammo builds the object that each template carries.
 */
package com.dalvelia.web.app.dcm.client.hp.split;

import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.def.tp.DefTemplate;

import java.util.List;

public class SplitTemplatePanel extends VerticalPanel {
	
	public SplitTemplatePanel() {
		setStylePrimaryName("sp-te");
		
		add(new DefTemplate(createMammo("R", new String[] {"R-10226", "R-10228"}), "RML"));
		add(new DefTemplate(createMammo("L", new String[] {"R-10226", "R-10228"}), "LML"));
		add(new DefTemplate(createMammo("R", new String[] {"R-10242"}), "RCC"));
		add(new DefTemplate(createMammo("L", new String[] {"R-10242"}), "LCC"));
	}
	
	// builds a selector matching on laterality and view codes
	protected DcmObj createMammo(String lat, String[] codes) {
		// The result is a root sequence with two items. One matches on a CS entry equal to lat;
		// the other matches on an SQ entry whose single nested item holds the code array.
		DcmObj tmpl = new DcmObj();
		
		// The value returned by put is used as the new entry's item list, so items added to it
		// land inside tmpl.
		List<DcmObj> issSeq = (List<DcmObj>)tmpl.put(new Value(7471138));
		
		DcmObj latObj = new DcmObj();
		latObj.put(new Value(7471140, "MATCH"));
		latObj.put(new Value(7471142, Integer.valueOf(2097250)));
		latObj.put(new Value(7471184, "CS"));
		latObj.put(new Value(7471202, lat));
		issSeq.add(latObj);
		
		DcmObj codObj = new DcmObj();
		codObj.put(new Value(7471140, "MATCH"));
		codObj.put(new Value(7471142, Integer.valueOf(5505568)));
		codObj.put(new Value(7471184, "SQ"));
		List<DcmObj> codSeq = (List<DcmObj>)codObj.put(new Value(7471232));
		
		DcmObj csObj = new DcmObj();
		csObj.put(new Value(524544, codes));
		codSeq.add(csObj);
		issSeq.add(codObj);
		
		return tmpl;
	}
	
}
