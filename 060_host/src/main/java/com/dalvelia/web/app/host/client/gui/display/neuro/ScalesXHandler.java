package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

/**
 * Sends the x-scale, together with the view width, to the destination whenever a scale is
 * selected.
 */
public class ScalesXHandler implements NeuroListBox.Listener {

	protected String destination;
	protected ScalesX scales;
	
	protected double viewWidth; // In pixels. Width of panel showing the signal.
	
	
	
	public ScalesXHandler (final String uiPath, ScalesX scales) {
		this.destination = uiPath;
		this.scales = scales;
	}
	
	
	/**
	 * 
	 * @param viewWidth - In pixels. Width of panel showing the signal.
	 */
	public void setViewWidth (double viewWidth) {
		this.viewWidth = viewWidth;
	}
	
	@Override
	public void onSelect (NeuroListBox src, Object info) {
		IEvent e = EventManager.getInstance().createEvent("setViewScaleX");
    	e.setDestination(destination);
        e.setDiscardInfo(EventDiscardInfo.Single);
        // Info, if given, must be a double[]; its values are added after the width and scale.
        double[] vals = (info == null) ? new double[0] : (double[])info;
        // Layout: [viewWidth, msPerMm, extra...]; with no info the payload holds just two entries.
        String[] payload = new String[2 + vals.length];
        payload[0] = viewWidth +""; // View width in pixels (1/96 inches).
        payload[1] = scales.getSelectedMsPerMm() +""; // View scale along x-axis (ms/mm).
        for (int i = 0; i < vals.length; i++) {
        	payload[i+2] = vals[i] +"";
        }
        e.setPayload(payload);
        e.sendAsync();
	}
	
	

}
