/*
 * Shows gait cycle statistics for the current data time in a table and can export them as a
 * one-row CSV download. paintContent hands the data and time to a PressureDataHolder, whose update
 * result decides whether to repaint. repaint asks PressurePlateStatistics for statistics over the
 * number of past cycles chosen in TherapyManager, then passes them with the data to the table. The
 * decorator's title gets the cycle count appended, and it is refreshed when that count or the
 * manager's cycle setting changes.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.PopupPanel;
import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;

public class StatisticsPanel extends AbsolutePanel implements INeuroTherapyPanel, IDecorated {

	/**
	 * Keeps the latest data and time; repaint reads its data and time fields.
	 */
	private PressureDataHolder holder = new PressureDataHolder(true);

	private StatisticsTable dispStats;

	/**
	 * Base title read once from the decorator, so the cycle suffix is not added twice.
	 */
	private String panelName;
	private IDecorator decorator;
	/**
	 * Last shown cycle count; repaint updates the title only when it changes.
	 */
	private int cycleCount = 0;

	public StatisticsPanel() {
		dispStats = new StatisticsTable();
		add(dispStats);

		TherapyManager.INSTANCE.addListener(new TherapyManager.TherapyListener() {

			@Override
			public void cyclesChanged(int number) {
				// A new past-cycles setting means the statistics must be recomputed.
				updateLabel();
				repaint();
			}
		});
		updateLabel();

	}

	@Override
	public void fillMenu(final PopupPanel popup) {
		final MenuBar menu = new MenuBar(true);
		MenuItem itemSave = new MenuItem("Save Statistics...", true, new Command() {

			public void execute() {
				popup.hide();
				executeExportStatistics();
			}
		});
		menu.addItem(itemSave);
		menu.setVisible(true);
		popup.add(menu);
	}

	@Override
	public void setDecorator(IDecorator decorator) {
		this.decorator = decorator;
		decorator.setMenuAvailable(false);

		// The base title is stored before the first label update.
		panelName = decorator.getTitleLabel();
		updateLabel();
	}

	protected void updateLabel() {
		// Does nothing until setDecorator has run, because the constructor calls this method
		// first.
		if (decorator == null) return;
		decorator.setTitleLabel(panelName + " (past " + cycleCount + " cycles)");
	}

	@Override
	public void setPixelSize(int w, int h) {
		super.setPixelSize(w, h);
		this.setWidgetPosition(dispStats, 0, 0);
		dispStats.setPixelSize(w, h);
	}

	@Override
	public void repaint() {
		// Returns until the holder has received data.
		if (holder.data == null) return;
		int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles();
		PressurePlateStatistics.IGaitCycleStatistics stats = PressurePlateStatistics.DEFAULT.getStatistics(pastXcycles,
				holder.time);
		int currentCycleCount = stats.getCycleCount();
		if (currentCycleCount != cycleCount) {
			cycleCount = currentCycleCount;
			updateLabel();
		}

		dispStats.update(stats, holder.data);
	}

	@Override
	public void paintContent(PressurePlateDataClient plateData, double dataTimeMillis) {
		if (plateData == null) throw new NullPointerException();

		// Skips the repaint when the holder reports no change.
		if (!holder.update(plateData, dataTimeMillis)) return;

		repaint();
	}

	protected void executeExportStatistics() {
		String filename = "statistics.csv";
		StatisticsTable.IStatData[] data = dispStats.getStatData();
		// The cycle count is taken from the table's own statistics, so it matches the exported
		// values.
		int cycleCount = dispStats.getStatistics().getCycleCount();

		StringBuilder sb = new StringBuilder();
		// The header has Gait Cycles followed by a value column and an STD column for each entry.
		// The data row follows in the same order, with NaN left as an empty cell and other values
		// rounded to 3 places.
		sb.append('"').append("Gait Cycles").append('"');
		for (StatisticsTable.IStatData d : data) {
			String desc = d.getDescription();
			sb.append(",");
			sb.append('"').append(desc).append('"');
			sb.append(",");
			sb.append('"').append(desc).append(" (STD)").append('"');
		}

		sb.append("\n");
		sb.append(cycleCount);
		for (StatisticsTable.IStatData d : data) {
			sb.append(",");
			if (!Double.isNaN(d.getValue())) sb.append(MathUtils.round(d.getValue(), 3));
			sb.append(",");
			if (!Double.isNaN(d.getDivergence())) sb.append(MathUtils.round(d.getDivergence(), 3));
		}

		sb.append("\n");

		saveToFile(sb.toString(), filename);
	}

	// triggers a browser download through a temporary hidden link
	private void saveToFile(String content, String filename) {
		Element element = Document.get().createElement("a");
		// The CSV is URL-encoded into a data URL, and the download attribute gives the saved file
		// its name.
		element.setAttribute("href", "data:text/plain;charset=utf-8," + URL.encode(content));
		element.setAttribute("download", filename);
		element.getStyle().setDisplay(Style.Display.NONE);
		Document.get().getBody().appendChild(element);
		// Clicking the hidden link starts the download, and the link is removed right after.
		click(element);
		Document.get().getBody().removeChild(element);
	}

	/**
	 * JSNI method that calls the DOM click on the element.
	 */
	public static native void click(Element element)
	/*-{
	  element.click();
	}-*/;
}
