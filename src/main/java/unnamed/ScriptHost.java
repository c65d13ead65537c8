/*
 * Hosts a script. The constructor links a ScriptInterpreter to this host and to a fresh
 * ScriptProgram, load appends source lines to that program, and run executes all lines from the
 * start. invokeExternal is the hook for external calls and by default rejects every name.
 */
package unnamed;

import java.util.Vector;

public class ScriptHost {
	private ScriptInterpreter interpreter;
	private ScriptProgram program;

	public ScriptHost() {
		super();
		interpreter = new ScriptInterpreter(this);
		program = new ScriptProgram();
		interpreter.setProgram(program);
	}

	/**
	 * Both helpers always throw; the value-returning form lets callers use it as an expression.
	 */
	protected static Object rejectExternalValue(final String name) throws ScriptException {
		throw new ScriptException("Unrecognized External: " + name);
	}

	protected static void rejectExternal(final String name) throws ScriptException {
		throw new ScriptException("Unrecognized External: " + name);
	}

	protected Object invokeExternal(final String name, final Vector args) {
		try {
			return rejectExternalValue(name);
		} catch (final ScriptException e) {
			// Rethrows the checked ScriptException without wrapping it, even though invokeExternal
			// declares no checked exceptions.
			throw ScriptHost.<RuntimeException>rethrowUnchecked(e);
		}
	}

	public final void load(String source) {
		final ScriptProgram program = this.program;

		// Blank source adds nothing; otherwise each '\n'-terminated piece becomes a line, blank
		// pieces included. A trailing piece is added only if it is not blank, so "a\n\nb\n" adds
		// "a", "" and "b". Successive calls append to the same program.
		if (!source.trim().equals("")) {
			int nl = source.indexOf('\n');

			while (nl >= 0) {
				program.addLine(source.substring(0, nl));
				source = source.substring(nl + 1, source.length());
				nl = source.indexOf('\n');
			}

			if (!source.trim().equals("")) {
				program.addLine(source);
			}
		}
	}

	public final Object run() throws ScriptException {
		Object result;

		try {
			// The interpreter is reset before each run, but lines accumulated by load persist
			// between runs.
			interpreter.reset();
			result = interpreter.execute(0, program.lines.size() - 1);
		} catch (ScheduledTask st) {
			result = interpreter.getExitValue();
		}

		return result;
	}

	public final Object callExternal(final String name, final Vector args) throws ScriptException {
		return interpreter.callFunction(name, args);
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
