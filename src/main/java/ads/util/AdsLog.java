/*
 * Static logging helpers that write to android.util.Log under the tag "Ads", and each one first
 * checks isLoggable. Single-message calls longer than 4000 characters are cut into 4000-character
 * pieces. The first piece goes under "Ads" and the rest under "Ads-cont", so a 9000-character
 * message becomes pieces of 4000, 4000 and 1000. Overloads that take a Throwable send the message
 * in one call without splitting. warnWithCaller appends a caller line number and then delegates to
 * warn.
 */
package ads.util;

import android.util.Log;

import com.google.common.base.Splitter;

public abstract class AdsLog {
    /**
     * Cuts text into 4000-character pieces, the same limit the single-message methods test before
     * splitting; only the last piece can be shorter.
     */
    protected static final Splitter chunker = Splitter.fixedLength(4000);

    static String withCallerLine(String str) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        return stackTrace.length >= 4 ? str + " @" + stackTrace[3].getLineNumber() : str;
    }

    public static void debug(String str) {
        if (isLoggable(Log.DEBUG)) {
            // Null and messages of at most 4000 characters are logged in one call, so the splitter
            // never receives null.
            if (str == null || str.length() <= 4000) {
                Log.d("Ads", str);
                return;
            }
            boolean first = true;
            for (String next : chunker.split(str)) {
                if (first) {
                    Log.d("Ads", next);
                } else {
                    Log.d("Ads-cont", next);
                }
                // Cleared after the first piece, so every later piece is tagged "Ads-cont".
                first = false;
            }
        }
    }

    public static void debug(String str, Throwable throwable) {
        if (isLoggable(Log.DEBUG)) {
            Log.d("Ads", str, throwable);
        }
    }

    public static void error(String str) {
        if (isLoggable(Log.ERROR)) {
            if (str == null || str.length() <= 4000) {
                Log.e("Ads", str);
                return;
            }
            boolean first = true;
            for (String next : chunker.split(str)) {
                if (first) {
                    Log.e("Ads", next);
                } else {
                    Log.e("Ads-cont", next);
                }
                first = false;
            }
        }
    }

    public static void error(String str, Throwable throwable) {
        if (isLoggable(Log.ERROR)) {
            Log.e("Ads", str, throwable);
        }
    }

    public static void info(String str) {
        if (isLoggable(Log.INFO)) {
            if (str == null || str.length() <= 4000) {
                Log.i("Ads", str);
                return;
            }
            boolean first = true;
            for (String next : chunker.split(str)) {
                if (first) {
                    Log.i("Ads", next);
                } else {
                    Log.i("Ads-cont", next);
                }
                first = false;
            }
        }
    }

    public static void warn(String str) {
        if (isLoggable(Log.WARN)) {
            if (str == null || str.length() <= 4000) {
                Log.w("Ads", str);
                return;
            }
            boolean first = true;
            for (String next : chunker.split(str)) {
                if (first) {
                    Log.w("Ads", next);
                } else {
                    Log.w("Ads-cont", next);
                }
                first = false;
            }
        }
    }

    public static void warn(String str, Throwable throwable) {
        if (isLoggable(Log.WARN)) {
            Log.w("Ads", str, throwable);
        }
    }

    /**
     * Chooses the warn overload by whether a Throwable was given, so the caller line is added in
     * both cases.
     */
    public static void warnWithCaller(String str, Throwable throwable) {
        if (isLoggable(Log.WARN)) {
            if (throwable != null) {
                warn(withCallerLine(str), throwable);
            } else {
                warn(withCallerLine(str));
            }
        }
    }

    /**
     * Levels are android.util.Log's. Warn and error always pass. Debug and info pass only when the
     * "Ads" tag is enabled.
     */
    public static boolean isLoggable(int level) {
        return level >= Log.WARN || Log.isLoggable("Ads", level);
    }
}
