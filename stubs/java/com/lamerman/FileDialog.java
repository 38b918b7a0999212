/*
 * Stand-in for the lamerman FileDialog file picker: lists the files of a folder (extra
 * START_PATH); SELECTION_MODE 0 also lets the user type a new name, 1 only opens existing files.
 * A folder is entered on a tap unless CAN_SELECT_DIR lets it be picked. Returns RESULT_OK with
 * the file:// URI of the chosen file as data; back gives RESULT_CANCELED.
 */
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pribeno.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialog extends Activity {

    private File currentDir;
    private boolean canSelectDir;
    private final List<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mvk_file_dialog);

        Intent intent = getIntent();
        canSelectDir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
        if (intent.getIntExtra("SELECTION_MODE", 0) != 0) {
            findViewById(R.id.fileDialogNewBar).setVisibility(View.GONE);
        }

        ListView list = (ListView) findViewById(R.id.fileDialogList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory() && !canSelectDir) {
                    showDir(file);
                } else {
                    returnFile(file);
                }
            }
        });
        showDir(new File(intent.getStringExtra("START_PATH")));
    }

    private void showDir(File dir) {
        currentDir = dir;
        ((TextView) findViewById(R.id.fileDialogPath)).setText(dir.getAbsolutePath());

        files.clear();
        List<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            names.add("..");
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                files.add(child);
                names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
        ListView list = (ListView) findViewById(R.id.fileDialogList);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    public void onCreateFileClick(View view) {
        String name = ((EditText) findViewById(R.id.fileDialogName)).getText().toString();
        if (name.length() > 0) {
            returnFile(new File(currentDir, name));
        }
    }

    private void returnFile(File file) {
        Intent data = new Intent();
        data.setData(Uri.parse("file://" + file.getAbsolutePath()));
        setResult(RESULT_OK, data);
        finish();
    }
}
