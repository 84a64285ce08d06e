/*
 * Runs DatabaseManager.DeleteOldInterval once a day on a daemon timer. ResetSchedule only stores
 * the days to keep and the hour and minute. start must follow it for them to take effect, because
 * start replaces any running timer with one built from the current values.
 */
package adobe.robohelp.server.db;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import adobe.robohelp.server.ServerData;

/** Deletes the usage data older than the set number of days, every day at the set time. */
public class Scheduler {
	private static final long nDayMillis = 24L * 60 * 60 * 1000;
	private DatabaseManager dbMgr;
	private Timer timer;
	private int nDays;
	private int nHour;
	private int nMin;

	public Scheduler(DatabaseManager dbMgr, ServerData svrData) {
		this.dbMgr = dbMgr;
	}

	public synchronized void ResetSchedule(int numOfDays, int hour, int min) {
		nDays = numOfDays;
		nHour = hour;
		nMin = min;
	}

	public synchronized void start() {
		cancel();
		Calendar first = Calendar.getInstance();
		first.set(Calendar.HOUR_OF_DAY, nHour);
		first.set(Calendar.MINUTE, nMin);
		first.set(Calendar.SECOND, 0);
		first.set(Calendar.MILLISECOND, 0);
		// If today's time has already passed, the first run moves to tomorrow; for example, at
		// 14:30 with 02:00 set, the first run is 02:00 the next day.
		if (first.getTimeInMillis() <= System.currentTimeMillis())
			first.add(Calendar.DAY_OF_MONTH, 1);
		// The day count is copied here, so a later ResetSchedule without start leaves the running
		// task unchanged.
		final int nKeepDays = nDays;
		// A daemon thread, so the timer does not keep the JVM running.
		timer = new Timer("RoboHelp database purge", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				dbMgr.DeleteOldInterval(nKeepDays);
			}
		}, first.getTime(), nDayMillis);
	}

	public synchronized void cancel() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
