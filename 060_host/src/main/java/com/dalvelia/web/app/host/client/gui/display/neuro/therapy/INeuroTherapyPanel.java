package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

/**
 * Panel fed with plate data at a given data time.
 */
public interface INeuroTherapyPanel{
	public void paintContent(final PressurePlateDataClient plateData,final double dataTimeMillis);
	/**force repaint, also when the data is the same*/
	public void repaint();
}
