/*
 * Checks ScoreboardCalendar built from a start/end JSON object. A past season opens on its end day
 * and moves only between its two days, while a future season opens on its start day and returns
 * there on reset.
 */
package com.brivovex.mobile.android.gameday.gameday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scoreboard's day stays within the season that ranges.json gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreboardCalendarTest {

    /**
     * Builds the same JSON shape the app stores in ranges.json, with dates written as yyyyMMdd.
     */
    private static ScoreboardCalendar season(String start, String end) throws Exception {
        return new ScoreboardCalendar(new JSONObject("{\"start\":\"" + start + "\",\"end\":\"" + end + "\"}"));
    }

    @Test
    public void staysWithinTheSeason() throws Exception {
        ScoreboardCalendar past = season("20100404", "20100405");
        assertEquals(ScoreboardCalendar.convertToDate("20100405"), past.getTime());
        assertFalse(past.isToday());
        // Stepping past the end or before the start returns false and keeps the day; from 0405,
        // one step back reaches 0404, which is the first day.
        assertFalse(past.incrementDate());
        assertTrue(past.decrementDate());
        assertTrue(past.isFirstDay());
        assertFalse(past.decrementDate());
        assertEquals(ScoreboardCalendar.convertToDate("20100404"), past.getTime());
        assertTrue(past.incrementDate());
        assertTrue(past.isLastDay());

        ScoreboardCalendar coming = season("20990401", "20991101");
        assertEquals(ScoreboardCalendar.convertToDate("20990401"), coming.getTime());
        coming.incrementDate();
        coming.resetCalendar();
        assertEquals(ScoreboardCalendar.convertToDate("20990401"), coming.getTime());
    }
}
