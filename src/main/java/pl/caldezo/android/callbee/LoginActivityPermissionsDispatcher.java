/*
 * Runs LoginActivity.systemAlertWindow() only once the app may draw overlays. If the permission is
 * missing, it either opens the system overlay-settings page for this package or hands the activity
 * a request object for a rationale. That object's proceed opens the same page and its cancel
 * reports a denial. LoginActivity must pass its activity results to onActivityResult here, which
 * re-checks and calls the granted, never-ask-again or denied callback. The class is final with a
 * private constructor, so it offers only static methods.
 */
package pl.caldezo.android.callbee;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoginActivityPermissionsDispatcher {
    /**
     * This code links the settings launch to its result. onActivityResult acts only on code 0.
     */
    private static final int REQUEST_SYSTEMALERTWINDOW = 0;

    private static final String[] PERMISSION_SYSTEMALERTWINDOW = new String[]{"android.permission.SYSTEM_ALERT_WINDOW"};

    private LoginActivityPermissionsDispatcher() {
    }

    static void systemAlertWindowWithPermissionCheck(LoginActivity target) {
        // Either the overlay setting or a held permission counts as granted.
        if ((Settings.canDrawOverlays(target)) ||
                (PermissionUtils.hasSelfPermissions(target, PERMISSION_SYSTEMALERTWINDOW))) {
            target.systemAlertWindow();
        } else {
            if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SYSTEMALERTWINDOW)) {
                // With no rationale to show, the user goes straight to the settings page. The
                // "package:" URI opens the entry for this app.
                target.startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + target.getPackageName())), REQUEST_SYSTEMALERTWINDOW);
            } else {
                target.systemAlertWindowOnShowRationale(new LoginActivitySystemAlertWindowPermissionRequest(target));
            }
        }
    }

    static void onActivityResult(LoginActivity target, int requestCode) {
        switch (requestCode) {
            case REQUEST_SYSTEMALERTWINDOW:
                if ((Settings.canDrawOverlays(target)) ||
                        (PermissionUtils.hasSelfPermissions(target, PERMISSION_SYSTEMALERTWINDOW))) {
                    target.systemAlertWindow();
                } else {
                    // After returning from settings without the grant: no rationale means
                    // never-ask-again, otherwise a plain denial.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SYSTEMALERTWINDOW)) {
                        target.systemAlertWindowOnNeverAskAgain();
                    } else {
                        target.systemAlertWindowOnPermissionDenied();
                    }
                }
        }
    }

    private static final class LoginActivitySystemAlertWindowPermissionRequest implements PermissionRequest {
        /**
         * The weak reference stops a pending request from keeping the activity alive. Once the
         * activity is collected, proceed and cancel do nothing.
         */
        private final WeakReference<LoginActivity> weakTarget;

        private LoginActivitySystemAlertWindowPermissionRequest(LoginActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            LoginActivity target = weakTarget.get();
            if (target == null) return;
            target.startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + target.getPackageName())), REQUEST_SYSTEMALERTWINDOW);
        }

        @Override
        public void cancel() {
            LoginActivity target = weakTarget.get();
            if (target == null) return;
            target.systemAlertWindowOnPermissionDenied();
        }
    }
}
