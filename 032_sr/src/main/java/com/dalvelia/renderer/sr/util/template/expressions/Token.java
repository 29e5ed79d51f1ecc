/*
 * One lexical unit, made of its Type, its position pos and its source text in string. The
 * two-argument constructor leaves string null, and toString then omits it.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

public class Token {
	public enum Type {
		RoundBracketOpen, RoundBracketClose,
		SquareBracketOpen, SquareBracketClose,
		CurlyBracketOpen, CurlyBracketClose,
		Operator, Number, String, Name, End,
	}

	/**
	 * This position is reported in ParserError messages as the location where parsing failed.
	 */
	public int pos;
	public Type type;
	public String string;

	public Token(int pos, Type type) {
		this.pos = pos;
		this.type = type;
	}

	public Token(int pos, Type type, String string) {
		this(pos, type);
		this.string = string;
	}

	@Override
	public String toString() {
		String s = type.toString();
		if (string != null) {
			s += " "+ string;
		}
		return s;
	}
}
