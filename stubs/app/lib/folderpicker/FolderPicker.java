/*
 * Stand-in for the folder picker library (lib.folderpicker), which no registry here serves: a plain
 * list of the folder given in extra "location". A tapped folder opens; a tapped file, when extra
 * "pickFiles" is true, is handed back as its absolute path in extra "data" with RESULT_OK. Back
 * gives RESULT_CANCELED, as for any activity.
 */
package lib.folderpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FolderPicker extends Activity {
    private ListView list;
    private File[] entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(entries[position]);
            }
        });
        show(new File(getIntent().getStringExtra("location")));
    }

    private void show(File folder) {
        File[] files = folder.listFiles();
        entries = files == null ? new File[0] : files;
        Arrays.sort(entries);
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++)
            names[i] = entries[i].getName() + (entries[i].isDirectory() ? "/" : "");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setTitle(folder.getAbsolutePath());
    }

    private void pick(File file) {
        if (file.isDirectory()) {
            show(file);
        } else if (getIntent().getBooleanExtra("pickFiles", false)) {
            setResult(RESULT_OK, new Intent().putExtra("data", file.getAbsolutePath()));
            finish();
        }
    }
}
