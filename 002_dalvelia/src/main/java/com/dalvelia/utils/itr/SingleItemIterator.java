package com.dalvelia.utils.itr;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields one item, once.
 */
public class SingleItemIterator<T> implements Iterator<T> {

	protected T item;
	protected boolean done;

	public SingleItemIterator(T item) {
		this.item = item;
	}

	@Override
	public boolean hasNext() {
		return !done;
	}

	@Override
	public T next() {
		if (done) {
			throw new NoSuchElementException();
		}
		done = true;
		return item;
	}
}
