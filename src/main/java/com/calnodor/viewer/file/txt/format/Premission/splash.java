package com.calnodor.viewer.file.txt.format.Premission;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.yandex.YandexAdManager;

/**
 * The launcher: shows the app's name, counts the launch for the rate prompt, lets the ad manager
 * show its cold-start ad and then opens the home screen.
 */
public class splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));

        // Read by Drawer_My_Activity.maybeShowRateDialog. A recreated splash is not a new launch.
        if (savedInstanceState == null) {
            SharedPreferences prefs = getSharedPreferences("rate_prefs", MODE_PRIVATE);
            prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
        }

        YandexAdManager adManager = YandexAdManager.getInstance();
        if (adManager != null) {
            adManager.showOnColdStart(this, this::openHome);
        } else {
            openHome();
        }
    }

    private void openHome() {
        // The ad manager also reports back after the user has left the splash: then stay closed.
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(this, Drawer_My_Activity.class));
        finish();
    }
}
