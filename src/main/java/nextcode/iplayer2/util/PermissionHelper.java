/*
 * Checks and requests single runtime permissions for storage, camera and phone state, and builds
 * an intent that opens this app's details page in system settings. Each request passes its own
 * request code (1000 storage, 1001 camera, 1002 phone state), which the activity's
 * permission-result callback receives to tell the answers apart.
 */
package nextcode.iplayer2.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Helper class for dealing with permissions
 */
public class PermissionHelper {

    /**
     * The data is the package URI from AppLinks, which picks the app whose details screen is
     * shown.
     */
    public static Intent createAppSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(AppLinks.packageUri);
        return intent;
    }

    public static void requestStoragePermission(Activity activity) {
        requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 1000);
    }

    private static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * True only for PERMISSION_GRANTED; any other result, such as denied, gives false.
     */
    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        requestPermission(activity, Manifest.permission.CAMERA, 1001);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    public static void requestPhoneStatePermission(Activity context) {
        requestPermission(context, Manifest.permission.READ_PHONE_STATE, 1002);
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }
}
