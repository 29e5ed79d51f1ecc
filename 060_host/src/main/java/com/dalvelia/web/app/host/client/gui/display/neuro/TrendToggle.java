/*
 * Makes a toggle button tied to one key of a visibility map. update sets its pressed state from
 * the map entry under that key, and a press sends the key with the new state as its payload.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.json.client.JSONObject;

public class TrendToggle extends NeuroToggle
{
	
	
	///////////////////////////////////////////////////////////////////////////
	// Member
	///////////////////////////////////////////////////////////////////////////
	private String contentKey;
	
	
	///////////////////////////////////////////////////////////////////////////
	// Ctor
	///////////////////////////////////////////////////////////////////////////
	public TrendToggle(String destination, String event, String contentKey, String lbl)
	{
		// The single-label form uses the same text for both the up and down states.
		this(destination, event, contentKey, lbl, lbl);
	}

	public TrendToggle(String destination, String event, String contentKey, String lblUp, String lblDown)
	{
		super(destination, event, lblUp, lblDown);
	
		this.contentKey = contentKey;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////////
	public void update(JSONObject visibility)
	{
		// The map must hold a boolean under this key. A missing key gives null, and the call then
		// fails.
		this.setDown( visibility.get(this.contentKey).isBoolean().booleanValue() );
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Methods, Event Handler
	///////////////////////////////////////////////////////////////////////////
	protected Object createPayload()
	{
		// The payload is the key followed by "true" or "false".
		return new String[]{ contentKey, this.isDown() + "" };
	}
}
