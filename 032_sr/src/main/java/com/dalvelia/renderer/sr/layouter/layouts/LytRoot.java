/*
 * Renders the document root as an HTML header block. It opens an r-main div, then fills a
 * vertical, multiple-header Table with document-level attributes read from the node's DICOM
 * object, one row per attribute or sequence item. It writes the table, closes the div, adds a rule
 * and ends with the root concept name's meaning in an r-cap0 div. Each add helper skips the row
 * when its source value is absent, so rows appear in call order minus the missing ones.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.util.Table;
import com.dalvelia.renderer.sr.util.Table.Align;
import com.dalvelia.renderer.sr.util.Table.Model;
import com.dalvelia.renderer.sr.util.Table.Orientation;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class LytRoot extends Lyt {

	/**
	 * Shared by every instance; renders day.month.year hour:minute, with no seconds.
	 */
	private static final SimpleDateFormat dateFmt = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	@Override
	public ILayouter getInstance() {
		// Prototype factory: returns a new, uninitialized root layouter rather than this one.
		return new LytRoot();
	}

	@Override
	public String getVal() {
		// The root has no single value; its data is shown through the header table instead.
		return null;
	}

	@Override
	public void headerToHtml(StringBuilder sb) {

		String id = getId();
		sb.append("<div id='" + id + "' class='r-main'>");
		sb.append(getDebugInfo());

		// Vertical orientation with multiple headers: each label added below becomes a header cell
		// beside its value.
		Table t = new Table("DEFAULT", Orientation.VER, Model.MULTIPLE_HEADERS);

		Align left = Table.Align.LEFT;
		// DICOM IOD_CIT SR Document Modules
		addName(t, left, "Patient's Name", id, 0x100010);
		// Row order in the output follows the order of these calls.
		addName(t, left, "Referring Physician", id, 0x80090);
		addString(t, left, "Study", id, 0x81030);
		addString(t, left, "Series", id, 0x8103E);
		// Two tags: the date element and the time element are combined into one Date by
		// getDate(int, int).
		addDate(t, left, "Content Date/Time", id, 0x80023, 0x80033);
		addString(t, left, "Manufacturer", id, 0x80070);
		addString(t, left, "Model", id, 0x81090);
		addString(t, left, "Completion Flag", id, 0x40A491);
		addString(t, left, "Completion Flag Description", id, 0x40A492);
		addString(t, left, "Verification", id, 0x40A493);
		// One tag: the element alone supplies the Date.
		addDate(t, left, "Verification Date/Time", id, 0x40A030);
		addVerifyingObservers(t, left, id);
		addPredecessorDocuments(t, left, id);

		t.create(sb);
		sb.append("</div>");

		sb.append("<hr></hr>");

		sb.append("<div class='r-cap0'>");
		// The caption comes after the rule and outside the r-main div, so it sits below the
		// attribute table.
		sb.append(toPdfCompatibleHtml(node.getConceptName().getMeaning()));
		sb.append("</div>");
	}

	private void addString(Table t, Align alignment, String key, String id, int tag) {

		DicomObject dcm = node.getDcm();

		// Escaping happens before the null check in the String overload, so that overload decides
		// whether a row is added.
		String s = dcm.getString(tag);
		s = toPdfCompatibleHtml(s);

		addString(t, alignment, key, id, s);
	}

	private void addName(Table t, Align alignment, String key, String id, int tag) {

		DicomObject dcm = node.getDcm();
		String s = dcm.getString(tag);
		// Checked here because formatPersonNameFull runs before the String overload's null check.
		if (s == null) {
			return;
		}
		s = DcmValue.formatPersonNameFull(s);
		s = toPdfCompatibleHtml(s);

		addString(t, alignment, key, id, s);
	}

	/**
	 * Drops the row on a null value; every row passes null as the last Table.add argument.
	 */
	private void addString(Table t, Align alignment, String key, String id, String s) {
		if (s == null) {
			return;
		}
		t.add(alignment, key, id, s, null);
	}

	/**
	 * If <code>tags.length == 1</code>, looks for <code>DicomObject.getDate(tag[0])</code>
	 * else looks for <code>DicomObject.getDate(tag[0], tag[1])</code>
	 */
	private void addDate(Table t, Align alignment, String key, String id, int... tags) {

		DicomObject dcm = node.getDcm();
		// The varargs length selects the overload: one tag reads a single element, otherwise the
		// first two tags are read as date and time.
		Date date = (tags.length == 1) ? dcm.getDate(tags[0]) : dcm.getDate(tags[0], tags[1]);
		if (date == null) {
			return;
		}

		String s = dateFmt.format(date);
		s = toPdfCompatibleHtml(s);

		t.add(alignment, key, id, s, null);
	}

	private void addVerifyingObservers(Table t, Align alignment, String id) {

		DicomObject dcm = node.getDcm();
		// One "Verifying Observer" row is added per sequence item, each built as "date name
		// (organization)".
		DicomElement seq = dcm.get(0x40A073);
		if (seq == null) {
			return;
		}

		for (int i = 0; i < seq.countItems(); i++) {

			DicomObject obj = seq.getDicomObject(i);

			String date = dateFmt.format(obj.getDate(0x40A030));
			date = toPdfCompatibleHtml(date);
			String name = DcmValue.formatPersonNameFull(obj.getString(0x40A075));
			name = toPdfCompatibleHtml(name);
			String organization = obj.getString(0x40A027);
			organization = toPdfCompatibleHtml(organization);
			String s = date + " " + name + " (" + organization + ")";

			// Code meanings from this nested sequence are appended after "<br/>ID: " and joined by
			// ", ". Items with meanings A and B give "...<br/>ID: A, B".
			DicomElement s2 = obj.get(0x40A088);

			if (s2 != null) {
				for (int j = 0; j < s2.countItems(); j++) {

					DicomObject obj2 = s2.getDicomObject(j);

					String meaning = obj2.getString(0x80104);
					meaning = toPdfCompatibleHtml(meaning);

					if (j == 0) {
						s += "<br/>ID: ";
					}

					s += meaning;

					if (j < s2.countItems() - 1) {
						s += ", ";
					}
				}
			}
			t.add(alignment, "Verifying Observer", id, s, null);
		}
	}

	/**
	 * headerToHtml passes LEFT here, whatever the parameter name says.
	 */
	private void addPredecessorDocuments(Table t, Align right, String id) {

		DicomObject dcm = node.getDcm();
		DicomElement predecessorDocuments = dcm.get(0x40A360);
		if (predecessorDocuments == null) {
			return;
		}

		for (int i = 0; i < predecessorDocuments.countItems(); i++) {

			DicomObject predecessorDocument = predecessorDocuments.getDicomObject(i);

			String studyInstUid = toPdfCompatibleHtml(predecessorDocument.getString(0x20000D));

			// The whole entry is wrapped in a red span: the study UID, then for each referenced
			// series its UID, then each referenced instance UID followed by its class UID.
			String s = "<span style='color: red'>";
			s += "Study " + studyInstUid;

			DicomElement refSeriesSeq = predecessorDocument.get(0x81115);

			for (int j = 0; j < refSeriesSeq.countItems(); j++) {

				DicomObject refSeries = refSeriesSeq.getDicomObject(j);
				String seriesInstUid = toPdfCompatibleHtml(refSeries.getString(0x20000E));
				s += "<br/>Series " + seriesInstUid;

				DicomElement refSopSeq = refSeries.get(0x81199);

				for (int k = 0; k < refSopSeq.countItems(); k++) {

					DicomObject refSop = refSopSeq.getDicomObject(k);

					String sopClassUid = toPdfCompatibleHtml(refSop.getString(0x81150));
					String sopInstUid = toPdfCompatibleHtml(refSop.getString(0x81155));
					s += "<br/>Instance " + sopInstUid;
					s += "<br/>Class " + sopClassUid;
				}
			}
			s += "</span>";
			t.add(right, "Predecessor Document", id, s, null);
		}
	}
}
