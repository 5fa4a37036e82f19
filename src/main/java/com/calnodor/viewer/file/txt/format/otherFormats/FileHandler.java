package com.calnodor.viewer.file.txt.format.otherFormats;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written
public class FileHandler extends AppCompatActivity {
}
