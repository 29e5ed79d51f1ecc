package com.dalvelia.web.app.host.client.gui.display.neuro;

/**
 * Items are stored as uV/cm strings; 1 uV/mm is stored as "10.0".
 */
public class ScalesY extends NeuroListBoxExt {

	
	protected double uvPerMm = -1;
	

	
	public ScalesY () {
		addItems();
	}
	
	
	@Override
	public void clear () {
		// Resets the cache so the next setSelected call searches again.
		uvPerMm = -1;
		super.clear();
	}

	public void addItems () {
		addItem(1); // 10 uV/cm
		addItem(2); // 20 uV/cm
		addItem(3); // 30 uV/cm
		addItem(5);
		addItem(7);
		addItem(9);
		addItem(12);
		addItem(13);
		addItem(17);
		addItem(21);
		addItem(25);
		addItem(37.5);
		addItem(50);
		addItem(70);
		addItem(75);
		addItem(100);
		addItem(200);
		addItem(500);
		addItem(1000); // 10000 uV/cm
	}

	/**
	 * Adds a scale item for the given uV/mm value.
	 * 
	 * @param uvPerMm - So 100 represents a scale of 1000 uV/cm. 
	 */
	public void addItem (double uvPerMm) {
		String s = toString(uvPerMm);
		super.addItem(s, s);
	}
	
	private String toString (double uvPerMm) {
		double uvPerCm = uvPerMm * 10;
		return uvPerCm+""; 
	}

	/**
	 * 
	 * @return uvPerMm value between 0 and 1000.
	 */
	public double getSelectedUvPerMm () {
		double uvPerCm = Double.parseDouble(super.getSelectedValue());
		return uvPerCm / 10; // uV/cm to uV/mm 
	}

	/**
	 * 
	 * @param uvPerMm - value between 0 and 1000.
	 * @return true if a matching item was selected.
	 */
	public boolean setSelected (double uvPerMm) {
		// A repeated value returns false even when it matched before, so false does not always
		// mean "not found".
		if (this.uvPerMm == uvPerMm) {
			return false;
		}
		this.uvPerMm = uvPerMm;
		
		// The match is by string, so 37.5 becomes "375.0" and has to equal the item string
		// exactly.
		String name = toString(uvPerMm);	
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
