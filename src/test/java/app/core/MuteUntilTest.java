/*
 * Checks AccountManager.computeMuteUntil for two mute durations in the Berlin zone: until-tomorrow
 * lands on the next 8:00 local time, and forever lands more than ten years after now.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

/** The mute durations the conversation menu offers (job 12): until when each one mutes. */
public class MuteUntilTest {

    /**
     * Times are built in this zone so the expected 8:00 is local wall-clock time, not UTC.
     */
    private static final DateTimeZone BERLIN = DateTimeZone.forID("Europe/Berlin");

    @Test
    public void untilTomorrowIsTheNextEightOClockInTheUsersZone() {
        DateTime evening = new DateTime(2026, 12, 16, 21, 30, BERLIN);
        // From 21:30 the next 8:00 is on the following day; millis are compared because Joda's
        // DateTime equality also checks the chronology, zone included.
        assertEquals(new DateTime(2026, 12, 17, 8, 0, BERLIN).getMillis(),
                AccountManager.computeMuteUntil(evening, AccountManager.MuteDuration.UNTIL_TOMORROW).getMillis());
        DateTime early = new DateTime(2026, 12, 16, 6, 0, BERLIN);
        // From 06:00, before eight, the result is 8:00 the same day, so until-tomorrow means the
        // next eight o'clock, not the next day.
        assertEquals(new DateTime(2026, 12, 16, 8, 0, BERLIN).getMillis(),
                AccountManager.computeMuteUntil(early, AccountManager.MuteDuration.UNTIL_TOMORROW).getMillis());
    }

    @Test
    public void foreverMutesFarBeyondAYear() {
        DateTime now = new DateTime(2026, 12, 16, 12, 0, BERLIN);
        assertTrue(AccountManager.computeMuteUntil(now, AccountManager.MuteDuration.FOREVER).isAfter(now.plusYears(10)));
    }
}
