package adobe.robohelp.server;

/** Receiver of the refresh events that RefreshServer delivers. */
public interface RefreshInterface {
	/**
	 * Called on the refresh thread, one event at a time, in the order the events were set.
	 */
	void refresh(RefreshEvent r);
}
