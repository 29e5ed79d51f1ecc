package com.dalvelia.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Table of values under int keys.
 */
public class IntHashtable<T> {

	/**
	 * Called once per entry by accept; returning false stops the walk.
	 */
	public interface Visitor {
		boolean visit(int key, Object value);
	}

	protected Map<Integer, T> table;

	public IntHashtable() {
		table = new HashMap<Integer, T>();
	}

	public IntHashtable(int initialCapacity) {
		table = new HashMap<Integer, T>(initialCapacity);
	}

	public T get(int key) {
		return table.get(key);
	}

	/**
	 * Returns the value held before under key, or null.
	 */
	public T put(int key, T value) {
		return table.put(key, value);
	}

	/**
	 * Returns the value held under key before, or null.
	 */
	public T remove(int key) {
		return table.remove(key);
	}

	public int size() {
		return table.size();
	}

	public boolean isEmpty() {
		return table.isEmpty();
	}

	public void clear() {
		table.clear();
	}

	/**
	 * Iterates the values, in no particular order.
	 */
	public Iterator<T> iterator() {
		return table.values().iterator();
	}

	public void accept(Visitor visitor) {
		for (Map.Entry<Integer, T> e : table.entrySet()) {
			if (!visitor.visit(e.getKey(), e.getValue())) {
				return;
			}
		}
	}
}
