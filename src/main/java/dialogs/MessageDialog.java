/*
 * Shows a one-button message and records in the "app" preferences file that the user pressed OK.
 * The static check reads that flag, so callers decide whether to show the message again.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message that the user acknowledges once; after that isAcknowledged is true.
 */
public class MessageDialog {
    /**
     * One key serves every message, so acknowledging any instance counts for all of them.
     */
    private static final String KEY = "isMessageAcknowledged";

    private final Context context;
    private final int messageId;

    public MessageDialog(Context context, int messageId) {
        this.context = context;
        this.messageId = messageId;
    }

    public static boolean isAcknowledged(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public void show() {
        // The dialog cannot be cancelled, so OK is the only way to close it and always sets the
        // flag.
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply writes to disk in the background but updates memory now, so
                        // isAcknowledged is true immediately.
                        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply();
                    }
                })
                .show();
    }
}
