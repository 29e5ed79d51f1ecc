package com.dalvelia.osgi;

/**
 * A runtime object with the "order" attribute of its extension; lower orders come first, a missing
 * or non-numeric order comes last.
 */
public class OSGISorting<T> implements Comparable<OSGISorting<T>> {

	protected T object;
	protected int order;

	public OSGISorting(T object, String order) {
		this.object = object;
		try {
			this.order = Integer.parseInt(order.trim());
		} catch (RuntimeException e) {
			this.order = Integer.MAX_VALUE;
		}
	}

	public T getObject() {
		return object;
	}

	@Override
	public int compareTo(OSGISorting<T> other) {
		return Integer.compare(order, other.order);
	}
}
