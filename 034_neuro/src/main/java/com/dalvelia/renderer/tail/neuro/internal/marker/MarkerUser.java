/*
 * Wraps JSON marker content with explicit time and adds no fields of its own; its id comes from
 * createId with '7'.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Coding;

import org.json.JSONObject;

public class MarkerUser extends MarkerExplicitTime
{
	
	public static final Coding CodingContainer = new Coding("VA", "100007", "Markers");
	
	public MarkerUser(int id, JSONObject content)
	{
		super(createId('7', id), content);
		addIdToContent();
	}
	
}
