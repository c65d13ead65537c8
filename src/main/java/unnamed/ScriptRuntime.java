package unnamed;

/**
 * Combines StreamSource and PacketStreamSource into one runtime type.
 */
public interface ScriptRuntime extends StreamSource, PacketStreamSource {}
