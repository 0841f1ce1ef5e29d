package com.meltavex.nexdef.livestreamer.adaptive.timecode;

import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.util.TimeZone;

/**
 * This uses raw Comparable. Most implementations throw when compared with a different Timecode
 * class.
 */
public interface Timecode extends Comparable
{
	static final Log log = LogFactory.getLog(Timecode.class);

	/**
	 * Get the timecode as an absolute numeric timestamp, derived from java.util.Date.getTime 
	 * @return milliseconds since Unix epoch (00:00:00 on 1 January 1970 UTC)
	 */
	long getMillis();

	/**
	 * Get the number of milliseconds since the local start of the day 
	 * @return milliseconds since local start of the day 
	 */
	long getTimeOfDay();

	/**
	 * This zone is used for getTimeOfDay. It is GMT in every implementation except ISOTimecode,
	 * which keeps its own zone.
	 */
	TimeZone getTimeZone();

	@Override
	int compareTo(Object o);

	/**
	 * Get the relative path for the slice data beginning at this timecode 
	 * @return the relative slice path, or null if this timecode has none
	 */
	String toSliverPath();
}
