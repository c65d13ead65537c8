/*
 * Turns script text into tokens, one at a time, for the interpreter. The field current holds the
 * one-character lookahead and position holds the index of the next unread character, so peekChar
 * sees the character after current without consuming it. scanToken skips whitespace, then
 * classifies strings, keywords and identifiers, numbers and operators, leaving tokenType and
 * tokenValue as public results. nextToken adds single-token pushback, and setInput restarts on new
 * text.
 */
package unnamed;

final class ScriptLexer {

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
	                                      "abcdefghijklmnopqrstuvwxyz";

	private static final String UNDERSCORE = "_";

	/**
	 * Identifiers start with an ASCII letter or underscore and may continue with letters, digits,
	 * '.' and '_', so "a.b_1" is one identifier.
	 */
	private static String identStartChars = LETTERS + UNDERSCORE;
	private static String identChars = LETTERS + "1234567890._";
	/**
	 * Set by pushBack so the next nextToken returns the last token again; only one token can be
	 * held back.
	 */
	private boolean pushedBack;
	public int tokenType;
	public Object tokenValue;

	private static final int EOF = -1;

	private char[] source;
	private int current = 0;
	/**
	 * A current value of 0 means no character has been read yet, and scanToken then fetches the
	 * first one.
	 */
	private int position = 0;

	/**
	 * Shared scratch space for string, identifier and number text; each token copies out the
	 * characters it used.
	 */
	private char[] buffer = new char[1024];

	// ----------------------------------------------------------------------------------------------------------------

	public ScriptLexer() {
		super();
	}

	public ScriptLexer(final String source) {
		super();
		setInput(source);
	}

	// ----------------------------------------------------------------------------------------------------------------

	private int readChar() {
		// Returns -1 (EOF) past the end instead of throwing.
		return (position < source.length) ? (int) source[position++] : EOF;
	}

	private int peekChar() {
		// position already points past current, so this reads the character right after it; with
		// current '>' in ">=", it returns '='.
		final int idx = position + 1 - 1;
		return (idx < source.length) ? (int) source[idx] : EOF;
	}

