package billing.lib;

/**
 * 
 * This interface provides callback to inform client about events.
 * 
 * 
 */
public interface MessageSink {

	/**
	 * This method gets called with a message describing an event.
	 * 
	 * @param message
	 */
	public void onMessage(String message);
}
