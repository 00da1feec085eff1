/*
 * Shows a splash view with a version line, then after 3000 ms navigates to the web view, or first
 * to the location permission screen when fine location is not granted on API 23 and above.
 * onCreateView builds the Handler and the navigation Runnable, onResume posts the Runnable, and
 * onPause removes it. This relies on onCreateView running before onResume, which the fragment
 * lifecycle provides. appContext, set in onAttach, is used only for the permission check.
 */
package com.pridevan.delivery.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.NavController;

import com.smartpay.delivery.R;

import kotlin.jvm.internal.Intrinsics;

public final class SplashScreenFragment extends Fragment {
    /**
     * Set in onAttach and read only by the navigation Runnable for the permission check.
     */
    public Context appContext;
    public Handler handler;
    /**
     * Built once per view in onCreateView; onResume reposts this same instance so removeCallbacks
     * can find it.
     */
    public Runnable navigation;

    @Override
    public void onAttach(Context context) {
        if (context != null) {
            super.onAttach(context);
            this.appContext = context;
        } else {
            Intrinsics.checkNotNullParameter(context, "context");
            throw null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 3000 ms start again each time the screen shows, so a rotation or a return from
        // another app still moves on once.
        this.handler.removeCallbacks(this.navigation);
        this.handler.postDelayed(this.navigation, 3000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A navigation pending when the screen goes would run from a gone or saved fragment.
        this.handler.removeCallbacks(this.navigation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater != null) {
            View view = inflater.inflate(R.layout.fragment_splash_screen, container, false);
            TextView versionText = view.findViewById(R.id.tv_version);
            Intrinsics.checkNotNullExpressionValue(versionText, "view.tv_version");
            // The version is fixed text. The Handler binds to this thread's looper; onResume posts
            // the navigation below to it, to run after 3000 ms.
            versionText.setText("Version 1.1");
            this.handler = new Handler();
            this.navigation = new Runnable() {
                @Override
                public final void run() {
                    // Defaults to the web view action; only a missing permission replaces it.
                    int actionId = R.id.action_splashScreenFragment_to_webViewFragment;
                    NavController controller;
                    // Below API 23 the permission is granted at install, so the check is skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Context context = SplashScreenFragment.this.appContext;
                        if (context != null) {
                            // Without location permission, go to the permission screen first
                            if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                controller = NavHostFragment.findNavController(SplashScreenFragment.this);
                                actionId = R.id.action_splashScreenFragment_to_locationPermissionFragment;
                            } else {
                                controller = NavHostFragment.findNavController(SplashScreenFragment.this);
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("appContext");
                            throw null;
                        }
                    } else {
                        controller = NavHostFragment.findNavController(SplashScreenFragment.this);
                    }

                    // One navigate call serves both targets: on API 23 and above with the
                    // permission denied it goes to the permission screen, and otherwise to the web
                    // view.
                    controller.navigate(actionId);
                }
            };
            return view;
        } else {
            Intrinsics.checkNotNullParameter(inflater, "inflater");
            throw null;
        }
    }
}
