/*
 * Holds a renderer id with an x and y position and turns them into a JSON object with those three
 * keys.
 */
package com.dalvelia.ui.pick;

import org.json.JSONObject;

public class PickResult {
	
	public String renId;
	public int xPos;
	public int yPos;
	
	public JSONObject toJSON() {
		return new JSONObject().put("renId", renId).put("xPos", xPos).put("yPos", yPos);
	}
}
