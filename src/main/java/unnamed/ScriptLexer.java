package unnamed;

/**
 * Hand-written lexer over a char array. tokenType holds a numeric code, or the raw character for
 * any symbol it does not recognise.
 */
final class ScriptLexer {

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
	                                      "abcdefghijklmnopqrstuvwxyz";

	private static final String UNDERSCORE = "_";

	private static String identStartChars = LETTERS + UNDERSCORE;
	private static String identChars = LETTERS + "1234567890._";
	private boolean pushedBack;
	public int tokenType;
	public Object tokenValue;

	private static final int EOF = -1;

	private char[] source;
	/**
	 * Zero means no lookahead has been read yet. EOF is -1, so zero can only come from a NUL
	 * character in the source.
	 */
	private int current = 0;
	private int position = 0;

	/**
	 * Fixed 1024-char scratch buffer shared by strings, identifiers and numbers; a longer token
	 * overruns it and throws.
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
		// Returns EOF (-1) once the input is used up, and keeps returning it on later calls.
		return (position < source.length) ? (int) source[position++] : EOF;
	}

	/**
	 * Returns the character after current without consuming it, because position already points
	 * past current.
	 */
	private int peekChar() {
		final int idx = position + 1 - 1;
		return (idx < source.length) ? (int) source[idx] : EOF;
	}

	private int scanToken() {

		// The first call after setInput primes current with the first character.
		if (current == 0) {
			current = readChar();
		}

		tokenValue = null;

		while (current == ' ' || current == '\t' || current == '\n' || current == '\r') {
			current = readChar();
		}

		if (current == EOF) {
			tokenType = 9300;
		}

		// a comment swallows the rest of the input
		else if (current == '#') {
			while (current != EOF) {
				current = readChar();
			}
			// Scans twice after the comment reaches EOF. Both calls end with tokenType 9300, since
			// current stays EOF.
			scanToken();
			scanToken();
		}

		else if (current == '\"') {
			current = readChar();
			int index = 0;

			while (current != EOF && current != '\"') {
				if (current == '\\') {
					// An unknown escape adds nothing to the buffer; the loop then skips the
					// character after the backslash.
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

			// An unterminated string ends at EOF and is still returned as token 9500.
			tokenValue = new String(buffer, 0, index);
			current = readChar();
			tokenType = 9500;
		}

		else if (identStartChars.indexOf(current) >= 0) {
			int index = 0;

			// identChars allows digits and dots after the first character, so "a.b1" is scanned as
			// one token.
			while (identChars.indexOf(current) >= 0) {
				buffer[index] = (char) current;
				current = readChar();
				index++;
			}

			tokenValue = new String(buffer, 0, index);

			if (((String) tokenValue).equals("if")) {
				tokenType = 9700;
			} else if (((String) tokenValue).equals("then")) {
				tokenType = 9875;
			} else if (((String) tokenValue).equals("endif")) {
				tokenType = 9800;
			} else if (((String) tokenValue).equals("else")) {
				tokenType = 9850;
			} else if (((String) tokenValue).equals("elseif")) {
				tokenType = 9855;
			} else if (((String) tokenValue).equals("while")) {
				tokenType = 10100;
			} else if (((String) tokenValue).equals("endwhile")) {
				tokenType = 10200;
			} else if (((String) tokenValue).equals("func")) {
				tokenType = 9900;
			} else if (((String) tokenValue).equals("endfunc")) {
				tokenType = 10000;
			} else if (((String) tokenValue).equals("return")) {
				tokenType = 10450;
			} else if (((String) tokenValue).equals("exit")) {
				tokenType = 10455;
			} else if (((String) tokenValue).equals("int")) {
				tokenType = 10300;
			} else if (((String) tokenValue).equals("string")) {
				tokenType = 10400;
			}

			// identifier followed by a call
			else if (current == '(') {
				tokenType = 9600;
			}

			// identifier followed by an index
			else if (current == '[') {
				tokenType = 9650;
			}

			else {
				tokenType = 9000;
			}
		}

		else if (current >= '0' && current <= '9') {
			int index = 0;

			while (current >= '0' && current <= '9') {
				buffer[index] = (char) current;
				current = readChar();
				index++;
			}

			final String number = new String(buffer, 0, index);
			tokenType = 9100;
			// Digits only, with no sign; a value above Integer.MAX_VALUE makes parseInt throw
			// NumberFormatException.
			tokenValue = new Integer(Integer.parseInt(number));
		}

		else {
			if (current == '+') {
				tokenType = 10500;
			}

			else if (current == '-') {
				tokenType = 10600;
			}

			else if (current == '*') {
				tokenType = 10700;
			}

			else if (current == '/') {
				tokenType = 10800;
			}

			else if (current == '%') {
				tokenType = 10850;
			}

			else if (current == '>') {
				if (peekChar() == '=') {
					readChar();
					tokenType = 11600;
				} else {
					tokenType = 11300;
				}
			}

			else if (current == '<') {
				if (peekChar() == '=') {
					readChar();
					tokenType = 11700;
				} else {
					tokenType = 11500;
				}
			}

			else if (current == '=') {
				if (peekChar() == '=') {
					readChar();
					tokenType = 11100;
				} else {
					tokenType = 11900;
				}
			}

			else if (current == '!') {
				if (peekChar() == '=') {
					readChar();
					tokenType = 11200;
				} else {
					tokenType = 11800;
				}
			}

			else if (current == '|' && peekChar() == '|') {
				readChar();
				tokenType = 11000;
			}

			else if (current == '&' && peekChar() == '&') {
				readChar();
				tokenType = 10900;
			}

			else {
				tokenType = current;
			}

			// Always moves past the last character of the operator. For two-char operators the
			// extra readChar already consumed the first.
			current = readChar();
		}

		return tokenType;
	}

	// ----------------------------------------------------------------------------------------------------------------

	public final int nextToken() {
		if (!pushedBack) {
			return scanToken();
		} else {
			pushedBack = false;
			return tokenType;
		}
	}

	/**
	 * Restarts scanning from the beginning; it does not clear pushedBack.
	 */
	public final void setInput(final String source) {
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
