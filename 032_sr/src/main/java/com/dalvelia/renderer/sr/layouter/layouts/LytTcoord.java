/*
 * Renders a temporal-coordinate node as a label and value. init picks the label from the node's
 * range type (BEGIN, END, SEGMENT, MULTISEGMENT, POINT, MULTIPOINT) and data format (Double, Int,
 * Date). It builds the value string from the data array that matches the format, stores both, and
 * adds a right-aligned table row. Double offsets become clock times when a referenced waveform
 * supplies content date and time children. getVal and headerToHtml reuse the stored pair, so they
 * depend on init having run.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.formatter.SRCreator.ContentType;
import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.util.Table;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Reference;
import com.dalvelia.sr.tree.Tcoord;
import com.dalvelia.sr.tree.Tcoord.Format;
import com.dalvelia.sr.tree.Time;
import com.dalvelia.sr.tree.Waveform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class LytTcoord extends Lyt {

	/**
	 * Both are set only in init; they stay null before it, and the label stays null for a format
	 * not covered by a case.
	 */
	private String temporalKey;
	private String temporalVal;

	@Override
	public ILayouter getInstance() {
		return new LytTcoord();
	}

	/**
	 * Counts entries in the array that matches the format; any other format counts as 0.
	 */
	private int getTempValCount() {

		Tcoord n = (Tcoord) node;
		Format format = n.getFormat();
		switch (format) {
		case Double:
			return n.getDataTimeOffs().length;
		case Int:
			return n.getDataSamplePoss().length;
		case Date:
			return n.getDataDates().length;
		}
		return 0;
	}

	private String getTempVal() {
		return getTempVal(0);
	}

	/**
	 * An index past the array end returns a marker string instead of throwing, so callers can ask
	 * for fixed positions.
	 */
	private String getTempVal(int index) {

		Tcoord n = (Tcoord) node;
		Format format = n.getFormat();
		switch (format) {
		case Double:
			double[] vals = n.getDataTimeOffs();
			if (index >= vals.length) {
				return "ERROR: INDEX OUT OF RANGE";
			}
			double v = vals[index];

			Date baseDate = resolveBaseDate(n);
			if (baseDate != null) {
				// Offsets are seconds, so they are scaled to milliseconds: 1.5 adds 1500 ms, and a
				// base of 10:00:00,000 prints "10:00:01,500".
				Date real = new Date(baseDate.getTime() + (long) (v * 1000)); // seconds! => add milliseconds!
				return new SimpleDateFormat("HH:mm:ss,SSS").format(real);
			}

			// Without a base time, the raw double is printed, e.g. "1.5".
			return vals[index] + "";
		case Int:
			int[] vals2 = n.getDataSamplePoss();
			if (index >= vals2.length) {
				return "ERROR: INDEX OUT OF RANGE";
			}
			return vals2[index] + "";
		case Date:
			Date[] vals3 = n.getDataDates();
			if (index >= vals3.length) {
				return "ERROR: INDEX OUT OF RANGE";
			}
			// Date values use Date.toString rather than a fixed pattern.
			return vals3[index] + "";
		}
		return "<Unknown Format>";
	}

	/**
	 * Uses the first Reference child whose target waveform has both children "111018" and
	 * "111019"; Reference children whose target is not a Waveform are skipped.
	 */
	private Date resolveBaseDate(Node n) {

		// Only Reference children whose target is a Waveform are checked. The first one that has
		// both the "111018" date child and the "111019" time child supplies the result.
		for (Iterator<Node> itr = n.getChildren(); itr.hasNext();) {

			Node ref = itr.next();

			if (ref instanceof Reference && ((Reference) ref).getRef() instanceof Waveform) {

				Reference r = (Reference) ref;
				Waveform w = (Waveform) r.getRef();

				// Fully qualified because java.util.Date is imported under the same simple name.
				com.dalvelia.sr.tree.Date contDate = (com.dalvelia.sr.tree.Date) w.getChild("111018");
				Time contTime = (Time) w.getChild("111019");

				if (contDate != null && contTime != null) {
					// Sums the date and time millisecond values, then subtracts getTimezoneOffset,
					// which is in minutes, times 60000. An offset of -60 therefore adds 3,600,000
					// ms.
					return new Date(contDate.getDate().getTime() + contTime.getTime().getTime() - contTime.getTime().getTimezoneOffset() * 60 * 1000);
				}
			}
		}
		return null;
	}

	/**
	 * Joins every value with ", ". Three values give "a, b, c".
	 */
	private String getTempVals() {

		StringBuilder sb = new StringBuilder();

		int nVals = getTempValCount();
		for (int i = 0; i < nVals; i++) {
			sb.append(getTempVal(i));

			if (i < nVals - 1) {
				sb.append(", ");
			}
		}

		return sb.toString();
	}

	private String getTempSeg() {
		// The first two values form one segment, e.g. "a .. b".
		return getTempVal(0) + " .. " + getTempVal(1);
	}

	private String getTempSegs() {

		StringBuilder sb = new StringBuilder();

		int nVals = getTempValCount();
		// Consumes two values per pass because i is advanced twice. Four values give "v0 .. v1, v2
		// .. v3": after the first pair i is 2 and 2 < 3 adds the separator, after the second pair
		// i is 4 and none is added.
		for (int i = 0; i < nVals;) {

			sb.append(getTempVal(i++));
			sb.append(" .. ");
			sb.append(getTempVal(i++));

			if (i < nVals - 1) {
				sb.append(", ");
			}
		}

		return sb.toString();
	}

	@Override
	public void init(Node node, ContentType contentType) {
		// Must run first so that node is set before the casts and before getId.
		super.init(node, contentType);

		Tcoord n = (Tcoord) node;

		String type = n.getTempType();
		Format format = n.getFormat();

		switch (type) {
		case "BEGIN":
			switch (format) {
			case Double:
				temporalKey = "Begin Time";
				break;
			case Int:
				temporalKey = "Begin Sample";
				break;
			case Date:
				temporalKey = "Begin Date";
				break;
			}
			temporalVal = getTempVal();
			break;
		case "END":
			switch (format) {
			case Double:
				temporalKey = "End Time";
				break;
			case Int:
				temporalKey = "End Sample";
				break;
			case Date:
				temporalKey = "End Date";
				break;
			}
			temporalVal = getTempVal();
			break;
		case "SEGMENT":
			switch (format) {
			case Double:
				temporalKey = "Time Segment";
				break;
			case Int:
				temporalKey = "Sample Segment";
				break;
			case Date:
				temporalKey = "Date Segment";
				break;
			}
			temporalVal = getTempSeg();
			break;
		case "MULTISEGMENT":
			switch (format) {
			case Double:
				temporalKey = "Time Segments";
				break;
			case Int:
				temporalKey = "Sample Segments";
				break;
			case Date:
				temporalKey = "Date Segments";
				break;
			}
			temporalVal = getTempSegs();
			break;
		case "POINT":
			switch (format) {
			case Double:
				temporalKey = "Time";
				break;
			case Int:
				temporalKey = "Sample";
				break;
			case Date:
				temporalKey = "Date";
				break;
			}
			temporalVal = getTempVal();
			break;
		case "MULTIPOINT":
			switch (format) {
			case Double:
				temporalKey = "Times";
				break;
			case Int:
				temporalKey = "Samples";
				break;
			case Date:
				temporalKey = "Dates";
				break;
			}
			temporalVal = getTempVals();
			break;
		}
		// The row is added once per init call with the id of this layouter.
		addToTable(Table.Align.RIGHT, temporalKey, getId(), temporalVal);
	}

	public String getTemporalKey() {
		return temporalKey;
	}

	public String getTemporalVal() {
		return temporalVal;
	}

	@Override
	public String getVal() {

		// The label and value are escaped together as one string.
		String s = temporalKey + " " + temporalVal;
		s = toPdfCompatibleHtml(s);
		return s;
	}

	@Override
	public void headerToHtml(StringBuilder sb) {

		String id = getId();
		String key = getKey();
		String val = getVal();

		sb.append("<div id='" + id + "'>");
		sb.append(getDebugInfo());
		sb.append(key + ": " + val);
		sb.append("</div>");
	}
}
