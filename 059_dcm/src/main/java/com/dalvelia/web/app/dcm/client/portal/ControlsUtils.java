/*
 * Fills a FlowPanel with styled labels for a patient, a study or a series. Separators go only
 * between parts that are present, and a label built from optional parts is skipped when all of
 * them are null. The gender and series description labels are always added.
 */
package com.dalvelia.web.app.dcm.client.portal;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.lib.portal.client.filter.pat.MsgPatientUtils;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Series;
import com.dalvelia.web.lib.portal.client.model.Study;

public class ControlsUtils {
	
	public static void fillPatient(FlowPanel cont, Patient pat) {
		Label gender = new Label(MsgPatientUtils.genderToText(pat.getSex()));
		gender.setStylePrimaryName("controls-dmgr-gender");
		cont.add(gender);
		
		String fa = pat.getFamilyName();
		String fi = pat.getFirstName();
		StringBuilder bufN = new StringBuilder();
		// Family and first name give "F, G" when both exist, or just one when the other is null.
		// Only null counts as missing, so an empty family name still yields ", G".
		if (fa != null)
			bufN.append(fa);
		if (fi != null) {
			if (fa != null)
				bufN.append(", ");
			bufN.append(fi);
		}
		if (bufN.length() > 0) {
			Label name = new Label(bufN.toString());
			name.setStylePrimaryName("controls-dmgr-name");
			cont.add(name);
		}
		
		String bd = pat.getBirthDate();
		String id = pat.getId();
		StringBuilder bufA = new StringBuilder();
		if (bd != null)
			bufA.append(bd);
		if (id != null) {
			if (bd != null)
				bufA.append(", ");
			bufA.append(id);
		}
		if (bufA.length() > 0) {
			Label addons = new Label(bufA.toString());
			addons.setStylePrimaryName("controls-dmgr-addons");
			cont.add(addons);
		}
	}
	
	public static void fillStudy(FlowPanel cont, Study sty) {
		String dt = sty.getDate();
		String tm = sty.getTime();
		String ds = sty.getDescription();
		StringBuilder buf = new StringBuilder();
		// Produces "D T, S". With no date or time the description stands alone, and a time without
		// a date has no leading space.
		if (dt != null)
			buf.append(dt);
		if (tm != null) {
			if (dt != null)
				buf.append(" ");
			buf.append(tm);
		}
		if (ds != null) {
			if (dt != null || tm != null)
				buf.append(", ");
			buf.append(ds);
		}
		if (buf.length() > 0) {
			Label styInfo = new Label(buf.toString());
			styInfo.setStylePrimaryName("controls-sty");
			cont.add(styInfo);
		}
	}
	
	public static void fillSeries(FlowPanel cont, Series ser) {
		Label serDescr = new Label(ser.getDescription());
		serDescr.setStylePrimaryName("controls-ser");
		cont.add(serDescr);
	}
	
}
