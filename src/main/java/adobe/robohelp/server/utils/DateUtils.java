package adobe.robohelp.server.utils;

import adobe.robohelp.server.db.DatabaseManager;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DateUtils {

	private static final Logger logger = Logger.getLogger(DateUtils.class.getName());

	/**
	 * It converts the passed date to local time zone, if the passed date is a
	 * timestamp instance
	 *
	 * @param d
	 *            - date to be converted to default time zone date.
	 *
	 * @return converted date
	 */
	private static Date convertToLocalTimeZone(Date d) {
		// The shift applies only when isTimeZoneProvidedForDB is set. It adds the default zone's
		// offset at that instant, for example 7,200,000 ms for UTC+2.
		if (d instanceof Timestamp && DatabaseManager.isTimeZoneProvidedForDB) {
			TimeZone local_timezone = TimeZone.getDefault();
			int local_offset = local_timezone.getOffset(d.getTime());
			return new Timestamp((d.getTime() + local_offset));
		}

		return d;
	}

	/**
	 * If getTimestamp throws, getDate is tried instead. If both throw, the failure is logged and
	 * null is returned. A SQL NULL gives null, which passes through the conversion unchanged.
	 */
	public static Date getDate(ResultSet rs, String columnLabel) {
		Date d = null;
		try {
			d = rs.getTimestamp(columnLabel);
			d=convertToLocalTimeZone(d);
		} catch (Exception ex) {
			try {
				d = rs.getDate(columnLabel);
			} catch (Exception ex1) {
				LogInCatalina(ex1);
			}
		}
		return d;
	}

	public static Date getDate(ResultSet rs, int columnIndex) {
		Date d = null;
		try {
			d = rs.getTimestamp(columnIndex);
			d=convertToLocalTimeZone(d);
		} catch (Exception ex) {
			try {
				d = rs.getDate(columnIndex);
			} catch (Exception ex1) {
				LogInCatalina(ex1);
			}
		}
		return d;
	}

	protected static void LogInCatalina(Exception ex) {
		logger.warn("", ex);
	}
}
