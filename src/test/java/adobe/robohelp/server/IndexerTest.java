/*
 * Checks that a daily indexing schedule given in the settings fires. An appender on the
 * AreaManager logger releases a latch once the completion message is logged, and the test waits up
 * to three minutes for it.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/** The search re-index on the schedule of the settings. */
class IndexerTest {
	@Test
	void dailyScheduleReindexesTheAreas() throws Exception {
		CountDownLatch reindexed = new CountDownLatch(1);
		// Matches on the message text only, so it needs no layout and has nothing to release on
		// close.
		AppenderSkeleton watch = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (String.valueOf(event.getMessage()).contains("Scheduled indexing for search completed"))
					reindexed.countDown();
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger log = Logger.getLogger(AreaManager.class.getName());
		log.setLevel(Level.INFO);
		log.addAppender(watch);
		Calendar next = Calendar.getInstance();
		// The schedule is the next minute, or the one after when 20 seconds or fewer remain. For
		// example, a start at 10:15:45 schedules 10:17, and one at 10:15:10 schedules 10:16.
		next.add(Calendar.MINUTE, next.get(Calendar.SECOND) < 40 ? 1 : 2); // the start must end before that minute
		TestServer.start("indexer", Map.of("reindex", "true", "IndexRescan", "1", "IndexingSchedule", "1",
				"IndexingDailyHr", String.valueOf(next.get(Calendar.HOUR_OF_DAY)),
				"IndexingDailyMin", String.valueOf(next.get(Calendar.MINUTE))));
		assertTrue(reindexed.await(180, TimeUnit.SECONDS));
		log.removeAppender(watch);
	}
}
