/*
 * Static helpers that show short toasts, check whether the GPS provider is on and open the
 * Bluetooth and location warning dialogs. They hold no state, so any screen can call them with its
 * own Context or Activity.
 */
package com.st.bluetooth.Constant.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Toasts and the warnings both screens show.
 */
public class SharedFunctions {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the GPS location provider is on; scanning for BLE boards needs location.
     */
    public static boolean checkGpsStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location alone still gives false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Says that location is off and offers the location settings.
     */
    public static void alertGps(final Activity activity) {
        // The dialog needs an Activity because it is shown in that activity's window, and the
        // Settings button starts an activity from it.
        new AlertDialog.Builder(activity)
                .setTitle("Location is off")
                .setMessage("Turn on location to scan for Bluetooth LE devices.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings; the app is not told when the user
                        // comes back, so the caller must check again.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Says that Bluetooth is off.
     */
    public static void warningBT(Activity activity) {
        // Only informs the user; it offers no way to turn Bluetooth on, and OK just dismisses it.
        new AlertDialog.Builder(activity)
                .setTitle("Bluetooth is off")
                .setMessage("Turn on Bluetooth to find and control the smart plug.")
                .setPositiveButton("OK", null)
                .show();
    }
}
