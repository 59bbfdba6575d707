/*
 * Logs an exception at error level together with its stack trace.
 */
package logging;

import android.util.Log;

public abstract class ErrorLogger {
    public static void log(Exception e) {
        // String.valueOf turns a null message into the text "null".
        Log.e("ErrorLogger", String.valueOf(e.getMessage()), e);
    }
}
