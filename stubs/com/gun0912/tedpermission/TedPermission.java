// Stand-in for TedPermission 2.x (the library is not served). check() asks the system whether each
// permission is granted: all granted, the listener hears onPermissionGranted; else it hears
// onPermissionDenied with the denied ones, and the denied message is shown with a button that
// opens the app's page in the system settings.
package com.gun0912.tedpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private PermissionListener listener;
        private int deniedMessage;
        private int gotoSettingButtonText;
        private String[] permissions = new String[0];

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        // The system asks the user itself, so no rationale is shown before it.
        public Builder setRationaleMessage(int stringRes) {
            return this;
        }

        public Builder setDeniedMessage(int stringRes) {
            this.deniedMessage = stringRes;
            return this;
        }

        public Builder setGotoSettingButtonText(int stringRes) {
            this.gotoSettingButtonText = stringRes;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public void check() {
            ArrayList<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }

            if (denied.isEmpty()) {
                listener.onPermissionGranted();
                return;
            }

            listener.onPermissionDenied(denied);

            new AlertDialog.Builder(context)
                    .setMessage(deniedMessage)
                    .setPositiveButton(gotoSettingButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.getPackageName(), null));
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
