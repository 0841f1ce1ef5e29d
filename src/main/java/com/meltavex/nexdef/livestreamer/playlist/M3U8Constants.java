/*
 * Names for the M3U8 playlist tags, attribute keys and attribute values, plus two package-private
 * helpers that pull values out of a single tag line: one splits everything after the colon, the
 * other reads one named attribute.
 */
package com.meltavex.nexdef.livestreamer.playlist;

public final class M3U8Constants {
    private M3U8Constants() {}

    public static final String ATTR_BANDWIDTH = "BANDWIDTH";

    public static final String ATTR_CODECS = "CODECS";

    public static final String ATTR_METHOD = "METHOD";

    public static final String ATTR_PROGRAM_ID = "PROGRAM-ID";

    public static final String ATTR_URI = "URI";

    public static final String TAG_EXTINF = "#EXTINF";

    public static final String TAG_EXTM3U = "#EXTM3U";

    public static final String TAG_EXT_X_ALLOW_CACHE = "#EXT-X-ALLOW-CACHE";

    public static final String TAG_EXT_X_DISCONTINUITY = "#EXT-X-DISCONTINUITY";

    public static final String TAG_EXT_X_ENDLIST = "#EXT-X-ENDLIST";

    public static final String TAG_EXT_X_KEY = "#EXT-X-KEY";

    public static final String TAG_EXT_X_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE";

    public static final String TAG_EXT_X_PROGRAM_DATE_TIME = "#EXT-X-PROGRAM-DATE-TIME";

    public static final String TAG_EXT_X_STREAM_INF = "#EXT-X-STREAM-INF";

    public static final String TAG_EXT_X_TARGETDURATION = "#EXT-X-TARGETDURATION";

    public static final String VALUE_AES_128 = "AES-128";

    public static final String VALUE_NO = "NO";

    public static final String VALUE_NONE = "NONE";

    public static final String VALUE_YES = "YES";

    static String[] extractValues(String line) {
        // With no colon, indexOf returns -1, so the start is 0 and the whole line is split; for
        // example, "#EXTINF:10,title" gives ["10", "title"].
        int startIndex = line.indexOf(':') + 1;
        // A colon as the last character leaves nothing to split, so an empty array is returned.
        if (startIndex >= line.length()) {
            return new String[0];
        }
        return line.substring(startIndex).split(",");
    }

    /**
     * Returns the text after the first "attribute=" up to the next comma outside a quoted value, or
     * the end of the line.
     * Returns null when the key is absent.
     */
    static String extractAttribute(String line, String attribute) {
        final String attributeKey = attribute + "=";
        final int attrIndex = line.indexOf(attributeKey);
        if (attrIndex == -1)
            return null;

        final int startPos = attrIndex + attributeKey.length();
        // For a quoted value, the comma search begins at the closing quote, so commas inside the
        // quotes stay in the value. The quotes are kept: CODECS="a,b",X yields "a,b" with its
        // quotes. If the closing quote is missing, the search starts right after the key.
        final int quoteEnd = line.startsWith("\"", startPos) ? line.indexOf('"', startPos + 1) : -1;
        final int endPos = line.indexOf(',', quoteEnd == -1 ? startPos : quoteEnd);
        if (endPos == -1)
            return line.substring(startPos);
        else
            return line.substring(startPos, endPos);
    }
}
