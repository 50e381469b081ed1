package cz.obdalia.porter.blegui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import cz.obdalia.porter.secamcctv.R;

/**
 * Static helpers for converting offsets, requesting permissions and checking device features.
 */
public final class DeviceUtils {

    /**
     * Subtracts the offset of 90 from a value.
     *
     * @param value Stored value.
     * @return Value shifted by -90.
     */
    public static int fromDeviceValue(int value) {
        // The inverse of toDeviceValue. For example, fromDeviceValue(30) is -60. Values within 90
        // of Integer.MIN_VALUE wrap around.
        return value - 90;
    }

    /**
     * Adds the offset of 90 to a value.
     *
     * @param value Value to be stored.
     * @return Value shifted by 90.
     */
    public static int toDeviceValue(int value) {
        // For example, toDeviceValue(-60) is 30, and fromDeviceValue brings it back to -60.
        return value + 90;
    }

    /**
     * Request permission, showing an explanation first if the system asks for it.
     *
     * @param activity     Activity instance.
     * @param permission   One of {@link android.Manifest}.permission fields to request.
     * @param messageResId Resource id of string to display to user
     *                     as explanation of permission request.
     * @param requestId    Request id to identify request in {@link Activity#onRequestPermissionsResult(int, String[], int[])}.
     * @return {@code true} if an explanation dialog was shown, otherwise {@code false}.
     */
    public static boolean requestPermission(final Activity activity,
                                            final String permission,
                                            int messageResId,
                                            final int requestId) {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The request is sent only from OK. The dialog has no other button, so dismissing it
            // sends no request and the caller gets no permission result.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setTitle(R.string.permissionRequestExplanationTitle);
            alertBuilder.setMessage(messageResId);
            alertBuilder.setPositiveButton(R.string.ok_button_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permission},
                            requestId);
                }
            });
            alertBuilder.show();
            return true;
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    requestId);
        }

        return false;
    }

    /**
     * Checks, whether NFC HCE is supported by device. Note: Requires Android version >= 4.4 (KitKat).
     * @param ctx Application context.
     * @return {@code true} if the device supports NFC HCE, otherwise {@code false}.
     */
    public static boolean isNfcHceSupported(Context ctx) {
        boolean supported = false;
        // Below API 19 this returns false without asking the package manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            supported = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        }
        return supported;
    }
}
