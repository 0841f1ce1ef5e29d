package com.meltavex.nexdef.livestreamer.adaptive.timecode;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an ISO timecode: {@code yyyy-MM-dd'T'HH:mm:ssz [ms]}, or a raw millisecond number
 */
public class ISOTimecode implements Timecode
{
	private final static Pattern msPattern = Pattern.compile("\\d+");
	private final long ms;
	private final TimeZone zone;

	public static final String TIMECODE_MINIMUM = "1970-01-01T00:00:00GMT";

	/* Format used both to output and to parse ISO timecode strings */
	private final static SimpleDateFormat DATE_EXTENDED_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
	private final static DateFormat DATE_PATH_FORMAT = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
	final static SimpleDateFormat MS_DATE_FORMAT = new SimpleDateFormat("");

	public static final int MILLISECONDS_IN_A_DAY = (1000 * 60 * 60 * 24);

	static {
		DATE_EXTENDED_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		DATE_EXTENDED_FORMAT.setLenient(false);
		MS_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		MS_DATE_FORMAT.setLenient(false);
		DATE_PATH_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public ISOTimecode()
	{
		this.ms = Long.MIN_VALUE;
		this.zone = TimeZone.getTimeZone("GMT");
	}
	
	public ISOTimecode(long ms)
	{
		this.ms = ms;
		this.zone = TimeZone.getTimeZone("GMT");
	}

	public ISOTimecode(long ms, TimeZone zone)
	{
		this.zone = zone;
		this.ms = ms;
	}
	
	@Override
	public TimeZone getTimeZone()
	{
		return zone;
	}
	
	@Override
	public String toString()
	{
		Date date = new Date(ms);
		// Formats in this instance's zone, set on the shared format.
		String sliceExtendedString;
		// yyyy-MM-dd'T'HH:mm:ssz
		// [#ms]
		synchronized (DATE_EXTENDED_FORMAT) {
			DATE_EXTENDED_FORMAT.setTimeZone(zone);
			sliceExtendedString = DATE_EXTENDED_FORMAT.format(date);
		}
		return sliceExtendedString + " [" + Long.toString(ms) + " ms]";
	}

	@Override
	public long getMillis()
	{
		return ms;
	}

	@Override
	public long getTimeOfDay()
	{
		// Adds this zone's offset at that instant, including daylight saving, before wrapping to
		// one day. For example, ms 0 in a +01:00 zone gives 3600000.
		return (ms + zone.getOffset(ms)) % MILLISECONDS_IN_A_DAY;
	}
	
	/**
	 * Tries to parse a timecode string - either an ISO timecode, or a raw millisecond number
	 */
	public static Timecode parseTimecode(String timecodeString) {
		ParsePosition pos = new ParsePosition(0);
		synchronized (DATE_EXTENDED_FORMAT)
		{
			DATE_EXTENDED_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = DATE_EXTENDED_FORMAT.parse(timecodeString, pos);
			// There is no end-position check here, so text after the zone is ignored.
			if ((date == null) || (pos.getErrorIndex() != -1))
			{
				// Didn't parse an ISO timecode, try if this is a raw ms
				Matcher msMatcher = msPattern.matcher(timecodeString);
				if (msMatcher.matches())
				{
					// The input has matched the ms string. Extract ms part - param 0
					String msString = msMatcher.group();
					return new ISOTimecode(Long.parseLong(msString));
				}
				else
					throw new NumberFormatException("Could not parse extended timecode '" + timecodeString + "'");
			}
			// The parsed timecode takes the zone written in the text.
			return new ISOTimecode(date.getTime(), parsedZone(timecodeString, date));
		}
	}

	private static TimeZone parsedZone(String timecodeString, Date date)
	{
		SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		localFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		int offset = (int) (localFormat.parse(timecodeString, new ParsePosition(0)).getTime() - date.getTime());
		TimeZone formatZone = DATE_EXTENDED_FORMAT.getTimeZone();
		if (formatZone.getOffset(date.getTime()) == offset)
			return formatZone;
		int minutes = Math.abs(offset) / 60000;
		return TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%c%02d:%02d", offset < 0 ? '-' : '+', minutes / 60, minutes % 60));
	}

	@Override
	public String toSliverPath()
	{
		Date date = new Date(ms);
		String sliceFileName;
		// yyyy/MM/dd/HH/mm/ss
		synchronized (DATE_PATH_FORMAT)
		{
			// The path uses the zone fixed at class load (GMT), not this instance's zone.
			sliceFileName = DATE_PATH_FORMAT.format(date);
		}
		return sliceFileName;
	}

	@Override
	public int compareTo(Object o)
	{
		// Only ISOTimecode is comparable here, and any other type throws.
		if (!(o instanceof ISOTimecode))
			throw new IllegalArgumentException(o + " is not an ExtendedTimecode");
		ISOTimecode oTc = (ISOTimecode)o;
		return (ms > oTc.ms ? 1 : (ms < oTc.ms ? -1 : 0));
	}

}
