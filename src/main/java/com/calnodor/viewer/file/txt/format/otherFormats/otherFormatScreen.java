/*
 * Shows six format tiles: html, css, csv, php, json and xml. Tapping a tile starts the
 * other_formats activity with that tile's type string in the "file_type" extra. onCreate inflates
 * the layout, finds each tile by id and gives it a listener through setFormatClickListener.
 */
package com.calnodor.viewer.file.txt.format.otherFormats;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.calnodor.viewer.file.txt.format.Premission.EdgeToEdgeHelper;
import com.calnodor.viewer.file.txt.format.R;

public class otherFormatScreen extends AppCompatActivity {
    private static final long INTERSTITIAL_COOLDOWN = 45000;
    private int clickCount = 0;
    private long lastInterstitialTime = 0;
   private RelativeLayout html,css,csv,php,json,xml;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_format_screen);
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));

        // Each id must exist in activity_other_format_screen. findViewById returns null otherwise,
        // and the listener setup would then throw NullPointerException.
        html=findViewById(R.id.html);
        css=findViewById(R.id.css);
        csv=findViewById(R.id.csv);
        php=findViewById(R.id.php);
        json=findViewById(R.id.json);
        xml=findViewById(R.id.xml);

        setFormatClickListener(html, "html");
        setFormatClickListener(css, "css");
        setFormatClickListener(json, "json");
        setFormatClickListener(csv, "csv");
        setFormatClickListener(php, "php");
        setFormatClickListener(xml, "xml");

    }
    private void setFormatClickListener(RelativeLayout layout, String fileType) {
        // The lambda captures fileType, so each tile sends its own lowercase type string, and
        // every tap starts a new activity.
        layout.setOnClickListener(v -> {
            Intent intent = new Intent(this, other_formats.class)
                    .putExtra("file_type", fileType);
            startActivity(intent);
        });
    }

    private boolean isOnline() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }
}
