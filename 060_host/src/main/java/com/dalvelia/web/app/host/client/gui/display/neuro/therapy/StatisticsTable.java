/*
 * Shows gait-cycle statistics as a scrolling two-column GWT table of descriptions and formatted
 * values, with a body-weight row first. The constructor builds one row for each GaitCycleStatId
 * constant, plus the body-weight row, and hands the CellTable that list. Gait rows keep only their
 * id and read the enclosing table's current statistics each time a getter runs. update stores new
 * statistics and plate data, refreshes the body-weight value and pushes the same row list back
 * into the table so it re-renders. Until update is first called, the statistics are null and gait
 * rows show empty values.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.cell.client.Cell.Context;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy.KeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.GaitCycleStatId;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.IGaitCycleStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.StatType;

import java.util.ArrayList;

/**
 * @see {@link GaitCycleStatId}
 */
public class StatisticsTable extends ScrollPanel {

	/**
	 * Contract for one table row: the description column text, the value column text, and the CSS
	 * class names for the value cell. It also carries a numeric value and spread that callers of
	 * getStatData can read.
	 */
	public interface IStatData {

		String getDescription();

		String getValueString();

		double getValue();

		double getDivergence();

		String getStyleNames();
	}

	/**
	 * Holds only an id, so formatting is fixed per row but the numbers come from getStatistics()
	 * at call time and follow every update.
	 */
	private class GaitCycleStatData implements IStatData {

		private GaitCycleStatId id;

		public GaitCycleStatData(final GaitCycleStatId id) {
			this.id = id;
		}

		@Override
		public String getDescription() {
			// Any constant not listed here falls through to the "<unknown statistics>" label.
			switch (id) {
				case SUPPORT:
					return "Ratio - Support [%]";
				case STEP_LENGTH_LEFT:
					return "Step Length, Left [mm]";
				case STEP_LENGTH_RIGHT:
					return "Step Length, Right [mm]";
				case STRIDE_LENGTH:
					return "Stride Length [mm]";
				case SWING_TIME_LEFT:
					return "Swing Time, Left [s]";
				case STANCE_TIME_LEFT:
					return "Stance Time, Left [s]";
				case SWING_TIME_RIGHT:
					return "Swing Time, Right [s]";
				case STANCE_TIME_RIGHT:
					return "Stance Time, Right [s]";
				case DOUBLE_SUPPORT_TIME:
					return "Double Support Time [s]";
				case AP_VAR:
					return "Variability - Anterior/Posterior [mm]";
				case LAT_VAR:
					return "Variability - Lateral [mm]";
				case TIMING_TO_LEFT:
					return "Timing - Toe Off, Left [%GC]";
				case TIMING_TO_RIGHT:
					return "Timing - Toe Off, Right [%GC]";
				case TIMING_HS_LEFT:
					return "Timing - Heel Strike, Left [%GC]";
				case TIMING_HS_RIGHT:
					return "Timing - Heel Strike, Right [%GC]";
				case SWING_FACTOR_LEFT:
					return "Ratio - Force in Swing Phase, Left [%]";
				case SWING_FACTOR_RIGHT:
					return "Ratio - Force in Swing Phase, Right [%]";
				case SYMMETRY:
					return "Asymmetry - Intersection Point [%]";
				case STANCE_DIFF:
					return "Difference - Stance Phase [%]";
				case SWING_DIFF:
					return "Difference - Swing Phase [%]";
				case TOTAL_DIFF:
					return "Difference - Gait Cycle [%]";
				case STEP_LENGTH_SI:
					return "Symmetry Index (SI) - Step Length [%]";
				case STEP_LENGTH_SA:
					return "Symmetry Angle (SA) - Step Length [%]";
				case STEP_LENGTH_GA:
					return "Gait Asymmetry (GA) - Step Length [%]";
				case STEP_LENGTH_SR:
					return "Symmetry Ratio (SR) - Step Length [%]";
				case SWING_TIME_SI:
					return "Symmetry Index (SI) - Swing Time [%]";
				case SWING_TIME_SA:
					return "Symmetry Angle (SA) - Swing Time [%]";
				case SWING_TIME_GA:
					return "Gait Asymmetry (GA) - Swing Time [%]";
				case SWING_TIME_SR:
					return "Symmetry Ratio (SR) - Swing Time [%]";
				case STANCE_TIME_SI:
					return "Symmetry Index (SI) - Stance Time [%]";
				case STANCE_TIME_SA:
					return "Symmetry Angle (SA) - Stance Time [%]";
				case STANCE_TIME_GA:
					return "Gait Asymmetry (GA) - Stance Time [%]";
				case STANCE_TIME_SR:
					return "Symmetry Ratio (SR) - Stance Time [%]";
				case STANDARD_GAIT_DISCREPANCY_HS_LEFT:
					return "Gait Discrepancy HS, Left [%GC]";
				case STANDARD_GAIT_DISCREPANCY_TO_LEFT:
					return "Gait Discrepancy TO, Left [%GC]";
				case STANDARD_GAIT_DISCREPANCY_HS_RIGHT:
					return "Gait Discrepancy HS, Right [%GC]";
				case STANDARD_GAIT_DISCREPANCY_TO_RIGHT:
					return "Gait Discrepancy TO, Right [%GC]";
			}
			return "<unknown statistics>";
		}

