/*
 * Shows the sorted names of the plain files in the output folder that settings_text names. On
 * Android 11 and later, that path is rebuilt under external storage from its last folder name.
 */
package com.brirofen.mediaconverter;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the files in the output folder.
 */
@SuppressWarnings("deprecation")
public class OutputFileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_output_file);

        // Trimmed so that stray spaces typed in settings do not become part of the path.
        String folder = PreferenceManager.getDefaultSharedPreferences(this).getString("settings_text", "/Download/Media/").trim();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The same sub folder that MainActivity.getPreference derives from settings_text.
            folder = Environment.getExternalStorageDirectory() + "/Download/" + folder.replace("/Download/", "").replace("/", "");
        }
        ArrayList<String> names = new ArrayList<String>();
        File[] files = new File(folder).listFiles();
        // listFiles returns null when the folder is missing or unreadable, and the list is then
        // shown empty.
        if (files != null) {
            for (File file : files) {
                // Subfolders are left out, so only files are listed.
                if (file.isFile()) names.add(file.getName());
            }
        }
        // Natural String order, which is case-sensitive: a.mp3 comes before b.png whatever order
        // they were created in.
        Collections.sort(names);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
