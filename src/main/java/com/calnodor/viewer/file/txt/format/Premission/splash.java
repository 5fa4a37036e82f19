package com.calnodor.viewer.file.txt.format.Premission;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written
public class splash extends AppCompatActivity {
}
