package unnamed;

/**
 * Receives HTTP results keyed by the caller's request id.
 */
public interface ResponseCallback {
	public void onText(int requestId, String commandResult);
	public void onError(int commandCode, Throwable e, Object context, String hint);
	public void onBytes(int requestId, byte[] socketResponse);
}
