/*
 * Runtime exception whose string form is only its message, without the class name.
 */
package com.dalvelia.query.internal;

public class CFindException extends RuntimeException {

	public CFindException(String message) {
		super(message);
	}
	
	@Override
	public String toString() {
		return getMessage();
	}
}
