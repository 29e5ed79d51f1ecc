package com.dalvelia.hp;

/**
 * Thrown when no hanging protocol matches the requested data.
 */
public class NoMatchException extends RuntimeException {

	/**
	 * Unchecked, so callers are not forced to catch it; the handler turns it into an error
	 * container.
	 */
	public NoMatchException(String reason) {
		super(reason);
	}
}
