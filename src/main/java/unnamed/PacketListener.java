package unnamed;

/**
 * Callbacks for packet traffic and connection state.
 */
public interface PacketListener {
	public void onReceived(Packet packet);

	public void onSent(Packet packet);

	public void onConnected();

	public void onDisconnected();

	public void onError(Throwable error, Object message, String errorLabel);
}
