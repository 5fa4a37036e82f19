package com.calnodor.viewer.file.txt.format.Premission;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calnodor.viewer.file.txt.format.R;

/**
 * Lists the app's languages. A tap stores the language code where Drawer_My_Activity's
 * applySavedLocale reads it and opens a fresh home screen in that language.
 */
public class language extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changelang);
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));

        setLanguageClick(R.id.english, "en");
        setLanguageClick(R.id.arabic, "ar");
        setLanguageClick(R.id.chines, "zh");
        setLanguageClick(R.id.franch, "fr");
        setLanguageClick(R.id.german, "de");
        setLanguageClick(R.id.hindi, "hi");
        setLanguageClick(R.id.italy, "it");
        setLanguageClick(R.id.russia, "ru");
        setLanguageClick(R.id.spanish, "es");
        setLanguageClick(R.id.turkey, "tr");
        setLanguageClick(R.id.afrikaans, "af");
    }

    private void setLanguageClick(int rowId, String code) {
        findViewById(rowId).setOnClickListener(v -> {
            getSharedPreferences("enter", MODE_PRIVATE).edit().putString("lang", code).apply();
            // The old home still shows the previous language, so the task restarts with a new one.
            startActivity(new Intent(this, Drawer_My_Activity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
    }
}
