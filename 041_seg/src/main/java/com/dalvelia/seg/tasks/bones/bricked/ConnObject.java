/*
 * Groups Connected parts into one object, and add sets each added part's obje field so the part
 * can find its owner.
 */
package com.dalvelia.seg.tasks.bones.bricked;

import java.util.LinkedList;
import java.util.List;

public class ConnObject
{
	public List<Connected> parts;
	public boolean touchingBones;

	public ConnObject()
	{
		parts = new LinkedList<Connected>();
		touchingBones = false;
	}
	public void add(Connected conn)
	{
		parts.add(conn);
		conn.obje = this;
	}
	@Override
	public String toString()
	{
		return "size=" + parts.size() + " touchBone=" + touchingBones; 
	}
}
