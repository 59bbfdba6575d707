package nu.ixvolin.mylibrary.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin; while it is active the app cannot be uninstalled until it is removed.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
