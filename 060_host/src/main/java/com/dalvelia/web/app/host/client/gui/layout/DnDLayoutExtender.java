/*
 * Splits a range into sections at sorted cut points. The set starts with 0.0 and 1.0, add inserts
 * two more points, and iteration yields each adjacent pair as a DnDSec. Equal points merge, so
 * adding 0.25 and 0.5 gives the sections 0–0.25, 0.25–0.5 and 0.5–1, and size returns 3.
 */
package com.dalvelia.web.app.host.client.gui.layout;

import java.util.Iterator;
import java.util.TreeSet;

public class DnDLayoutExtender implements Iterable<DnDLayoutExtender.DnDSec>
{
	public static class DnDSec
	{
		public DnDSec(double from, double to)
		{
			f = from;
			t = to;
		}
		public double f;
		public double t;
	}
	
	protected class DnDSecIterator implements Iterator<DnDSec>
	{
		protected Iterator<Double> itr;
		protected double cur;
		protected DnDSecIterator()
		{
			itr = sorted.iterator();
			// The constructor seeds two points, so the set is never empty and this first next
			// succeeds.
			cur = itr.next();
		}
		
		@Override
		public boolean hasNext() { return itr.hasNext(); }

		@Override
		public DnDSec next()
		{
			double nxt = itr.next();
			DnDSec ret = new DnDSec(cur, nxt);
			cur = nxt;
			return ret;
		}

		@Override
		public void remove() { throw new UnsupportedOperationException("remove"); }
		
	}
	
	protected TreeSet<Double> sorted = new TreeSet<Double>();
	
	public DnDLayoutExtender()
	{
		sorted.add(0.0);
		sorted.add(1.0);
	}
	
	public void add(double secFrom, double secTo)
	{
		sorted.add(secFrom);
		sorted.add(secTo);
	}

	public int size() { return sorted.size() - 1; }

	@Override
	public Iterator<DnDSec> iterator() { return new DnDSecIterator(); }

	@Override
	public String toString()
	{
		Iterator<Double> itr = sorted.iterator();
		StringBuilder buf = new StringBuilder();
		buf.append("DnDLayoutExtender: ");
		while(itr.hasNext()) buf.append(itr.next()+" ");
		return buf.toString();
	}

}
