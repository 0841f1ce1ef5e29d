package com.meltavex.nexdef.livestreamer.adaptive.timecode;

import java.text.DecimalFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a simple timecode: {@code HH:MM:SS}, or a raw millisecond number
 */
public final class SimpleTimecode implements Timecode
{
	/**
	 * Fields take any number of digits and are not range-checked. For example, "1:90:00" gives
	 * 1000*60*(90+60) = 9000000 ms.
	 */
	private static final Pattern hhmmssPattern = Pattern.compile("(\\d+):(\\d+):(\\d+)");
	private static final Pattern msPattern = Pattern.compile("\\d+");
	private final long ms;
	
	/**
	 * Pads every field to at least two digits. Larger values print in full.
	 */
	protected static final DecimalFormat fmt = new DecimalFormat("00");

	public SimpleTimecode()
	{
		this.ms = Long.MIN_VALUE;
	}
	
	public SimpleTimecode(long ms)
	{
		this.ms = ms;
	}
		
	/**
	 * Tries to parse a timecode string - either as a raw millisecond number, or a simple timecode string
	 */
	public static SimpleTimecode parseTimecode(String timecodeString) {
		Matcher hhmmssMatcher = hhmmssPattern.matcher(timecodeString);
		SimpleTimecode timecode;
		if (hhmmssMatcher.matches())
		{
			if (hhmmssMatcher.groupCount() != 3)
				throw new NumberFormatException("Expected HH:MM:SS format for simple timecode '" + timecodeString + "'");
			// First group is outermost
			long secs = Long.parseLong(hhmmssMatcher.group(3));
			long mins = Long.parseLong(hhmmssMatcher.group(2));
			long hrs = Long.parseLong(hhmmssMatcher.group(1));
			// For example, "01:02:03" gives 1000*(3 + 60*(2 + 60*1)) = 3723000 ms.
			timecode = new SimpleTimecode(1000 * (secs + 60 * (mins + 60 * hrs)));
		}
		else
		{
			// Didn't parse a simple timecode, try if this is a raw ms
			Matcher msMatcher = msPattern.matcher(timecodeString);
			if (msMatcher.matches())
			{
				// The input has matched the ms string. Extract ms part - param 0
				String msString = msMatcher.group();
				timecode = new SimpleTimecode(Long.parseLong(msString));
			}
			else
				throw new NumberFormatException("Could not parse simple timecode '" + timecodeString + "'");
		}
		return timecode;
	}

	@Override
	public long getMillis()
	{
		return ms;
	}
		
	@Override
	public String toString()
	{
		// Milliseconds are truncated (1500 gives "00:00:01") and hours do not wrap, so 360000000
		// ms prints "100:00:00". A negative ms gives negative fields.
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		seconds -= hours * 3600;
		long minutes = seconds / 60;
		seconds -= minutes * 60;
		
		StringBuilder sb = new StringBuilder();
		sb.append(fmt.format(hours));			sb.append(':');
		sb.append(fmt.format(minutes));			sb.append(':');
		sb.append(fmt.format(seconds));
		return sb.toString();
	}
	
	@Override
	public long getTimeOfDay() {
		// Returns ms unchanged, with no wrap to one day.
		return ms;
	}

	@Override
	public TimeZone getTimeZone() {
		return TimeZone.getTimeZone("GMT");
	}

	/**
	 * Formats the timecode in the form {@code HH/MM/SS}
	 */
	@Override
	public String toSliverPath()
	{
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		seconds -= hours * 3600;
		long minutes = seconds / 60;
		seconds -= minutes * 60;
		
		StringBuilder sb = new StringBuilder();
		sb.append(fmt.format(hours));					sb.append('/');
		sb.append(fmt.format(minutes));					sb.append('/');
		sb.append(fmt.format(seconds));
		return sb.toString();
	}

	@Override
	public int compareTo(Object o)
	{
		// Only SimpleTimecode is comparable here, and any other type throws.
		if (!(o instanceof SimpleTimecode))
			throw new IllegalArgumentException(o + " is not a SimpleTimecode");
		SimpleTimecode oTc = (SimpleTimecode)o;
		return (ms > oTc.ms ? 1 : (ms < oTc.ms ? -1 : 0));
	}

}
