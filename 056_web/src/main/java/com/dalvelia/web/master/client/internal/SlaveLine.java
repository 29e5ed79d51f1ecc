/*
 * Renders one slave as a row of time labels plus a 200px bar whose segments are stacked in a
 * MeterPanel at offsets read from the same data. updateValues reads the JSON, shows the values,
 * adds them into an optional SlaveLineSummary and resizes the segments; the constructor, refresh
 * and the meter click all go through it. A line built without a data panel serves as the summary
 * row and gets no start, stop or kill buttons.
 */
package com.dalvelia.web.master.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.master.client.EventComm;

/**
 * This class implements the entry into the list of slaves.
 * Internally, it consists of id fields, average time values and a meter bar.
 */
public class SlaveLine extends HorizontalPanel implements Comparable<SlaveLine> {
	
	protected String		id;
	protected Label			lblId;
	protected Label 		lblsId;
	protected Label			lblLoad;
	protected Label 		lblCntS;
	protected Label 		lblTotA;
	protected Label 		lblJavA;
	protected Label 		lblResA;
	protected Label 		lblNatA;
	protected Label 		lblCmpA;
	protected Label 		lblVolA;
	protected Label 		lblGpuA;
	protected Label 		lblAccA;

	protected MeterPanel	meter;
	protected Label 		mTotal;
	protected Label 		mJava;
	protected Label 		mResam;
	protected Label 		mNativ;
	protected Label 		mCompr;
	protected Label 		mVol;
	protected Label 		mGpu;
	protected Label 		mAcc;
	/**
	 * Shared by all lines; a meter click flips it but re-renders only the clicked line, so others
	 * pick it up on their next update or refresh.
	 */
	protected static boolean meterMode = false;
	/**
	 * When set, labels show raw values instead of subtracting their nested parts.
	 */
	protected static boolean valueMode = false;

	protected DataPanel		dataPanel;
	protected Image			kill;
	protected Image			stop;
	protected Image			start;
	
	/**
	 * The data last passed to updateValues, reused by refresh and the meter toggle.
	 */
	protected JSONObject	lastCont;
	
