package com.dalvelia.renderer.sr.util.template.expressions;

public class ParserError extends Exception {
	/**
	 * The message ends with the token's position, or with "end" when there is no token.
	 */
	public ParserError(Token token, String msg) {
		// token is null when the input ran out
		super(msg +" at "+ (token != null ? String.valueOf(token.pos) : "end"));
	}
}
