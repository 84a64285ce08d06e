/*
 * Starts a daemon timer that calls the area manager's reIndexProjects at a fixed rate. init reads
 * the schedule settings to find the period and the first run time, then moves that time forward
 * until it lies in the future. terminate cancels the timer.
 */
package adobe.robohelp.server;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Re-indexes the areas' projects for search on the schedule of the settings: IndexingSchedule 0 every IndexingHourlyHr
 * hours, 1 every day at IndexingDailyHr:IndexingDailyMin, 2 every week on IndexingWeeklyDay (0 = Sunday) at
 * IndexingWeeklyHr:IndexingWeeklyMin.
 */
public class Indexer {
	private static final Logger logger = Logger.getLogger(Indexer.class.getName());
	private static final long nHourMillis = 60L * 60 * 1000;
	private AreaManager m_areaMgr;
	private ServerData m_svrData;
	private Timer timer;

	public Indexer(AreaManager areaMgr, ServerData svrData) {
		m_areaMgr = areaMgr;
		m_svrData = svrData;
	}

	private int setting(String strName) {
		// Non-numeric text throws NumberFormatException, which init catches.
		return Integer.parseInt(m_svrData.getProperty(strName).trim());
	}

	public void init() {
		try {
			Calendar first = Calendar.getInstance();
			long nPeriod;
			switch (setting("IndexingSchedule")) {
			case 1:
				nPeriod = 24 * nHourMillis;
				first.set(Calendar.HOUR_OF_DAY, setting("IndexingDailyHr"));
				first.set(Calendar.MINUTE, setting("IndexingDailyMin"));
				break;
			case 2:
				nPeriod = 7 * 24 * nHourMillis;
				// Calendar.SUNDAY is 1, so setting 0 gives Sunday and 3 gives Wednesday.
				first.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY + setting("IndexingWeeklyDay"));
				first.set(Calendar.HOUR_OF_DAY, setting("IndexingWeeklyHr"));
				first.set(Calendar.MINUTE, setting("IndexingWeeklyMin"));
				break;
			default:
				// The period is at least one hour, and the first run is one period from now: a
				// setting of 0 runs hourly.
				nPeriod = Math.max(1, setting("IndexingHourlyHr")) * nHourMillis;
				first.add(Calendar.MILLISECOND, (int) nPeriod);
			}
			first.set(Calendar.SECOND, 0);
			first.set(Calendar.MILLISECOND, 0);
			// Rolls past times forward by whole periods: a daily 02:30 set at 14:00 first runs
			// tomorrow at 02:30.
			while (first.getTimeInMillis() <= System.currentTimeMillis())
				first.setTimeInMillis(first.getTimeInMillis() + nPeriod);
			timer = new Timer("RoboHelp search indexing", true);
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					m_areaMgr.reIndexProjects();
				}
			}, first.getTime(), nPeriod);
		} catch (NumberFormatException ex) {
			// With a bad setting, no timer is made and no indexing is scheduled.
			logger.error("The indexing schedule settings are not numbers.", ex);
		}
	}

	public void terminate() {
		if (timer != null)
			timer.cancel();
	}
}
