package util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Runs an action once the given permissions are granted, asking for them first when needed.
 */
public class PermissionHelper {
    private final String[] permissions;
    private final Runnable onGranted;
    private final int requestCode;

    public PermissionHelper(String[] permissions, Runnable onGranted, int requestCode) {
        this.permissions = permissions;
        this.onGranted = onGranted;
        this.requestCode = requestCode;
    }

    /**
     * Runs the action at once when every permission is held. Otherwise asks for them; the answer
     * arrives in onRequestPermissionsResult with requestCode.
     */
    public void check(Activity activity) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        onGranted.run();
    }

    public void onGranted(Activity activity) {
        onGranted.run();
    }

    public void onDenied(Activity activity) {
        if (activity != null) {
            Toast.makeText(activity, "Permission denied. Storage access is needed to download.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
