package com.meltavex.nexdef.livestreamer.adaptive.timecode;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an extended timecode: {@code yyyy/MM/dd HH:mm:ss [ms]}, or a raw millisecond number
 */
public class ExtendedTimecode implements Timecode
{
	private static final Pattern msPattern = Pattern.compile("\\d+");
	private final long ms;
	private final boolean fromExtendedFormat;

	public static final String TIMECODE_MINIMUM = "1970/01/01 00:00:00";

	/* Format used both to output and to parse extended timecode strings */
	private static final SimpleDateFormat DATE_EXTENDED_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private static final DateFormat DATE_PATH_FORMAT = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
	static final SimpleDateFormat MS_DATE_FORMAT = new SimpleDateFormat("");

	private static final int MILLISECONDS_IN_A_DAY = (1000 * 60 * 60 * 24);

	static {
		// Sets the JVM-wide default zone to GMT for the whole process, and the formats below copy
		// that zone.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		DATE_EXTENDED_FORMAT.setTimeZone(TimeZone.getDefault());
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// into the next year.
		DATE_EXTENDED_FORMAT.setLenient(false);
		MS_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
		MS_DATE_FORMAT.setLenient(false);
		DATE_PATH_FORMAT.setTimeZone(TimeZone.getDefault());
	}

	public ExtendedTimecode()
	{
		// Long.MIN_VALUE marks an unset timecode, and compareTo sorts it before every other value.
		ms = Long.MIN_VALUE;
		this.fromExtendedFormat = false;
	}
	
	public ExtendedTimecode(long ms)
	{
		this.ms = ms;
		this.fromExtendedFormat = false;
	}
	
	private ExtendedTimecode(long ms, boolean fromExtendedFormat)
	{
		this.ms = ms;
		this.fromExtendedFormat = fromExtendedFormat;
	}
		
	@Override
	public String toString()
	{
		Date date = new Date(ms);
		// Sets GMT as the default again because ISOTimecode can change the default zone at any
		// time.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		String sliceExtendedString;
		// yyyy/MM/dd
		// HH:mm:ss
		// [#ms]
		synchronized (DATE_EXTENDED_FORMAT) {
			DATE_EXTENDED_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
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
		// The remainder keeps the sign of ms. For example, 90000000 gives 3600000 (01:00 GMT), but
		// -1 gives -1.
		return ms % MILLISECONDS_IN_A_DAY;
	}

	@Override
	public TimeZone getTimeZone() {
		return TimeZone.getTimeZone("GMT");
	}

	/**
	 * Tries to parse a timecode string - either as a raw millisecond number, or an extended timecode string
	 */
	public static Timecode parseTimecode(String timecodeString) {
		ParsePosition pos = new ParsePosition(0);
		// yyyy/MM/dd
		// HH:mm:ss
		synchronized (DATE_EXTENDED_FORMAT)
		{
			Date date = DATE_EXTENDED_FORMAT.parse(timecodeString, pos);
			// The parse must stop after exactly 19 characters, the length of the pattern text.
			// Anything after that, such as the " [n ms]" suffix from toString, is ignored.
			if ((date == null) || (pos.getErrorIndex() != -1) || (pos.getIndex() != DATE_EXTENDED_FORMAT.toPattern().length()))
			{
				// Didn't parse an extended timecode, try if this is a raw ms
				Matcher msMatcher = msPattern.matcher(timecodeString);
				// The input must be all digits, so a sign or spaces fall through to the exception.
				// More than 19 digits overflows, and Long.parseLong throws.
				if (msMatcher.matches())
				{
					// The input has matched the ms string. Extract ms part - param 0
					String msString = msMatcher.group();
					return new ExtendedTimecode(Long.parseLong(msString));
				}
				else
					throw new NumberFormatException("Could not parse extended timecode '" + timecodeString + "'");
			}
			// fromExtendedFormat is true only for timecodes parsed from the date form.
			return new ExtendedTimecode(date.getTime(), true);
		}
	}

	@Override
	public String toSliverPath()
	{
		Date date = new Date(ms);
		String sliceFileName;
		// yyyy/MM/dd/HH/mm/ss
		synchronized (DATE_PATH_FORMAT)
		{
			sliceFileName = DATE_PATH_FORMAT.format(date);
		}
		return sliceFileName;
	}

	@Override
	public int compareTo(Object o)
	{
		// Any other Timecode type, MillisTimecode included, throws here.
		if (!(o instanceof ExtendedTimecode))
			throw new IllegalArgumentException(o + " is not an ExtendedTimecode");
		ExtendedTimecode oTc = (ExtendedTimecode)o;
		return (ms > oTc.ms ? 1 : (ms < oTc.ms ? -1 : 0));
	}

}
