/*
 * PatientInformationPanel stacks an instruction canvas above two horizontal bars for balance and
 * support. When the data carries a classifier channel, it also shows a brain image and a vertical
 * brain-activity bar in a strip on the left. paintContent stores the latest plate data and time.
 * Its first call decides whether classifier data exists, redoes the layout and sets the title, and
 * every call then repaints. repaint reads gait statistics over the configured number of past
 * cycles and pushes them into the child widgets. A cycle-count listener refreshes the title and
 * display whenever that number changes.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ObjectElement;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.shared.neuro.therapy.PPChannel;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.GaitCycleStatId;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.StatType;

public class PatientInformationPanel extends AbsolutePanel implements INeuroTherapyPanel, IDecorated {

	private PressurePlateDataClient plateData;
	/**
	 * Time of the latest data. It sets the end of the statistics window and of the one-second
	 * classifier average.
	 */
	private double dataTimeMillis;
	private PatientInstructionPanel dispInstructions;

	private BarIndicator dispBalance;
	private BarIndicator dispSupport;
	private BarIndicator dispClassifier;
	private Widget dispBrain;

	private String panelName;
	private IDecorator decorator;
	/**
	 * The last size is kept so updatePixelSize can redo the layout from paintContent once
	 * classifier presence is known, without a new size being given.
	 */
	private int lastWidth = 0;
	private int lastHeight = 0;
	/**
	 * Set only on the first paintContent call. It controls widget visibility, the layout and
	 * whether the title shows the cycle count.
	 */
	private boolean hasClassifierData = false;

	public PatientInformationPanel() {

		dispInstructions = new PatientInstructionPanel();
		dispBalance = new BarIndicator();
		dispBalance.setLeftText("L");
		dispBalance.setRightText("R");
		dispBalance.setTitle("Balance");
		// -1 means all load on the left and +1 all load on the right.
		dispBalance.setRange(-1f, 1f);
		dispBalance.setValue(0);
		dispBalance.setIndicatorInnerColor("#FFFFFF");
		dispBalance.setIndicatorOuterColor("#000000");
		dispBalance.addColorStop(-1f, ITherapyConstants.colorLeft.toString());
		dispBalance.addColorStop(0f, "#555555");
		// On a dark background the right colour is brightened by a factor of 1.3 so it stands out.
		if (ITherapyConstants.colorBackground.luminance() < 0.5) {
			dispBalance.addColorStop(1f, ITherapyConstants.colorRight.multiply(1.3).toString());
		} else {
			dispBalance.addColorStop(1f, ITherapyConstants.colorRight.toString());
		}
		dispSupport = new BarIndicator();
		dispSupport.setLeftText("0%");
		dispSupport.setRightText("100%");
		dispSupport.setTitle("Support");
		dispSupport.setRange(0f, 1f);
		dispSupport.setValue(0);
		dispSupport.setIndicatorInnerColor("#FFFFFF");
		dispSupport.setIndicatorOuterColor("#000000");
		dispSupport.addColorStop(0f, "#569834");
		dispSupport.addColorStop(1f, "#B81118");

		dispClassifier = new BarIndicator();
		dispClassifier.setTitle("Brain Activity");
		dispClassifier.setTitleFontScale(1.5);
		dispClassifier.setRange(0f, 100f);
		dispClassifier.setValue(0);
		dispClassifier.setIndicatorInnerColor("#FFFFFF");
		dispClassifier.setIndicatorOuterColor("#000000");
		dispClassifier.addColorStop(0f, "#569834");
		dispClassifier.addColorStop(100f, "#B81118");
		// The bar is laid out horizontally and turned upright by CSS. updatePixelSize therefore
		// gives it length × thickness and shifts it so it lands in the left strip after rotation.
		dispClassifier.getElement().getStyle().setProperty("transform", "rotate(90deg)");

		final ObjectElement brain = Document.get().createObjectElement();
		brain.setData("brain.svg");
		brain.setType("image/svg+xml");
		brain.setWidth("100%");
		brain.setHeight("100%");
		if (ITherapyConstants.colorBackground.luminance() < 0.5) {
			brain.getStyle().setProperty("filter", "invert(100%)");
		}
		// The object element is put in the document body and wrapped as a widget, so add() below
		// can move it into this panel like the other children.
		Document.get().getBody().appendChild(brain);
		dispBrain = HTMLPanel.wrap(brain);

		add(dispInstructions);
		add(dispBalance);
		add(dispSupport);
		add(dispClassifier);
		add(dispBrain);

		// The cycle count passed in is ignored. updateLabel and repaint read the current value
		// from TherapyManager themselves.
		TherapyManager.INSTANCE.addListener(new TherapyManager.TherapyListener() {

			@Override
			public void cyclesChanged(int number) {
				updateLabel();
				repaint();
			}
		});

		updateLabel();
	}

	@Override
	public void fillMenu(PopupPanel popup) {
	}

	@Override
	public void setDecorator(IDecorator decorator) {
		this.decorator = decorator;
		// The undecorated title is captured before updateLabel overwrites it. Later calls then
		// append the cycle suffix to the base name rather than to an earlier suffix.
		this.panelName = decorator.getTitleLabel();

		updateLabel();
	}

	protected void updateLabel() {
		if (decorator == null) {
			return;
		}
		// With classifier data the number of past cycles is not shown in the title.
		if (hasClassifierData) {
			decorator.setTitleLabel(panelName);
		} else {
			int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles();
			// For example, a base name "Gait" with 5 cycles becomes "Gait (past 5 cycles)".
			decorator.setTitleLabel(panelName + " (past " + pastXcycles + " cycles)");
		}
	}

	@Override
	public void setPixelSize(int w, int h) {
		super.setPixelSize(w, h);
		this.lastWidth = w;
		this.lastHeight = h;

		updatePixelSize();
	}

	private void updatePixelSize() {
		final int w = lastWidth;
		final int h = lastHeight;

		// whether to use the classifier data or instructions
		dispBrain.setVisible(hasClassifierData);
		dispClassifier.setVisible(hasClassifierData);

		// vertical stacking of splitting widgets
		double topRatio = 0.7;
		double spacingRatio = 0.02;
		// Three gaps of 2% of h surround a 70% top area and two equal lower rows. With h=1000:
		// hU=658, hL=141, yL1=678, yL2=839, so the support bar ends at 980.
		int hU = (int) ((h - 3 * spacingRatio * h) * topRatio);
		int hL = (int) ((h - 3 * spacingRatio * h) * (1 - topRatio) / 2);
		int yL1 = (int) (hU + spacingRatio * h);
		int yL2 = (int) (yL1 + hL + spacingRatio * h);

		// 1. Instructions panel

		// fixed aspect ratio, centered (horizontally)
		int maxW = (int) Math.min(w, h * 1.5);
		int insetL = 0; // if classifier used, the x-location of the instructions panel
		if (hasClassifierData) {
			maxW = (int) Math.min(w - hL * 2, h * 1.5);
			insetL = hL;
		}
		int spaceLR = (w - maxW) / 2;

		setWidgetPosition(dispInstructions, insetL + spaceLR, 0);
		dispInstructions.setPixelSize(maxW, hU);

		// 2. Balance and support panels

		setWidgetPosition(dispBalance, insetL + spaceLR, yL1);
		dispBalance.setPixelSize(maxW, hL);
		setWidgetPosition(dispSupport, insetL + spaceLR, yL2);
		dispSupport.setPixelSize(maxW, hL);

		// 3. Brain panel

		int height = (int) (hL * 1.15);
		int brainSize = (int) (hL * 1.25);
		setWidgetPosition(dispBrain, brainSize / 8, 0);
		dispBrain.setPixelSize(brainSize, brainSize);

		int length = h - brainSize;
		// The CSS rotation turns the bar about its centre. With h=1000 it is placed at (-331,
		// 507), giving centre (81, 588), so after rotation it spans y 176..1000 and x 0..162.
		setWidgetPosition(dispClassifier, -length / 2 + height / 2, length / 2 - height / 2 + brainSize);
		dispClassifier.setPixelSize(length, height);
	}

	@Override
	public void repaint() {
		// Nothing is drawn before the first paintContent supplies data.
		if (plateData == null) {
			return;
		}
		// Update Instructions Panel
		int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles();
		PressurePlateStatistics.IGaitCycleStatistics stats = PressurePlateStatistics.DEFAULT.getStatistics(pastXcycles,
				dataTimeMillis);
		dispInstructions.update(stats);
		// Update Balance
		// Range of -1 corresponds to 100% left, +1 corresponds to 100% right
		double totalDiff = stats.get(GaitCycleStatId.TOTAL_DIFF, StatType.MEAN);
		dispBalance.setValue(totalDiff);
		// Update Support
		double support = stats.get(GaitCycleStatId.SUPPORT, StatType.MEAN);
		dispSupport.setValue(support);

		if (hasClassifierData) {
			// Averages the classifier samples over the last 1000 ms, both indices inclusive, and
			// shows 100 minus the mean. Samples 30, 40 and 50 give a mean of 40 and a bar value of
			// 60.
			final int startIndex = plateData.getDataIndex(dataTimeMillis - 1000);
			final int endIndex = plateData.getDataIndex(dataTimeMillis);

			PPChannel classi = plateData.getChannel(PPChannelId.CLASSIFIER);
			double average = 0;
			for (int i = startIndex; i <= endIndex; i++) {
				average += classi.get(i);
			}
			average /= (endIndex - startIndex + 1);
			dispClassifier.setValue(100 - average);
		}
	}

	@Override
	public void paintContent(PressurePlateDataClient plateData, double dataTimeMillis) {
		if (plateData == null) {
			// Null is rejected because a null plateData field marks "no data yet" for firstData
			// and repaint.
			throw new NullPointerException();
		}
		boolean firstData = (this.plateData == null);

		this.plateData = plateData;
		this.dataTimeMillis = dataTimeMillis;

		if (firstData) {
			// Time to check whether we got classifier data
			this.hasClassifierData = plateData.hasChannel(PPChannelId.CLASSIFIER);
			updatePixelSize();
			updateLabel();
		}

		repaint();
	}

	/**
	 * Invokes the DOM element's own click() through JSNI.
	 */
	public static native void click(Element elem) /*-{
		elem.click();
	}-*/;
}