		@Override
		public String getValueString() {

			final String na = "<n/a>";

			// Null statistics give null, which the value column renders as an empty string; an id
			// absent from the statistics gives "<n/a>".
			final IGaitCycleStatistics stats = getStatistics();

			if (stats == null)
				return null;

			if (!stats.contains(id))
				return na;

			// Formats mean and standard deviation by group. Ratio stats are scaled by 100. Lengths
			// are rounded to whole numbers, e.g. mean 612.4 and std 18.6 give "612 (+/- 19)". The
			// last group shows a single value.
			switch (id) {
				case SUPPORT:
				case SYMMETRY:
				case STANCE_DIFF:
				case SWING_DIFF:
				case TOTAL_DIFF:
				case SWING_FACTOR_LEFT:
				case SWING_FACTOR_RIGHT:
					final double l = stats.get(id, StatType.MEAN) * 100;
					final double s = stats.get(id, StatType.STD) * 100;
					return MathUtils.round(l, 1) + " (+/- " + MathUtils.round(s, 1) + ")";
				case STEP_LENGTH_LEFT:
				case STEP_LENGTH_RIGHT:
				case STRIDE_LENGTH:
					final double l1 = stats.get(id, StatType.MEAN);
					final double s1 = stats.get(id, StatType.STD);
					return Math.round(l1) + " (+/- " + Math.round(s1) + ")";
				case SWING_TIME_LEFT:
				case STANCE_TIME_LEFT:
				case SWING_TIME_RIGHT:
				case STANCE_TIME_RIGHT:
				case DOUBLE_SUPPORT_TIME:
				case TIMING_TO_LEFT:
				case TIMING_TO_RIGHT:
				case TIMING_HS_LEFT:
				case TIMING_HS_RIGHT:
					final double l2 = stats.get(id, StatType.MEAN);
					final double s2 = stats.get(id, StatType.STD);
					return MathUtils.round(l2, 1) + " (+/- " + MathUtils.round(s2, 1) + ")";
				case AP_VAR:
				case LAT_VAR:
				case STEP_LENGTH_SI:
				case STEP_LENGTH_SA:
				case STEP_LENGTH_GA:
				case STEP_LENGTH_SR:
				case SWING_TIME_SI:
				case SWING_TIME_SA:
				case SWING_TIME_GA:
				case SWING_TIME_SR:
				case STANCE_TIME_SI:
				case STANCE_TIME_SA:
				case STANCE_TIME_GA:
				case STANCE_TIME_SR:
				case STANDARD_GAIT_DISCREPANCY_HS_LEFT:
				case STANDARD_GAIT_DISCREPANCY_TO_LEFT:
				case STANDARD_GAIT_DISCREPANCY_HS_RIGHT:
				case STANDARD_GAIT_DISCREPANCY_TO_RIGHT:
					// Delegates to getValue, so AP_VAR and LAT_VAR display their standard
					// deviation, the other ids in this group their mean, and no spread is shown.
					return String.valueOf(MathUtils.round(getValue(), 1));
			}

			// Reached only by ids missing from every case above.
			return na;
		}

