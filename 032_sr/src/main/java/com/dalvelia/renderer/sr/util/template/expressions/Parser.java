/*
 * Builds an Expression tree from a tokenizer's token list by recursive descent, with one method
 * per precedence level from loosest to tightest. The levels run: && and ||, == and !=,
 * comparisons, shifts, + and -, then *, / and %, then **, then prefix ! and -, then literals,
 * names, bracketed code and parentheses. Every binary level loops, so operators within one level
 * group to the left. All methods share the token list and a cursor. nextToken advances the cursor,
 * and pushBack steps it back when a level reads a token it does not own, so that the caller's
 * level can try that token.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import java.util.ArrayList;

import com.dalvelia.renderer.sr.util.template.expressions.Token.Type;

public class Parser {
	private ArrayList<Token> tokens;
	private int pos;

	/**
	 * The cursor is reset on each call, and an empty token list returns null.
	 */
	public Expression parse(Tokenizer tokenizer) throws ParserError {
		tokens = tokenizer.getTokens();
		pos = 0;
		if (tokens.size() == 0) {
			return null;
		}
		return expression();
	}

	private Expression expression() throws ParserError {
		return logicalAndOr();
	}

	/**
	 * Reads a left operand and then consumes pairs of operator and right operand, so a && b || c
	 * becomes Or(And(a, b), c). When the tokens run out or End is read, the method returns at once
	 * without stepping back. Any other token is pushed back for an outer level or a closing
	 * bracket to use.
	 */
	private Expression logicalAndOr() throws ParserError {
		Expression result = equals();
		while (true) {
			Token token = nextToken();
			if (token == null || token.type == Type.End) {
				return result;
			} else if (token.type == Type.Operator && "&&".equals(token.string)) {
				result = new BooleanExpression(token, Operator.And, result, equals());
			} else if (token.type == Type.Operator && "||".equals(token.string)) {
				result = new BooleanExpression(token, Operator.Or, result, equals());
			} else {
				break;
			}
		}
		pushBack();
		return result;
	}

	private Expression equals() throws ParserError {
		Expression result = compare();
		while (true) {
			Token token = nextToken();
			if (token == null || token.type == Type.End) {
				return result;
			} else if (token.type == Type.Operator && "==".equals(token.string)) {
				result = new BooleanExpression(token, Operator.Equals, result, compare());
			} else if (token.type == Type.Operator && "!=".equals(token.string)) {
				result = new BooleanExpression(token, Operator.NotEquals, result, compare());
			} else {
				break;
			}
		}
		pushBack();
		return result;
	}

	private Expression compare() throws ParserError {
		Expression result = shift();
		while (true) {
			Token token = nextToken();
			if (token == null || token.type == Type.End) {
				return result;
			} else if (token.type == Type.Operator && "<=".equals(token.string)) {
				result = new BooleanExpression(token, Operator.LessEqual, result, shift());
			} else if (token.type == Type.Operator && "<".equals(token.string)) {
				result = new BooleanExpression(token, Operator.Less, result, shift());
			} else if (token.type == Type.Operator && ">=".equals(token.string)) {
				result = new BooleanExpression(token, Operator.GreaterEqual, result, shift());
			} else if (token.type == Type.Operator && ">".equals(token.string)) {
				result = new BooleanExpression(token, Operator.Greater, result, shift());
			} else {
				break;
			}
		}
		pushBack();
		return result;
	}

	private Expression shift() throws ParserError {
		Expression result = sum();
		while (true) {
			Token token = nextToken();
			if (token == null || token.type == Type.End) {
				return result;
			} else if (token.type == Type.Operator && "<<".equals(token.string)) {
				result = new MathExpression(token, Operator.ShiftLeft, result, sum());
			} else if (token.type == Type.Operator && ">>".equals(token.string)) {
				result = new MathExpression(token, Operator.ShiftRight, result, sum());
			} else if (token.type == Type.Operator && ">>>".equals(token.string)) {
				result = new MathExpression(token, Operator.ShiftRightUnsigned, result, sum());
			} else {
				break;
			}
		}
		pushBack();
		return result;
	}

	private Expression sum() throws ParserError {
		Expression result = term();
		while (true) {
			Token token = nextToken();
			if (token == null || token.type == Type.End) {
				return result;
			} else if (token.type == Type.Operator && "+".equals(token.string)) {
				result = new MathExpression(token, Operator.Add, result, term());
			} else if (token.type == Type.Operator && "-".equals(token.string)) {
				result = new MathExpression(token, Operator.Sub, result, term());
			} else {
				break;
			}
		}
		pushBack();
		return result;
	}

	private Expression term() throws ParserError {
		Expression result = factor();
		while (true) {
			Token token = nextToken();
			if (token == null || token.type == Type.End) {
				return result;
			} else if (token.type == Type.Operator && "*".equals(token.string)) {
				result = new MathExpression(token, Operator.Mul, result, factor());
			} else if (token.type == Type.Operator && "/".equals(token.string)) {
				result = new MathExpression(token, Operator.Div, result, factor());
			} else if (token.type == Type.Operator && "%".equals(token.string)) {
				result = new MathExpression(token, Operator.Mod, result, factor());
			} else {
				break;
			}
		}
		pushBack();
		return result;
	}

	/**
	 * ** also groups to the left here: 2 ** 3 ** 2 parses as (2 ** 3) ** 2, which is 64.
	 */
	private Expression factor() throws ParserError {
		Expression result = primary();
		while (true) {
			Token token = nextToken();
			if (token == null || token.type == Type.End) {
				return result;
			} else if (token.type == Type.Operator && "**".equals(token.string)) {
				result = new MathExpression(token, Operator.Pow, result, primary());
			} else {
				break;
			}
		}
		pushBack();
		return result;
	}

	/**
	 * Prefix operators recurse into primary, not factor, so they bind tighter than **: -2 ** 2
	 * parses as (-2) ** 2 and evaluates to 4. When the input is used up, this method returns null
	 * instead of throwing.
	 */
	private Expression primary() throws ParserError {
		Token token = nextToken();
		if (token == null || token.type == Type.End) {
			return null;
		}
		Expression result = null;
		if (token.type == Type.Operator && "!".equals(token.string)) {
			result = new NotExpression(token, primary());
		} else if (token.type == Type.Operator && "-".equals(token.string)) {
			result = new NegExpression(token, primary());
		} else {
			// The token is not a prefix operator, so it is restored for element to read.
			pushBack();
			result = element();
		}
		return result;
	}

	private Expression element() throws ParserError {
		Token token = nextToken();
		if (token == null || token.type == Type.End) {
			// token is either the End token or null here, so ParserError reports either its
			// position or the word end.
			throw new ParserError(token, "unexpected end");
		}
		if (token.type == Type.String) {
			return new StringConstant(token, token.string);
		} else if (token.type == Type.Name) {
			// The reserved words null, true, false and NaN become constants. Any other name is
			// resolved at evaluation time by NameExpression.
			if ("null".equals(token.string)) {
				return new NullConstant(token);
			} else if ("true".equals(token.string)) {
				return new BooleanConstant(token, true);
			} else if ("false".equals(token.string)) {
				return new BooleanConstant(token, false);
			} else if ("NaN".equals(token.string)) {
				return new NumberConstant(token, Double.NaN);
			} else {
				return new NameExpression(token, token.string);
			}
		} else if (token.type == Type.Number) {
			// Double.parseDouble throws NumberFormatException, which is unchecked, if the
			// tokenizer passes text it cannot read as a number.
			return new NumberConstant(token, Double.parseDouble(token.string));
		} else if (token.type == Type.SquareBracketOpen) {
			// Everything up to the next ] is taken as it stands: each inner token's string is
			// appended with no separator. Nesting is not tracked, so the first ] ends the code.
			StringBuilder sb = new StringBuilder();
			while (true) {
				Token next = nextToken();
				if (next == null || next.type == Type.End) {
					throw new ParserError(token, "mismatched ]");
				} else if (next.type == Type.SquareBracketClose) {
					return new CodeExpression(token, sb.toString());
				} else {
					sb.append(next.string);
				}
			}
		} else if (token.type == Type.RoundBracketOpen) {
			// A full expression starts again at the loosest level. The inner levels push back the
			// ) they cannot use, so it is read here.
			Expression result = expression();
			token = nextToken();
			if (token == null || token.type != Type.RoundBracketClose) {
				throw new ParserError(token, "mismatched )");
			}
			return result;
		} else {
			throw new ParserError(token, "unexpected "+ token.string);
		}
	}

	/**
	 * Past the end this returns null without moving pos, which means pushBack only ever follows a
	 * call that returned a real token.
	 */
	private Token nextToken() {
		if (pos >= tokens.size()) {
			return null;
		}
		return tokens.get(pos++);
	}

	private void pushBack() {
		pos--;
	}
}
