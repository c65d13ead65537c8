/*
 * Interprets a script by lexing each line afresh with ScriptLexer whenever it is reached; only the
 * table of function start lines is built ahead. setProgram and then reset must run before execute
 * or callFunction, since reset reads the program to build that table. execute hands each line to
 * executeLine, which returns the index of the next line to run, so a block skips its own body by
 * returning the line after its closing keyword. Expressions descend from or (lowest precedence) to
 * primary (highest), and a call inside them re-enters callFunction, which swaps in a new locals
 * table for its duration.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a ScriptProgram line by line. Values are Integer or String; a condition is true when it is
 * a non-zero Integer. Statements: "int"/"string" declarations, assignment, calls,
 * if/elseif/else/endif (an optional "then"), while/endwhile, func/endfunc, return and exit. A call
 * to a name that no func line defines goes to the host's invokeExternal. "exit" ends the run with
 * ScheduledTask (its value is getExitValue()); "return" leaves the function with BaseTask.
 */
final class ScriptInterpreter {
	/**
	 * Token codes lie far above character values, because punctuation such as '(', ')' and ','
	 * comes back from the lexer as its own char code and is compared directly.
	 */
	static final int T_IDENT = 9000;
	static final int T_NUMBER = 9100;
	static final int T_EOF = 9300;
	static final int T_STRING = 9500;
	static final int T_CALL = 9600;
	static final int T_IF = 9700;
	static final int T_ENDIF = 9800;
	static final int T_ELSE = 9850;
	static final int T_ELSEIF = 9855;
	static final int T_THEN = 9875;
	static final int T_FUNC = 9900;
	static final int T_ENDFUNC = 10000;
	static final int T_WHILE = 10100;
	static final int T_ENDWHILE = 10200;
	static final int T_INT = 10300;
	static final int T_STRING_TYPE = 10400;
	static final int T_RETURN = 10450;
	static final int T_EXIT = 10455;
	static final int T_PLUS = 10500;
	static final int T_MINUS = 10600;
	static final int T_MULT = 10700;
	static final int T_DIV = 10800;
	static final int T_MOD = 10850;
	static final int T_AND = 10900;
	static final int T_OR = 11000;
	static final int T_EQ = 11100;
	static final int T_NE = 11200;
	static final int T_GT = 11300;
	static final int T_LT = 11500;
	static final int T_GE = 11600;
	static final int T_LE = 11700;
	static final int T_NOT = 11800;
	static final int T_ASSIGN = 11900;

	private final ScriptHost host;
	/**
	 * reset, findEnd and executeIf all read its lines, so it must be set before any of them runs.
	 */
	private ScriptProgram program;
	/**
	 * Variables declared outside any function; code inside a function sees them when no local has
	 * the same name.
	 */
	private final Hashtable globals = new Hashtable();
	// variables of the function being run; null at the top level
	private Hashtable locals;
	// function name -> Integer index of its func line
	private final Hashtable functions = new Hashtable();
	private Object exitValue;
	/**
	 * Set by a return line; callFunction clears it before running a body and reads it after
	 * catching BaseTask.
	 */
	private Object returnValue;

	public ScriptInterpreter(final ScriptHost host) {
		super();
		this.host = host;
	}

	public final void setProgram(final ScriptProgram program) {
		this.program = program;
	}

	/**
	 * Clears the variables and finds every func line of the program.
	 */
	public final void reset() {
		globals.clear();
		functions.clear();
		locals = null;
		exitValue = null;
		returnValue = null;
		// A func line counts only when its second token is a call token, whose value is the
		// function name. If two func lines share a name, the later one wins because put replaces
		// the earlier entry.
		for (int i = 0; i < program.lines.size(); i++) {
			final ScriptLexer lexer = new ScriptLexer(program.getLine(i));
			if (lexer.nextToken() == T_FUNC && lexer.nextToken() == T_CALL) {
				functions.put(lexer.tokenValue, new Integer(i));
			}
		}
	}

	public final Object getExitValue() {
		return exitValue;
	}

	/**
	 * Runs the lines from fromLine to toLine (both included).
	 */
	public final Object execute(final int fromLine, final int toLine) throws ScriptException {
		int line = fromLine;
		while (line <= toLine) {
			line = executeLine(line, toLine);
		}
		return null;
	}

