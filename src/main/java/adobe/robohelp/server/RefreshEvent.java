package adobe.robohelp.server;

import java.util.HashMap;

/**
 * A refresh request: for each area name, the OR of the reasons (nRefId bits) it must be refreshed for.
 */
public class RefreshEvent {
	public static final int nRefIdSvrStart = 0x1;
	public static final int nRefIdPublishProj = 0x2;
	public static final int nRefIdDeleteProj = 0x4;
	public static final int nRefIdChangeProjOrder = 0x8;
	public static final int nRefIdToggleMergeProp = 0x10;
	public static final int nRefIdToggleAccess = 0x20;
	public static final int nRefIdAddArea = 0x40;
	public static final int nRefIdDeleteArea = 0x80;
	public static final int nRefIdIndexSchedule = 0x100;

	private HashMap<String, Integer> mapEvents = new HashMap<String, Integer>();
	private int nRefId = 0;

	public void addEvent(int nRefId, String strAreaName) {
		Integer nOld = mapEvents.get(strAreaName);
		// A second event for the same area ORs in its reasons: 0x2 then 0x40 leaves 0x42.
		mapEvents.put(strAreaName, (nOld == null) ? nRefId : (nOld | nRefId));
		// The event-wide id collects every reason of every area, so one test answers whether any
		// area needs it.
		this.nRefId |= nRefId;
	}

	/** The refresh ids of the area, or null when the event does not name it. */
	public Integer getEvent(String strAreaName) {
		return mapEvents.get(strAreaName);
	}

	/** The OR of all refresh ids of this event. */
	public int getRefId() {
		return nRefId;
	}
}
