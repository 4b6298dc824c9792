package inca.app.gui.callback;

/**
 * Callback for a result or an error.
 */
public interface SmsCallback {
	/**
	 * Result callback
	 * @param results the strings
	 * @param binaries the binary data
	 */
	public void onResult(String[] results, byte[] binaries);
	
	/**
	 * Error callback
	 * @param error the error code
	 */
	public void onError(int error);
}