	private int scanToken() {

		if (current == 0) {
			current = readChar();
		}

		tokenValue = null;

		// Only space, tab, newline and carriage return are skipped; other control characters fall
		// through to the operator branch.
		while (current == ' ' || current == '\t' || current == '\n' || current == '\r') {
			current = readChar();
		}

		if (current == EOF) {
			tokenType = ScriptInterpreter.T_EOF;
		}

		// a comment swallows the rest of the input
		else if (current == '#') {
			while (current != EOF) {
				current = readChar();
			}
			// Scans twice after the comment reaches EOF. Both calls end with tokenType T_EOF, since
			// current stays EOF.
			scanToken();
			scanToken();
		}

		else if (current == '\"') {
			current = readChar();
			int index = 0;

			while (current != EOF && current != '\"') {
				// For a known escape, the extra readChar consumes the escape letter and the
				// readChar below moves past it, so a\tb written with a literal backslash yields a,
				// tab, b. An unknown escape such as \x adds nothing here; the next step makes 'x'
				// current, and it is then copied as plain text, so only the backslash is dropped.
				if (current == '\\') {
					switch (peekChar()) {
					case 't':
						buffer[index++] = '\t';
						readChar();
						break;
					case 'n':
						buffer[index++] = '\n';
						readChar();
						break;
					case 'r':
						buffer[index++] = '\r';
						readChar();
						break;
					case '\\':
						buffer[index++] = '\\';
						readChar();
						break;
					case '"':
						buffer[index++] = '"';
						readChar();
						break;
					}
				} else {
					buffer[index++] = (char) current;
				}
				current = readChar();
			}

			// An unterminated string ends at EOF and is still returned as token T_STRING.
			tokenValue = new String(buffer, 0, index);
			// Skips the closing quote so the next scan starts after it.
			current = readChar();
			tokenType = ScriptInterpreter.T_STRING;
		}

		else if (identStartChars.indexOf(current) >= 0) {
			int index = 0;

			while (identChars.indexOf(current) >= 0) {
				buffer[index] = (char) current;
				current = readChar();
				index++;
			}

			tokenValue = new String(buffer, 0, index);

			// Keywords are matched exactly and case-sensitively, and they are checked before the
			// call test, so "if(" is still T_IF.
			if (((String) tokenValue).equals("if")) {
				tokenType = ScriptInterpreter.T_IF;
			} else if (((String) tokenValue).equals("then")) {
				tokenType = ScriptInterpreter.T_THEN;
			} else if (((String) tokenValue).equals("endif")) {
				tokenType = ScriptInterpreter.T_ENDIF;
			} else if (((String) tokenValue).equals("else")) {
				tokenType = ScriptInterpreter.T_ELSE;
			} else if (((String) tokenValue).equals("elseif")) {
				tokenType = ScriptInterpreter.T_ELSEIF;
			} else if (((String) tokenValue).equals("while")) {
				tokenType = ScriptInterpreter.T_WHILE;
			} else if (((String) tokenValue).equals("endwhile")) {
				tokenType = ScriptInterpreter.T_ENDWHILE;
			} else if (((String) tokenValue).equals("func")) {
				tokenType = ScriptInterpreter.T_FUNC;
			} else if (((String) tokenValue).equals("endfunc")) {
				tokenType = ScriptInterpreter.T_ENDFUNC;
			} else if (((String) tokenValue).equals("return")) {
				tokenType = ScriptInterpreter.T_RETURN;
			} else if (((String) tokenValue).equals("exit")) {
				tokenType = ScriptInterpreter.T_EXIT;
			} else if (((String) tokenValue).equals("int")) {
				tokenType = ScriptInterpreter.T_INT;
			} else if (((String) tokenValue).equals("string")) {
				tokenType = ScriptInterpreter.T_STRING_TYPE;
			}

			// identifier followed by a call
			else if (current == '(') {
				// The '(' must follow directly, with no space. It stays in current and is scanned
				// as its own token next time.
				tokenType = ScriptInterpreter.T_CALL;
			}

			// identifier followed by an index
			else if (current == '[') {
				tokenType = 9650;
			}

			else {
				tokenType = ScriptInterpreter.T_IDENT;
			}
		}

		else if (current >= '0' && current <= '9') {
			int index = 0;

			// Only digits are taken, so "-5" scans as T_MINUS and then T_NUMBER 5. A value above
			// Integer.MAX_VALUE makes parseInt throw NumberFormatException.
			while (current >= '0' && current <= '9') {
				buffer[index] = (char) current;
				current = readChar();
				index++;
			}

			final String number = new String(buffer, 0, index);
			tokenType = ScriptInterpreter.T_NUMBER;
			tokenValue = new Integer(Integer.parseInt(number));
		}

		else {
			if (current == '+') {
				tokenType = ScriptInterpreter.T_PLUS;
			}

			else if (current == '-') {
				tokenType = ScriptInterpreter.T_MINUS;
			}

			else if (current == '*') {
				tokenType = ScriptInterpreter.T_MULT;
			}

			else if (current == '/') {
				tokenType = ScriptInterpreter.T_DIV;
			}

			else if (current == '%') {
				tokenType = ScriptInterpreter.T_MOD;
			}

			else if (current == '>') {
				// A two-character operator consumes its second character here, and the readChar at
				// the end of this branch moves past it, so ">=" becomes a single T_GE.
				if (peekChar() == '=') {
					readChar();
					tokenType = ScriptInterpreter.T_GE;
				} else {
					tokenType = ScriptInterpreter.T_GT;
				}
			}

			else if (current == '<') {
				if (peekChar() == '=') {
					readChar();
					tokenType = ScriptInterpreter.T_LE;
				} else {
					tokenType = ScriptInterpreter.T_LT;
				}
			}

			else if (current == '=') {
				if (peekChar() == '=') {
					readChar();
					tokenType = ScriptInterpreter.T_EQ;
				} else {
					tokenType = ScriptInterpreter.T_ASSIGN;
				}
			}

			else if (current == '!') {
				if (peekChar() == '=') {
					readChar();
					tokenType = ScriptInterpreter.T_NE;
				} else {
					tokenType = ScriptInterpreter.T_NOT;
				}
			}

			else if (current == '|' && peekChar() == '|') {
				readChar();
				tokenType = ScriptInterpreter.T_OR;
			}

			else if (current == '&' && peekChar() == '&') {
				readChar();
				tokenType = ScriptInterpreter.T_AND;
			}

			else {
				// Any other character, such as '(' or ',', is returned as its character code with
				// a null tokenValue.
				tokenType = current;
			}

			current = readChar();
		}

		return tokenType;
	}

	// ----------------------------------------------------------------------------------------------------------------

	public final int nextToken() {
		// After pushBack, tokenType and tokenValue still hold the previous scan, so the same token
		// is returned without rescanning.
		if (!pushedBack) {
			return scanToken();
		} else {
			pushedBack = false;
			return tokenType;
		}
	}

	public final void setInput(final String source) {
		// Resets position and lookahead but not pushedBack or the last token.
		this.source = source.toCharArray();
		position = 0;
		current = 0;
	}

	public final void pushBack() {
		pushedBack = true;
	}

	public final String toString() {
		return tokenValue + ":" + tokenType;
	}

}
