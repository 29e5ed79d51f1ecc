/*
 * Turns a selection in the time scale list into a "setViewScaleX" event sent asynchronously to the
 * UI path. The first payload element is the selected milliseconds per screen, followed by any
 * extra values passed with the selection.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class TrendScalesXHandler implements NeuroListBox.Listener
{
	
	
	///////////////////////////////////////////////////////////////////////////
	// Member
	///////////////////////////////////////////////////////////////////////////
	protected String  destination;
	protected TrendScalesX  scales;
	
	
	///////////////////////////////////////////////////////////////////////////
	// Ctor
	///////////////////////////////////////////////////////////////////////////
	public TrendScalesXHandler(String uiPath, TrendScalesX scales)
	{
		super();
		
		this.destination = uiPath;
		this.scales = scales;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Methods, Event Handler
	///////////////////////////////////////////////////////////////////////////
	public void onSelect(NeuroListBox src, Object info)
	{
		IEvent e = EventManager.getInstance().createEvent( "setViewScaleX" );
		e.setDestination(destination);
		e.setDiscardInfo( EventDiscardInfo.Single );
		
		// info must be null or a long array, or the cast fails. For example, 300000 with info {7,
		// 9} sends "300000", "7", "9".
		long[] vals = (info != null) ? (long[])info : new long[0];
		
		String[] payload = new String[ 1 + vals.length ];
		payload[0] = scales.getSelectedMsPerScreen() + "";
		for(int i=0; i<vals.length; i++)
			payload[i+1] = vals[i] + "";
		
		e.setPayload(payload);
		e.sendAsync();
	}

}
