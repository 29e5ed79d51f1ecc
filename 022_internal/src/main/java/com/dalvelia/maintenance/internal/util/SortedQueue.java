package com.dalvelia.maintenance.internal.util;

// add -> insertion sort
// remove : take off first

public class SortedQueue {
	protected Ele first, last, pool;
	protected long emptyValue;
	protected int poolCnt;

	protected class Ele {
		public Ele next;
		public long val;
	}
	
	public SortedQueue(long emptyValue) {
		this.emptyValue = emptyValue;
	}
	
	public void add(long val) {
		// Empty
		if (last == null) {
			last = first = create(val); 
			return;
		}
		// add last
		if (last.val <= val) {
			last.next = create(val);
			last = last.next;
			return;
		}
		// add first
		if (first.val >= val) {
			Ele f = first;
			first = create(val);
			first.next = f; 
			return;
		}
		// insert
		Ele e = first;
		// Stops before the first larger value, so equal values land after existing equals.
		while (e.next != null && e.next.val < val) 
			e = e.next;
		Ele n = e.next;
		e.next = create(val);
		e.next.next = n;
	}

	/**
	 * Returns the smallest value, or emptyValue when the queue holds nothing.
	 */
	public long peek() {
		if (first == null)
			return emptyValue;
		return first.val;
	}

	public void remove() {
		if (first == null)
			return;
		Ele free = first;
		first = first.next;
		// Clearing last keeps the empty check in add, which tests last, consistent.
		if (first == null)
			last = null;
		free(free);
	}
	
	// Allocator
	private Ele create(long val) {
		Ele f;
		if (pool != null) {
			f = pool;
			pool = pool.next;
			poolCnt--;
			if (poolCnt < 0)
				System.out.println("ERROR: buffer underflow");
		} else 
			f = new Ele();
		f.val = val;
		f.next = null;
		return f;
	}
	
	private void free(Ele ele) {
		// The pool keeps at most 11 freed nodes; beyond that they are left for the garbage
		// collector.
		if (poolCnt > 10)
			return;
		ele.next = pool; 
		pool = ele;
		poolCnt++;
	}
	
	// Format
	@Override
	public String toString() {
		if (first == null)
			return "<Empty>\nPool=" + poolCnt;
		StringBuilder buf = new StringBuilder();
		Ele e = first;
		do {
			buf.append(e.val);
			if (e == first)
				buf.append(" <F");
			if (e == last)
				buf.append(" <L");
			buf.append("\n");
			e = e.next;
		} while (e != null);
		buf.append("Pool=" + poolCnt);
		return buf.toString();
	}
}
