package com.dalvelia.web.app.host.client.gui.display.neuro;

/**
 * Items are stored as sec/cm strings; a value of 100 ms/mm is shown and stored as "1.0".
 */
public class ScalesX extends NeuroListBoxExt {

	
	protected double msPerMm = -1;
	

	
	public ScalesX () {
		addItems();
	}
	
	
	@Override
	public void clear () {
		// Resets the cache so the next setSelected call searches again.
		msPerMm = -1;
		super.clear();
	}

	public void addItems () {
		addItem(12); // 0.120 sec/cm
		addItem(16.5); // 0.165 sec/cm
		addItem(24.5); // 0.245 sec/cm
		addItem(33); // 0.33 sec/cm
		addItem(66); // 0.66 sec/cm
		addItem(100); // 1 sec/cm
		addItem(200); // 2 sec/cm
		addItem(300); // 3 sec/cm
		addItem(500); // 5 sec/cm
		addItem(1000); // 10 sec/cm
	}

	/**
	 * Adds a scale item for the given sec/cm value.
	 * 
	 * @param msPerMm - So 100 represents a scale of 1 sec/cm. 
	 */
	public void addItem (double msPerMm) {
		String s = toString(msPerMm);
		super.addItem(s, s);
	}
	
	private String toString (double msPerMm) {
		double secsPerCm = msPerMm / 100;
		return secsPerCm+""; 
	}

	/**
	 * 
	 * @return msPerMm value between 0 and 1000.
	 */
	public double getSelectedMsPerMm () {
		double secsPerCm = Double.parseDouble(super.getSelectedValue());
		return secsPerCm * 100; // sec/cm to ms/mm
	}

	/**
	 * 
	 * @param msPerMm - value between 0 and 1000.
	 * @return true if a matching item was selected.
	 */
	public boolean setSelected (double msPerMm) {
		// A repeated value returns false even when it matched before, so false does not always
		// mean "not found".
		if (this.msPerMm == msPerMm) {
			return false;
		}
		this.msPerMm = msPerMm;
		
		// The match uses the same string form as addItem, so only values that are in the list are
		// found; 24.5 gives "0.245".
		String name = toString(msPerMm);	
		for (int i = 0; i < getItemCount(); i++) {
			String n = getValue(i);
			if (n.equals(name)) {
				super.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}
	
	
}
