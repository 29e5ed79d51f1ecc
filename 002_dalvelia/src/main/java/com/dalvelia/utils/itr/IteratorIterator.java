package com.dalvelia.utils.itr;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the given iterators one after the other, in array order.
 */
public class IteratorIterator<T> implements Iterator<T> {

	protected Iterator<? extends T>[] itrs;
	protected int idx;

	public IteratorIterator(Iterator<? extends T>[] itrs) {
		this.itrs = itrs;
	}

	@Override
	public boolean hasNext() {
		while (idx < itrs.length) {
			if (itrs[idx] != null && itrs[idx].hasNext()) {
				return true;
			}
			idx++;
		}
		return false;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return itrs[idx].next();
	}
}