		@Override
		public double getValue() {

			final IGaitCycleStatistics stats = getStatistics();

			if (stats == null)
				return Double.NaN;

			if (!stats.contains(id))
				return Double.NaN;

			// Uses the same scaling as getValueString so the number matches the displayed text.
			// For the variability stats the standard deviation itself is the value.
			switch (id) {
				case SUPPORT:
				case SYMMETRY:
				case STANCE_DIFF:
				case SWING_DIFF:
				case TOTAL_DIFF:
				case SWING_FACTOR_LEFT:
				case SWING_FACTOR_RIGHT:
					return stats.get(id, StatType.MEAN) * 100;
				case AP_VAR:
				case LAT_VAR:
					return stats.get(id, StatType.STD);
				default:
					return stats.get(id, StatType.MEAN);
			}
		}

		@Override
		public double getDivergence() {

			final IGaitCycleStatistics stats = getStatistics();

			if (stats == null)
				return Double.NaN;

			if (!stats.contains(id))
				return Double.NaN;

			// Ratio stats get their standard deviation scaled by 100 to match getValue. The
			// variability stats return NaN because their value already is the standard deviation.
			switch (id) {
				case SUPPORT:
				case SYMMETRY:
				case STANCE_DIFF:
				case SWING_DIFF:
				case TOTAL_DIFF:
				case SWING_FACTOR_LEFT:
				case SWING_FACTOR_RIGHT:
					return stats.get(id, StatType.STD) * 100;
				case AP_VAR:
				case LAT_VAR:
					return Double.NaN;
				default:
					return stats.get(id, StatType.STD);
			}
		}

		@Override
		public String getStyleNames() {

			// Null means the value cell gets no extra class. Colouring depends only on the sign of
			// getValue().
			switch (id) {
				case SUPPORT:
				case STEP_LENGTH_LEFT:
				case STEP_LENGTH_RIGHT:
				case STRIDE_LENGTH:
				case SWING_TIME_LEFT:
				case STANCE_TIME_LEFT:
				case SWING_TIME_RIGHT:
				case STANCE_TIME_RIGHT:
				case DOUBLE_SUPPORT_TIME:
				case AP_VAR:
				case LAT_VAR:
				case TIMING_TO_LEFT:
				case TIMING_TO_RIGHT:
				case TIMING_HS_LEFT:
				case TIMING_HS_RIGHT:
				case SWING_FACTOR_LEFT:
				case SWING_FACTOR_RIGHT:
				case STANDARD_GAIT_DISCREPANCY_HS_LEFT:
				case STANDARD_GAIT_DISCREPANCY_TO_LEFT:
				case STANDARD_GAIT_DISCREPANCY_HS_RIGHT:
				case STANDARD_GAIT_DISCREPANCY_TO_RIGHT:
					return null;
				// For this id a negative value marks the right leg and a positive one the left.
				// Zero or NaN fails both tests and gives null.
				case SYMMETRY:
					final double vis = getValue();
					if (vis < 0)
						return "cell-style-right-leg";
					else if (vis > 0)
						return "cell-style-left-leg";
					return null;
				// These ids use the opposite sign rule from SYMMETRY: positive marks the right
				// leg, negative the left.
				case STANCE_DIFF:
				case SWING_DIFF:
				case TOTAL_DIFF:
				case STEP_LENGTH_SI:
				case STEP_LENGTH_SA:
				case STEP_LENGTH_GA:
				case STEP_LENGTH_SR:
				case SWING_TIME_SI:
				case SWING_TIME_SA:
				case SWING_TIME_GA:
				case SWING_TIME_SR:
				case STANCE_TIME_SI:
				case STANCE_TIME_SA:
				case STANCE_TIME_GA:
				case STANCE_TIME_SR:
					final double v = getValue();
					if (v > 0)
						return "cell-style-right-leg";
					else if (v < 0)
						return "cell-style-left-leg";
					return null;
			}
			return null;
		}
	}

