package unnamed;

/**
 * Combines InputConnection and OutputConnection into one connection with both streams.
 */
public interface StreamConnection extends InputConnection, OutputConnection {}