	public final Object callFunction(final String name, final Vector args) throws ScriptException {
		final Integer start = (Integer) functions.get(name);
		if (start == null) {
			return host.invokeExternal(name, args);
		}
		final int first = start.intValue();
		final int end = findEnd(first, T_FUNC, T_ENDFUNC);
		// func name(int a, string b)
		final ScriptLexer lexer = new ScriptLexer(program.getLine(first));
		lexer.nextToken();
		lexer.nextToken();
		expect(lexer, '(', first);
		final Hashtable frame = new Hashtable();
		int index = 0;
		int token = lexer.nextToken();
		while (token != ')') {
			if (token == ',') {
				token = lexer.nextToken();
				continue;
			}
			if (token != T_INT && token != T_STRING_TYPE) {
				throw error("parameter type expected", first);
			}
			final boolean isInt = token == T_INT;
			if (lexer.nextToken() != T_IDENT) {
				throw error("parameter name expected", first);
			}
			// Missing or null arguments fall back to 0 for int and "" for string, and extra
			// arguments are ignored. Example: f(int a, string b) called with just 5 gets a = 5 and
			// b = "".
			Object value = (args != null && index < args.size()) ? args.elementAt(index) : null;
			if (value == null) {
				value = isInt ? (Object) new Integer(0) : "";
			}
			frame.put(lexer.tokenValue, value);
			index++;
			token = lexer.nextToken();
			if (token == T_EOF) {
				throw error("')' expected", first);
			}
		}
		// The caller's locals are kept and restored in finally, so nested and recursive calls each
		// see only their own frame, even when the body throws.
		final Hashtable saved = locals;
		locals = frame;
		// Cleared so that a body ending without return yields null rather than an earlier call's
		// value.
		returnValue = null;
		Object result = null;
		try {
			execute(first + 1, end - 1);
		} catch (final ScheduledTask exit) {
			throw exit;
		} catch (final BaseTask ret) {
			result = returnValue;
		} finally {
			locals = saved;
		}
		return result;
	}

	// ----------------------------------------------------------------------------------------------------------------

	private int executeLine(final int line, final int toLine) throws ScriptException {
		final ScriptLexer lexer = new ScriptLexer(program.getLine(line));
		final int token = lexer.nextToken();
		switch (token) {
		case T_EOF:
			return line + 1;
		case T_INT:
		case T_STRING_TYPE:
			declare(lexer, token == T_INT, line);
			return line + 1;
		case T_IDENT: {
			final String name = (String) lexer.tokenValue;
			expect(lexer, T_ASSIGN, line);
			final Object value = expression(lexer, line);
			setVariable(name, value, line);
			return line + 1;
		}
		case T_CALL:
			// The call token is pushed back so primary reads it as a call; the call's result is
			// dropped.
			lexer.pushBack();
			expression(lexer, line);
			return line + 1;
		case T_IF:
			return executeIf(lexer, line);
		case T_WHILE: {
			final int end = findEnd(line, T_WHILE, T_ENDWHILE);
			// The while line is lexed again for every test, so the condition sees the variables as
			// the body left them.
			while (isTrue(condition(new ScriptLexer(program.getLine(line)), line))) {
				execute(line + 1, end - 1);
			}
			return end + 1;
		}
		case T_FUNC:
			// Function bodies are never run in passing; they run only through callFunction.
			return findEnd(line, T_FUNC, T_ENDFUNC) + 1;
		case T_RETURN:
			// The token after return is read to spot a bare return; otherwise it is pushed back
			// and starts the expression.
			returnValue = (lexer.nextToken() == T_EOF) ? null : pushedExpression(lexer, line);
			throw new BaseTask();
		case T_EXIT:
			exitValue = (lexer.nextToken() == T_EOF) ? null : pushedExpression(lexer, line);
			throw new ScheduledTask();
		default:
			throw error("unexpected " + lexer, line);
		}
	}

	private Object pushedExpression(final ScriptLexer lexer, final int line) throws ScriptException {
		lexer.pushBack();
		return expression(lexer, line);
	}

	private void declare(final ScriptLexer lexer, final boolean isInt, final int line) throws ScriptException {
		// Inside a function a declaration always creates a local, even if a global of that name
		// exists; declaring an existing name again overwrites it.
		final Hashtable scope = (locals != null) ? locals : globals;
		while (true) {
			if (lexer.nextToken() != T_IDENT) {
				throw error("variable name expected", line);
			}
			final String name = (String) lexer.tokenValue;
			Object value = isInt ? (Object) new Integer(0) : "";
			int token = lexer.nextToken();
			if (token == T_ASSIGN) {
				value = expression(lexer, line);
				token = lexer.nextToken();
				if (value == null) {
					value = "";
				}
			}
			scope.put(name, value);
			if (token == T_EOF) {
				return;
			}
			// Declarations may be chained, as in "int a, b = 2", which leaves a at 0 and b at 2.
			if (token != ',') {
				throw error("',' expected", line);
			}
		}
	}

