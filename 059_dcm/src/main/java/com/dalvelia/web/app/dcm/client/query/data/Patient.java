/*
 * Builds the header row of an opened patient. The row holds a toggle that collapses the study list
 * through the callback, the name and formatted birth date read from the first study when present,
 * and the patient id. It also holds the shared multi-load control and, outside a restricted
 * context, a remove control.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.dcm.client.query.HashParams;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.List;

/**
 * Patient view / controller
 */
public class Patient extends HorizontalPanel {

	private static class PatLabel extends Label {
		public PatLabel(String content,String style) {
			super(content);
			setStylePrimaryName(style != null ? style : "pat-entry");
		}
	}

	protected HorizontalPanel header = new HorizontalPanel();

	public Patient(String sId,String patId,List<JSONObject> stys,IToggleCallback callback,MultiLoad multi) {
		setStylePrimaryName("query-pat");
		setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		header.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		// The first study supplies the patient fields, and an empty list makes get(0) throw.
		JSONObject sty = stys.get(0);
		header.add(new PatientOpen(callback));
		String patName = TagFormat.getString(sty,"00100010");
		if (patName != null) {
			header.add(new PatLabel(patName,"pat-entry-name"));
		}
		String patBirthS = TagFormat.getDate(sty,"00100030");
		if (patBirthS != null) {
			header.add(new PatLabel(TagFormat.fromDcmDate(patBirthS),null));
		}
		header.add(new PatLabel(patId,null));
		add(header);
		add(multi);
		if (!HashParams.isRestrictedContext()) {
			// On click, removal detaches this row's parent from its own parent, not just this row.
			PatientRemove pr = new PatientRemove(this);
			add(pr);
			setCellWidth(pr,"40px");
		}
	}

}
