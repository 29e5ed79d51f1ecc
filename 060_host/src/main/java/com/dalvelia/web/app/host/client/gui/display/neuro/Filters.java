package com.dalvelia.web.app.host.client.gui.display.neuro;

/**
 * List box of the filter frequencies; each item's value is the frequency as a number.
 */
public class Filters extends NeuroListBox {

	/**
	 * Selects the item of the given frequency; without such an item the selection stays.
	 */
	public void setSelected(double frequency) {
		for (int i=0; i<getItemCount(); i++) {
			if (Double.parseDouble(getValue(i)) == frequency) {
				setSelectedIndex(i);
				return;
			}
		}
	}

}
