/*
 * Robolectric checks of AdsLog against the captured log: long messages are split into pieces,
 * debug and info follow the tag's loggable level, and warnWithCaller appends a caller suffix. The
 * helpers keep only Ads-prefixed entries and render each one as priority, tag and message length.
 */
package ads.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsLogTest {

    /**
     * The prefix match keeps both Ads and Ads-cont pieces and drops unrelated framework logs.
     */
    private static List<ShadowLog.LogItem> ads() {
        List<ShadowLog.LogItem> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("Ads")) out.add(item);
        }
        return out;
    }

    private static List<String> lines() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ads()) {
            // Priorities print as Log constants (3 debug, 4 info, 5 warn, 6 error). A null message
            // prints as null instead of a length.
            out.add(item.type + " " + item.tag + " " + (item.msg == null ? "null" : item.msg.length()));
        }
        return out;
    }

    @Test
    public void longMessagesGoOutInPiecesUnderAdsThenAdsCont() {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < 9000; i++) {
            // A repeating alphabet lets each piece's content be checked, not just its length.
            message.append((char) ('a' + i % 26));
        }
        AdsLog.warn(message.toString());
        AdsLog.error("short");
        // 9000 characters become pieces of 4000, 4000 and 1000. Only the first piece is tagged
        // Ads.
        assertEquals(List.of("5 Ads 4000", "5 Ads-cont 4000", "5 Ads-cont 1000", "6 Ads 5"), lines());
        assertEquals(message.substring(4000, 8000), ads().get(1).msg);
    }

    @Test
    public void debugAndInfoPassOnlyWhenTheTagIsLoggable() {
        ShadowLog.setLoggable("Ads", Log.WARN);
        AdsLog.debug("d");
        AdsLog.info("i");
        AdsLog.warn("w", new RuntimeException());
        AdsLog.error("e");
        // At level WARN, debug and info are dropped, and the warning with a throwable still comes
        // out as a single entry.
        assertEquals(List.of("5 Ads 1", "6 Ads 1"), lines());

        ShadowLog.clear();
        ShadowLog.setLoggable("Ads", Log.DEBUG);
        AdsLog.debug("d");
        AdsLog.info(null);
        assertEquals(List.of("3 Ads 1", "4 Ads null"), lines());
    }

    @Test
    public void warnWithCallerAddsTheLineAndSplitsOnlyWithoutThrowable() {
        AdsLog.warnWithCaller("x", null);
        // The caller suffix is a space, @ and digits, and no throwable is attached.
        assertEquals(true, ads().get(0).msg.matches("x @\\d+"));
        assertEquals(null, ads().get(0).throwable);

        ShadowLog.clear();
        String longText = "y".repeat(5000);
        AdsLog.warnWithCaller(longText, null);
        // With a throwable the 5000-character text stays one entry; without one it splits into Ads
        // and Ads-cont.
        AdsLog.warnWithCaller(longText, new RuntimeException());
        List<String> tags = new ArrayList<>();
        for (ShadowLog.LogItem item : ads()) tags.add(item.tag + (item.throwable == null ? "" : "+t"));
        assertEquals(List.of("Ads", "Ads-cont", "Ads+t"), tags);
    }
}
