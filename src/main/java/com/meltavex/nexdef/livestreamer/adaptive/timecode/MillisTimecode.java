package com.meltavex.nexdef.livestreamer.adaptive.timecode;

import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a timecode given as a raw millisecond number
 */
public class MillisTimecode implements Timecode
{
	private static final Pattern msPattern = Pattern.compile("\\d+");
	final long ms;

	public MillisTimecode(long ms)
	{
		this.ms = ms;
	}
		
	@Override
	public int compareTo(Object o)
	{
		// Compares against any Timecode by getMillis. A non-Timecode argument throws
		// ClassCastException.
		final Timecode oTc = (Timecode)o;
		return (ms > oTc.getMillis() ? 1 : (ms < oTc.getMillis() ? -1 : 0));
	}

	@Override
	public long getMillis()
	{
		return ms;
	}

	@Override
	public long getTimeOfDay()
	{
		// Returns the raw value with no wrap to a single day.
		return ms;
	}

	@Override
	public TimeZone getTimeZone()
	{
		return TimeZone.getTimeZone("GMT");
	}
	
	@Override
	public String toSliverPath()
	{
		// This type has no slice path, so callers get null.
		return null;
	}

	@Override
	public String toString()
	{
		return Long.toString(ms);
	}

	/**
	 * Tries to parse a timecode string as a raw millisecond number
	 */
	public static Timecode parseTimecode(String timecodeString) {
		// Only a string made entirely of digits is accepted, so signs and whitespace throw.
		Matcher msMatcher = msPattern.matcher(timecodeString);
		if (msMatcher.matches())
		{
			// The input has matched the ms string. Extract ms part - param 0
			String msString = msMatcher.group();
			return new MillisTimecode(Long.parseLong(msString));
		}
		else
			throw new NumberFormatException("Could not parse extended timecode '" + timecodeString + "'");
	}

}