	/**
	 * Creates the slave line.
	 */
	public SlaveLine(JSONObject cont, DataPanel dataPanel, SlaveLineSummary sum)	{

		setStylePrimaryName("master-slave-line");

		this.dataPanel = dataPanel;
		
		lblId = new Label();
		lblId.setStylePrimaryName("master-slave-line-id");
		add(lblId);

		lblsId = new Label();
		lblsId.setStylePrimaryName("master-slave-line-sid");
		add(lblsId);

		lblLoad = new Label();
		lblLoad.setStylePrimaryName("master-slave-line-load");
		add(lblLoad);
		
		lblCntS = new Label();
		lblCntS.setStylePrimaryName("master-slave-line-javaAvg");
		add(lblCntS);

		lblJavA = new Label();
		lblJavA.setStylePrimaryName("master-slave-line-javaAvg");
		add(lblJavA);
		
		lblResA = new Label();
		lblResA.setStylePrimaryName("master-slave-line-javaAvg");
		add(lblResA);
		
		lblNatA = new Label();
		lblNatA.setStylePrimaryName("master-slave-line-nativAvg");
		add(lblNatA);

		lblCmpA = new Label();
		lblCmpA.setStylePrimaryName("master-slave-line-javaAvg");
		add(lblCmpA);

		// These texts are replaced by the updateValues call at the end of the constructor, which
		// sets each value label, blank when its key is absent.
		lblVolA = new Label("VolShop");
		lblVolA.setStylePrimaryName("master-slave-line-javaAvg");
		add(lblVolA);

		lblGpuA = new Label("GPU");
		lblGpuA.setStylePrimaryName("master-slave-line-javaAvg");
		add(lblGpuA);

		lblAccA = new Label("Read");
		lblAccA.setStylePrimaryName("master-slave-line-javaAvg");
		add(lblAccA);

		// Added after the component columns, so the total shows last in the row.
		lblTotA = new Label();
		lblTotA.setStylePrimaryName("master-slave-line-totalAvg");
		add(lblTotA);

		meter = new MeterPanel();
		meter.setStylePrimaryName("master-meter");
		meter.addClickHandler(new MeterHandler());
		add(meter);

		mTotal = new Label();
		mTotal.setStylePrimaryName("master-meter-total");
		meter.add(mTotal);

		mJava = new Label();
		mJava.setStylePrimaryName("master-meter-java");
		meter.add(mJava);

		mResam = new Label();
		mResam.setStylePrimaryName("master-meter-resam");
		meter.add(mResam);

		mNativ = new Label();
		mNativ.setStylePrimaryName("master-meter-nativ");
		meter.add(mNativ);

		mCompr = new Label();
		mCompr.setStylePrimaryName("master-meter-compr");
		meter.add(mCompr);

		mVol = new Label();
		mVol.setStylePrimaryName("master-meter-vol");
		meter.add(mVol);

		mGpu = new Label();
		mGpu.setStylePrimaryName("master-meter-gpu");
		meter.add(mGpu);

		mAcc = new Label();
		mAcc.setStylePrimaryName("master-meter-acc");
		meter.add(mAcc);

		// Runs before the dataPanel check so the summary line is filled too; df is already set
		// because field initializers run before the constructor body.
		updateValues(cont, sum);
		if (dataPanel == null) return;
		
		kill = new Image("btnClose.png");
		kill.setStylePrimaryName("master-slave-kill");
		kill.addClickHandler(new KillHandler());
		add(kill);
		
		stop = new Image("btnStop.png");
		stop.setStylePrimaryName("master-slave-stop");
		stop.addClickHandler(new StopHandler());
		add(stop);
		
		start = new Image("btnStart.png");
		start.setStylePrimaryName("master-slave-start");
		start.addClickHandler(new StartHandler());
		add(start);
	}

	
	/**
	 * Updates a slave entry.
	 */
	public void updateValues(JSONObject cont, SlaveLineSummary sum)	{

		lastCont = cont;
		
		// determine group value to accumulate, and id value
		id = cont.get("id").isString().stringValue();
		lblId.setText(id);

		if (cont.containsKey("sId"))
			lblsId.setText(cont.get("sId").isString().stringValue());
		
		if (cont.containsKey("load"))
			lblLoad.setText(cont.get("load").isNumber().doubleValue() + "ms");
		
		double total = getAndDisplay(lblTotA, cont, "totA", 0.0);
		double count = getAndDisplay(lblCntS, cont, "cntS", "", 0.0);
		
		double gpu = getAndDisplay(lblGpuA, cont, "gpuA", 0.0);
		// Keys ending in O are offsets, read without a label and used only to place bar segments.
		double gpuO = getAndDisplay(null, cont, "gpuO", 0.0);
		double acces = getAndDisplay(lblAccA, cont, "accA", 0.0);
		double acceO = getAndDisplay(null, cont, "accO", 0.0);
		double compr = getAndDisplay(lblCmpA, cont, "cmpA", 0.0);
		double compO = getAndDisplay(null, cont, "cmpO", 0.0);
		// A label's default subtraction is the sum of parts nested inside it, so these reads must
		// stay in order: natA 40, volA 30, gpuA 10, accA 5, cmpA 8 show native 10.0ms and volume
		// 7.0ms, while the raw 40 and 30 are returned for the bar and sums.
		double volsh = getAndDisplay(lblVolA, cont, "volA", gpu + acces + compr);
		double volsO = getAndDisplay(null, cont, "volO", 0.0);
		double nativ = getAndDisplay(lblNatA, cont, "natA", volsh);
		double natiO = getAndDisplay(null, cont, "natO", 0.0);
		double resam = getAndDisplay(lblResA, cont, "resA", 0.0);
		double resaO = getAndDisplay(null, cont, "resO", 0.0);
		
		// The java label subtracts volA when natA is above zero, otherwise resA plus cmpA.
		double java = getAndDisplay(lblJavA, cont, "javA", nativ > 0 ? volsh : resam + compr);

		// refresh and the meter toggle pass no sum, so re-rendering never adds to totals twice.
		if (sum != null)
			sum.add(total, count, java, resam, resaO, nativ, natiO, compr, compO, volsh, volsO, gpu, gpuO, acces, acceO);

		// in meter mode the bar scale is a fixed step above the total, otherwise the total itself
		double check = total * 1.5;
		// Scaling by total makes the total segment fill the whole 200px; in meter mode total 120
		// gives check 180, which picks 250, so that segment is 120 / 250 * 200 = 96px.
		double baseMs = total;
		if (meterMode) {
			if (check > 1000.0) baseMs = 5000;
			else if (check > 250.0) baseMs = 1000;
			else if (check > 100.0) baseMs = 250;
			else if (check > 50.0) baseMs = 100;
			else baseMs = 50;
		}

		int mWidth = 200;
		meter.setWidth(mWidth + "px");
		
		meter.setWidgetPosition(mTotal, 0, 0);
		mTotal.setWidth(((int)(total / baseMs * mWidth)) + "px");
		
		// Total and java start at the left edge, the others at their offset: natO 20 and natA 40
		// on a 100 scale give a segment 80px wide at 40px.
		meter.setWidgetPosition(mJava, 0, 0);
		mJava.setWidth(((int)(java / baseMs * mWidth)) + "px");

		meter.setWidgetPosition(mResam, (int)(resaO / baseMs * mWidth), 0);
		mResam.setWidth(((int)(resam / baseMs * mWidth)) + "px");

		meter.setWidgetPosition(mNativ, (int)(natiO / baseMs * mWidth), 0);
		mNativ.setWidth(((int)(nativ / baseMs * mWidth)) + "px");

		meter.setWidgetPosition(mCompr, (int)(compO / baseMs * mWidth), 0);
		mCompr.setWidth(((int)(compr / baseMs * mWidth)) + "px");

		meter.setWidgetPosition(mVol, (int)(volsO / baseMs * mWidth), 0);
		mVol.setWidth(((int)(volsh / baseMs * mWidth)) + "px");

		meter.setWidgetPosition(mGpu, (int)(gpuO / baseMs * mWidth), 0);
		mGpu.setWidth(((int)(gpu / baseMs * mWidth)) + "px");

		meter.setWidgetPosition(mAcc, (int)(acceO / baseMs * mWidth), 0);
		mAcc.setWidth(((int)(acces / baseMs * mWidth)) + "px");
				
	}

	
	protected NumberFormat df = NumberFormat.getFormat ("###0.0");

