package unnamed;

/**
 * Marker type for runtimes that move data.
 */
public interface Transport extends ScriptRuntime {
}
