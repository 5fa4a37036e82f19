/*
 * Activity whose only startup work is handing itself to AdManager.loadInter.
 */
package com.calnodor.viewer.file.txt.format.ads;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainApp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the activity it receives is already initialized.
        AdManager.loadInter(this);
    }
}
