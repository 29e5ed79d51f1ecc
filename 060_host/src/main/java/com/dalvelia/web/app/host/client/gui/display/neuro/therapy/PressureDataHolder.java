package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

/**
 * Util class for holding pressure plate data
 *
 */
public class PressureDataHolder {
	/**
	 * The latest data and time are stored. update tells a caller whether a repaint is needed.
	 */
	public PressurePlateDataClient data;
	public double time;
	public boolean updatePerCycle = false;
	
	public PressureDataHolder() {
	
	}
	public PressureDataHolder(boolean updatePerCycle) {
		this.updatePerCycle = updatePerCycle;
	}
	/**
	 * 
	 * @param plateData
	 * @param dataTimeMillis
	 * @return whether the data was updated (false if data is based on cycle and cycle is unchanged)
	 */
	public boolean update(PressurePlateDataClient plateData, double dataTimeMillis) {
		// Is it a new cycle, or is the time different?	
		PressurePlateDataClient oldData = data;
		double oldTime = time;
		data = plateData;
		time = dataTimeMillis;
		
		// The first update always counts as a change.
		if (oldData == null) {
			return true;
		}
		
		// In per-cycle mode, a change of time within the same gait cycle is not reported.
		if (updatePerCycle) {
			int oldCycleIndex = oldData.getCycleIndex(oldTime);
			int cycleIndex = data.getCycleIndex(dataTimeMillis);
			if (oldCycleIndex != cycleIndex) {
				return true;
			} else {
				return false;
			}
		}
		
		if (time != oldTime) {
			return true;
		} else {
			return false;
		}
	}
}