	/**
	 * Runs the first branch whose condition holds and returns the line after endif.
	 */
	private int executeIf(final ScriptLexer lexer, final int line) throws ScriptException {
		// the if line, each elseif/else line at this depth, then endif
		final Vector marks = new Vector();
		marks.addElement(new Integer(line));
		int depth = 0;
		int end = -1;
		for (int i = line + 1; i < program.lines.size() && end < 0; i++) {
			final int first = new ScriptLexer(program.getLine(i)).nextToken();
			if (first == T_IF) {
				// Nested ifs raise the depth so their own elseif, else and endif lines are not
				// taken as this block's.
				depth++;
			} else if (first == T_ENDIF) {
				if (depth == 0) {
					end = i;
				} else {
					depth--;
				}
			} else if (depth == 0 && (first == T_ELSE || first == T_ELSEIF)) {
				marks.addElement(new Integer(i));
			}
		}
		if (end < 0) {
			throw error("endif expected", line);
		}
		marks.addElement(new Integer(end));
		for (int m = 0; m < marks.size() - 1; m++) {
			final int at = ((Integer) marks.elementAt(m)).intValue();
			final int next = ((Integer) marks.elementAt(m + 1)).intValue();
			// On the first branch the if keyword has been read already; on later ones
			// head.nextToken reads elseif or else, so condition never sees a keyword here.
			final ScriptLexer head = (m == 0) ? lexer : new ScriptLexer(program.getLine(at));
			final int kind = (m == 0) ? T_IF : head.nextToken();
			if (kind == T_ELSE || isTrue(condition(head, at))) {
				execute(at + 1, next - 1);
				break;
			}
		}
		return end + 1;
	}

	/**
	 * Reads the condition after if/elseif/while (the keyword may still be unread).
	 */
	private Object condition(final ScriptLexer lexer, final int line) throws ScriptException {
		final int first = lexer.nextToken();
		// A while line arrives with its keyword unread, so it is consumed here; any other token is
		// the start of the expression and goes back.
		if (first != T_IF && first != T_ELSEIF && first != T_WHILE) {
			lexer.pushBack();
		}
		final Object value = expression(lexer, line);
		final int token = lexer.nextToken();
		if (token != T_THEN && token != T_EOF) {
			throw error("unexpected " + lexer, line);
		}
		return value;
	}

	/**
	 * The line of the keyword that closes the block opened at line.
	 */
	private int findEnd(final int line, final int open, final int close) throws ScriptException {
		int depth = 0;
		for (int i = line + 1; i < program.lines.size(); i++) {
			final int first = new ScriptLexer(program.getLine(i)).nextToken();
			if (first == open) {
				depth++;
			} else if (first == close) {
				if (depth == 0) {
					return i;
				}
				depth--;
			}
		}
		throw error("end of block expected", line);
	}

	// ----------------------------------------------------------------------------------------------------------------

	private Object expression(final ScriptLexer lexer, final int line) throws ScriptException {
		// Each level reads one token past its operand and pushes it back, which relies on the
		// lexer undoing a single token. Both operands of or and of and are always evaluated, so a
		// call on the right runs even when the left already decides the result.
		Object left = andExpression(lexer, line);
		while (lexer.nextToken() == T_OR) {
			final Object right = andExpression(lexer, line);
			left = bool(isTrue(left) || isTrue(right));
		}
		lexer.pushBack();
		return left;
	}

	private Object andExpression(final ScriptLexer lexer, final int line) throws ScriptException {
		Object left = comparison(lexer, line);
		while (lexer.nextToken() == T_AND) {
			final Object right = comparison(lexer, line);
			left = bool(isTrue(left) && isTrue(right));
		}
		lexer.pushBack();
		return left;
	}

	private Object comparison(final ScriptLexer lexer, final int line) throws ScriptException {
		Object left = sum(lexer, line);
		int op = lexer.nextToken();
		while (op == T_EQ || op == T_NE || op == T_GT || op == T_LT || op == T_GE || op == T_LE) {
			final Object right = sum(lexer, line);
			final int c;
			// Two ints compare by value; any other pair compares as strings. Example: "10" against
			// 9 compares "10" with "9" and counts as smaller.
			if (left instanceof Integer && right instanceof Integer) {
				final int a = ((Integer) left).intValue();
				final int b = ((Integer) right).intValue();
				c = (a < b) ? -1 : ((a == b) ? 0 : 1);
			} else {
				c = String.valueOf(left).compareTo(String.valueOf(right));
			}
			switch (op) {
			case T_EQ:
				left = bool(c == 0);
				break;
			case T_NE:
				left = bool(c != 0);
				break;
			case T_GT:
				left = bool(c > 0);
				break;
			case T_LT:
				left = bool(c < 0);
				break;
			case T_GE:
				left = bool(c >= 0);
				break;
			default:
				left = bool(c <= 0);
				break;
			}
			// Comparisons chain left to right on the 0 or 1 result: 1 < 3 < 2 becomes 1 < 2, which
			// gives 1.
			op = lexer.nextToken();
		}
		lexer.pushBack();
		return left;
	}

