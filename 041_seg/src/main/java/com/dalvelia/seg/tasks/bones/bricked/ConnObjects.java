/*
 * Holds the ConnObject list and maps each part's mask brick to its Connected entry. Adding an
 * object that reuses a brick replaces that brick's earlier lookup entry.
 */
package com.dalvelia.seg.tasks.bones.bricked;

import com.dalvelia.seg.IBitMaskBrick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Vessel related Objects created from connected Bricks
public class ConnObjects
{
	public Map<IBitMaskBrick,Connected> lookup;
	public List<ConnObject> objects;

	public ConnObjects()
	{
		lookup = new HashMap<IBitMaskBrick,Connected>();
		objects = new ArrayList<ConnObject>();
	}
	public void add(ConnObject conn)
	{
		objects.add(conn);
		for(int i = 0;i < conn.parts.size();i++)
		{
			Connected c = conn.parts.get(i);
			lookup.put(c.mask,c);
		}
	}
}
