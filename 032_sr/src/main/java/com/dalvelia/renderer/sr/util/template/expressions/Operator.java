/*
 * Operator kinds used by expression nodes. Neg and Sub share the - sign, and Parser chooses
 * between them by prefix versus infix position.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

public enum Operator {
	Not,	// !
	Neg,	// -
	Equals,	// ==
	NotEquals,	// !=
	And,	// &&
	Or,	// ||
	Less,	// <
	LessEqual,	// <=
	Greater,	// >
	GreaterEqual,	// >=
	ShiftLeft,	// <<
	ShiftRight,	// >>
	ShiftRightUnsigned,	// >>>
	Add,	// +
	Sub,	// -
	Mul,	// *
	Div,	// /
	Mod,	// %
	Pow,	// **
}