	private Object sum(final ScriptLexer lexer, final int line) throws ScriptException {
		Object left = product(lexer, line);
		int op = lexer.nextToken();
		while (op == T_PLUS || op == T_MINUS) {
			final Object right = product(lexer, line);
			// + joins as text if either side is a string, so "n=" + 3 gives "n=3"; - needs two
			// ints.
			if (op == T_PLUS && (left instanceof String || right instanceof String)) {
				left = String.valueOf(left) + String.valueOf(right);
			} else if (op == T_PLUS) {
				left = new Integer(toInt(left, line) + toInt(right, line));
			} else {
				left = new Integer(toInt(left, line) - toInt(right, line));
			}
			op = lexer.nextToken();
		}
		lexer.pushBack();
		return left;
	}

	private Object product(final ScriptLexer lexer, final int line) throws ScriptException {
		Object left = unary(lexer, line);
		int op = lexer.nextToken();
		while (op == T_MULT || op == T_DIV || op == T_MOD) {
			final int a = toInt(left, line);
			final int b = toInt(unary(lexer, line), line);
			if (op != T_MULT && b == 0) {
				throw error("division by zero", line);
			}
			// Plain Java int arithmetic: products wrap on overflow and division truncates toward
			// zero, so -7 / 2 gives -3.
			left = new Integer((op == T_MULT) ? a * b : ((op == T_DIV) ? a / b : a % b));
			op = lexer.nextToken();
		}
		lexer.pushBack();
		return left;
	}

	private Object unary(final ScriptLexer lexer, final int line) throws ScriptException {
		final int token = lexer.nextToken();
		// Unary operators call themselves, so "--x" and "!!x" nest, and they bind tighter than *
		// and /.
		if (token == T_MINUS) {
			return new Integer(-toInt(unary(lexer, line), line));
		}
		if (token == T_NOT) {
			return bool(!isTrue(unary(lexer, line)));
		}
		lexer.pushBack();
		return primary(lexer, line);
	}

	private Object primary(final ScriptLexer lexer, final int line) throws ScriptException {
		final int token = lexer.nextToken();
		switch (token) {
		case T_NUMBER:
		case T_STRING:
			return lexer.tokenValue;
		case T_IDENT:
			return getVariable((String) lexer.tokenValue, line);
		case T_CALL: {
			final String name = (String) lexer.tokenValue;
			expect(lexer, '(', line);
			final Vector args = new Vector();
			if (lexer.nextToken() != ')') {
				lexer.pushBack();
				while (true) {
					args.addElement(expression(lexer, line));
					final int next = lexer.nextToken();
					if (next == ')') {
						break;
					}
					if (next != ',') {
						throw error("')' expected", line);
					}
				}
			}
			return callFunction(name, args);
		}
		case '(': {
			final Object value = expression(lexer, line);
			expect(lexer, ')', line);
			return value;
		}
		default:
			throw error("unexpected " + lexer, line);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------

	private Object getVariable(final String name, final int line) throws ScriptException {
		// Stored values are never null, since assignments, declarations and parameter defaults
		// replace null, so a null here means the name is absent.
		Object value = (locals != null) ? locals.get(name) : null;
		if (value == null) {
			value = globals.get(name);
		}
		if (value == null) {
			throw error("undefined variable " + name, line);
		}
		return value;
	}

	private void setVariable(final String name, Object value, final int line) throws ScriptException {
		// an external may return null, which a Hashtable cannot hold
		if (value == null) {
			value = "";
		}
		// Assignment never creates a variable; a local shadows a global of the same name.
		if (locals != null && locals.containsKey(name)) {
			locals.put(name, value);
		} else if (globals.containsKey(name)) {
			globals.put(name, value);
		} else {
			throw error("undefined variable " + name, line);
		}
	}

	private static void expect(final ScriptLexer lexer, final int token, final int line) throws ScriptException {
		if (lexer.nextToken() != token) {
			throw error("unexpected " + lexer, line);
		}
	}

	private static int toInt(final Object value, final int line) throws ScriptException {
		if (!(value instanceof Integer)) {
			throw error("int expected: " + value, line);
		}
		return ((Integer) value).intValue();
	}

	private static boolean isTrue(final Object value) {
		// Strings are never true, not even "1"; only non-zero ints are.
		return (value instanceof Integer) && ((Integer) value).intValue() != 0;
	}

	private static Integer bool(final boolean value) {
		return new Integer(value ? 1 : 0);
	}

	private static ScriptException error(final String message, final int line) {
		// Lines are counted from zero internally, so messages add one.
		return new ScriptException(message + " at line " + (line + 1));
	}
}
