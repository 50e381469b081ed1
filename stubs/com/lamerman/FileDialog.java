/*
 * Stand-in for com.lamerman.FileDialog, an outside file picker that can't be had here. It lists
 * the files of START_PATH whose extension is one of FORMAT_FILTER and returns the picked one as
 * RESULT_PATH with RESULT_OK.
 */
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialog extends ListActivity {

    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] filter = getIntent().getStringArrayExtra("FORMAT_FILTER");
        File[] listed = new File(getIntent().getStringExtra("START_PATH")).listFiles();
        List<String> names = new ArrayList<>();
        if (listed != null) {
            Arrays.sort(listed);
            for (File file : listed) {
                // Only plain files of START_PATH are listed, so no folder can be opened in this
                // stub, unlike the library's dialog, which shows folders and lets the user move
                // between them.
                if (file.isFile() && matches(file.getName(), filter)) {
                    files.add(file);
                    names.add(file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private static boolean matches(String name, String[] filter) {
        if (filter == null) {
            return true;
        }
        for (String extension : filter) {
            if (name.toLowerCase().endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", files.get(position).getAbsolutePath()));
        finish();
    }
}