	private double getAndDisplay(Label lbl, JSONObject cont, String tag, double sub)	{
		return getAndDisplay(lbl, cont, tag, "ms", sub);
	}
	
	/**
	 * Returns the raw value, 0.0 when tag is absent, whatever is shown; an empty postfix shows the
	 * raw number unformatted, as for the count, otherwise val minus sub to one decimal plus the
	 * postfix. A null label only reads.
	 */
	private double getAndDisplay(Label lbl, JSONObject cont, String tag, String postfix, double sub)	{
		double val = 0.0;
		if (cont.containsKey(tag)) {
			val = cont.get(tag).isNumber().doubleValue();
			if (valueMode) sub = 0.0;
			if (lbl != null) lbl.setText("".equals(postfix) ? new StringBuilder().append(val).toString() : new StringBuilder().append(df.format(val-sub)).append(postfix).toString());
		} else if (lbl != null)
			lbl.setText("");
		return val;
	}

	
	// ************************************************** click handlers **********************************************
	
	private class StartHandler implements ClickHandler {
		public void onClick(ClickEvent event) {
			// Starts only this slave, in zoom mode, with the data panel's current load string.
			EventComm.sendStartProfileEvent(dataPanel.getDataLoadString(), "zoom", id);
		}
	}
	
	private class StopHandler implements ClickHandler {
		public void onClick(ClickEvent event) {
			EventComm.sendStopProfileEvent(id);
		}
	}

	private class KillHandler implements ClickHandler {
		public void onClick(ClickEvent event) {
			// Asks for confirmation, then asks the server to disconnect only this slave.
			if (Window.confirm("Really disconnect slave " + id + "?")) EventComm.sendKillProfileEvent(id);
		}
	}

	private class MeterHandler implements ClickHandler {
		public void onClick(ClickEvent event) {
			meterMode = !meterMode;
			updateValues(lastCont, null);
		}
	}

	// re-renders the line with its last values
	public void refresh() {
		updateValues(lastCont, null);
	}

	// expose my slave id value
	public String getId()	{
		return id;
	}

	/*
	 * This method compares two slave lines, by their id values.
	 * Thus, the slaves can be listed in ascending order.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(SlaveLine other)	{
		// Plain string order on ids, so "10" sorts before "9".
		return id.compareTo(other.id);
	}
	
}
