package unnamed;

/**
 * Decides whether a packet is accepted or handled; returning true from handle stops the search
 * through the remaining handlers.
 */
public interface PacketHandler {
	public boolean handle(Packet packet);

	public boolean accepts(Packet packet);
}