	/**
	 * Row with a value set from outside rather than read from the statistics; used for the
	 * body-weight estimate.
	 */
	private class StatData implements IStatData {

		private double	value;
		private String	valueString;
		private String	desc;

		public StatData() {
		}

		public void setValue(final double value) {
			this.value = value;
			// The text is the value rounded to a whole number, e.g. 72.6 gives "73". Before the
			// first call it stays null and shows as empty.
			this.valueString = String.valueOf(Math.round(value));
		}

		public void setDescription(final String desc) {
			this.desc = desc;
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String getValueString() {
			return valueString;
		}

		@Override
		public double getValue() {
			return value;
		}

		@Override
		public double getDivergence() {
			return Double.NaN;
		}

		@Override
		public String getStyleNames() {
			return null;
		}
	}

	/**
	 * Row order is body weight first, then the enum's declaration order. update reuses this same
	 * list instance.
	 */
	private ArrayList<IStatData>			data			= new ArrayList<IStatData>();

	/**
	 * Declared as IStatData, so the constructor and update cast it to StatData to set its fields.
	 */
	private IStatData						statBodyWeight	= new StatData();

	/**
	 * Read only inside update, to get the body-weight estimate.
	 */
	private PressurePlateDataClient			plateData;

	private IGaitCycleStatistics			stats;

	private CellTable<IStatData>			table;

	public StatisticsTable() {
		((StatData) statBodyWeight).setDescription("Body Weight Estimate [kg]");
		data.add(statBodyWeight);

		for (final GaitCycleStatId id : GaitCycleStatId.values())
			data.add(new GaitCycleStatData(id));

		table = new CellTable<IStatData>();
		table.setWidth("100%");
		table.setHeight("500px");
		table.setKeyboardSelectionPolicy(KeyboardSelectionPolicy.ENABLED);

		final TextColumn<IStatData> descColumn = new TextColumn<IStatData>() {
			@Override
			public String getValue(final IStatData object) {
				return object.getDescription();
			}
		};

		final TextColumn<IStatData> valueColumn = new TextColumn<IStatData>() {
			@Override
			public String getValue(final IStatData object) {
				final String v = object.getValueString();
				// Turns a null value string (no statistics yet) into an empty cell.
				return v == null ? "" : v;
			}

			@Override
			public String getCellStyleNames(Context context, IStatData object) {
				return object.getStyleNames();
			}
		};

		table.addColumn(descColumn, "Description");
		table.addColumn(valueColumn, "Value");

		// An exact row count and a page size equal to it put all rows on a single page, so no
		// pager is needed.
		table.setRowCount(data.size(), true);
		table.setPageSize(data.size());

		add(table);
	}

	public IGaitCycleStatistics getStatistics() {
		return stats;
	}

	public IStatData[] getStatData() {
		// Returns a fresh array, but its elements are the live row objects, so their values follow
		// later updates.
		return data.toArray(new IStatData[] {});
	}

	/**
	 * stats must be assigned before setRowData so the re-rendered gait rows read the new
	 * statistics. plateData is dereferenced here, so it must not be null.
	 */
	public void update(final IGaitCycleStatistics stats, final PressurePlateDataClient plateData) {
		this.plateData = plateData;
		this.stats = stats;

		((StatData) statBodyWeight).setValue(this.plateData.getBodyWeightEstimate());
		// Replaces the rows starting at index 0 with the same row objects, forcing the table to
		// render them again with current values.
		table.setRowData(0, data);
		table.setRowCount(data.size());
	}
}
