/*
 * Shows a dialog with a message and a button that opens a system settings screen chosen by intent
 * action, optionally pointed at this app. Cancel only closes the dialog; nothing is recorded about
 * the user's choice.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Explains why a permission is needed; its button opens the settings screen of settingsAction,
 * for this package when forThisPackage is set.
 */
public class OverlayPermissionPrompt {
    private final Context context;
    private final String message;
    private final String settingsAction;
    private final boolean forThisPackage;

    public OverlayPermissionPrompt(Context context, String message, String settingsAction, boolean forThisPackage) {
        this.context = context;
        this.message = message;
        this.settingsAction = settingsAction;
        this.forThisPackage = forThisPackage;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("Open settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The screen is chosen by the action alone unless the package data below
                        // is added.
                        Intent intent = new Intent(settingsAction);
                        if (forThisPackage) {
                            // The data names this app's package in the package: URI form that
                            // per-app settings screens read.
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                        }
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, "Can't open settings. Please set permission manually.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
