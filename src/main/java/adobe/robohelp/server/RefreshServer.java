package adobe.robohelp.server;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Delivers refresh events to the target's refresh(), one at a time and in order, on a daemon thread.
 */
public class RefreshServer<T extends RefreshInterface> implements Runnable {
	private static Logger logger = Logger.getLogger(RefreshServer.class);
	private final T target;
	private final LinkedBlockingQueue<RefreshEvent> queue = new LinkedBlockingQueue<RefreshEvent>();

	public RefreshServer(T target) {
		this.target = target;
	}

	public void initialize() {
		Thread worker = new Thread(this, "RoboHelp refresh");
		// A daemon thread does not keep the JVM from exiting while it waits for events.
		worker.setDaemon(true);
		worker.start();
	}

	public void setRefresh(RefreshEvent event) {
		queue.add(event);
	}

	public void run() {
		while (true) {
			try {
				// take() blocks until an event is queued, so the loop idles without polling.
				target.refresh(queue.take());
			} catch (InterruptedException e) {
				// An interrupt is the only way this loop ends.
				return;
			} catch (Throwable t) {
				// A failing refresh is logged and the loop goes on with the next event.
				logger.error("Refresh failed.", t);
			}
		}
	}
}
