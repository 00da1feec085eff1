/*
 * Asks for fine location permission before the web view screen. On API 23 and above the grant
 * button requests it with request code 1; on older versions it navigates straight to the web view.
 * onRequestPermissionsResult then takes one of three paths: a snackbar through MainActivity when a
 * rationale should be shown, navigation to the web view when the permission is granted, or the
 * app's system settings page otherwise. The host captured in onAttach must be a MainActivity.
 */
package com.pridevan.delivery.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.pridevan.delivery.MainActivity;
import com.smartpay.delivery.R;

import kotlin.jvm.internal.Intrinsics;

public final class LocationPermissionFragment extends Fragment {
    public MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        if (context != null) {
            super.onAttach(context);
            // The cast fails with ClassCastException for any other host. The reference is kept for
            // the rationale check, the snackbar and the settings launch.
            this.mainActivity = (MainActivity)context;
        } else {
            Intrinsics.checkNotNullParameter(context, "context");
            throw null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater != null) {
            View view = inflater.inflate(R.layout.fragment_location_permission, container, false);
            MaterialButton grantButton = view.findViewById(R.id.btn_grant_location_permission);
            grantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // Before API 23 permissions are granted at install time, so no request is
                    // needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Fragment fragment = LocationPermissionFragment.this;
                        String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
                        // getActivity returns null once the fragment is detached, and the request
                        // needs a host, so the click then fails with IllegalStateException.
                        FragmentActivity host = fragment.getActivity();
                        if (host == null) {
                            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                        }

                        // Requests the permission through the hosting activity with request code 1;
                        // the answer comes back to this fragment's onRequestPermissionsResult.
                        fragment.requestPermissions(permissions, 1);
                    } else {
                        NavHostFragment.findNavController(LocationPermissionFragment.this)
                                .navigate(R.id.action_locationPermissionFragment_to_webViewFragment);
                    }
                }
            });
            return view;
        } else {
            Intrinsics.checkNotNullParameter(inflater, "inflater");
            throw null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions == null) {
            Intrinsics.checkNotNullParameter(permissions, "permissions");
            throw null;
        } else if (grantResults == null) {
            Intrinsics.checkNotNullParameter(grantResults, "grantResults");
            throw null;
        } else {
            // Results for any other request code are ignored.
            if (requestCode == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Activity activity = this.mainActivity;
                    if(activity != null) {
                        // The rationale check returns true after a plain denial without a
                        // never-ask-again choice. The snackbar then explains the need, and the
                        // user stays on this screen to press the button again.
                        if(permissions.length != 0 && activity.shouldShowRequestPermissionRationale(permissions[0])) {
                            MainActivity mainActivity = this.mainActivity;
                            if(mainActivity != null) {
                                String message = this.getResources().getString(R.string.please_grant_location_access_permission);
                                Intrinsics.checkNotNullExpressionValue(message, "resources.getString(R.st…cation_access_permission)");
                                mainActivity.showSnackbar(message);
                                return;
                            }

                            Intrinsics.throwUninitializedPropertyAccessException("mainActivity");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mainActivity");
                        throw null;
                    }
                }

                // An empty grantResults, as when the request is interrupted, falls through to
                // settings like a denial.
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        NavHostFragment.findNavController(this).navigate(R.id.action_locationPermissionFragment_to_webViewFragment);
                        return;
                    }
                }

                // Reached when the result is not a grant and no rationale applies; the user is
                // sent to this app's details page in system settings to grant access there.
                Uri packageUri = Uri.fromParts("package", this.mainActivity.getPackageName(), null);
                Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);
                // NEW_TASK starts the settings screen as a new task.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity host = this.mainActivity;
                if(host != null) {
                    host.startActivity(settingsIntent);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mainActivity");
                    throw null;
                }
            }

        }
    }
}
