package com.dalvelia.utils.queue;

// add -> insertion sort
// remove : take off first

public class SortedQueue<T extends Comparable<? super T>> {
	protected Ele first, last, pool;
	protected int poolCnt;

	protected class Ele {
		public Ele next;
		public T val;
	}
	
	public void add(T val) {
		// Empty
		if (last == null) {
			last = first = create(val); 
			return;
		}
		// add last
		if (last.val.compareTo(val) <= 0) {
			last.next = create(val);
			last = last.next;
			return;
		}
		// add first
		if (first.val.compareTo(val) >= 0) {
			Ele f = first;
			first = create(val);
			first.next = f; 
			return;
		}
		// insert
		Ele e = first;
		// Stops before the first larger value, so equal values land after existing equals.
		while (e.next != null && e.next.val.compareTo(val) < 0) 
			e = e.next;
		Ele n = e.next;
		e.next = create(val);
		e.next.next = n;
	}

	/**
	 * Returns the smallest value, or null when the queue holds nothing.
	 */
	public T peek() {
		if (first == null)
			return null;
		return first.val;
	}

	/**
	 * Takes off and returns the smallest value, or null when the queue holds nothing.
	 */
	public T remove() {
		if (first == null)
			return null;
		Ele free = first;
		T val = free.val;
		first = first.next;
		// Clearing last keeps the empty check in add, which tests last, consistent.
		if (first == null)
			last = null;
		free(free);
		return val;
	}
	
	// Allocator
	private Ele create(T val) {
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
		ele.val = null;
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
