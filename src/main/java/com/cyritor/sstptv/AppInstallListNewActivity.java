package com.cyritor.sstptv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyritor.sstptv.Config.Constants;

/**
 * The apps the home screen offers. An installed app opens; a missing one is downloaded and
 * installed through HomeActivity.
 */
public class AppInstallListNewActivity extends Activity {
    String[] apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        findViewById(R.id.progress).setVisibility(View.GONE);
        // Each entry is split on '|': field 0 is the label shown, field 1 is handed to
        // HomeActivity, and field 2 picks what a click does.
        apps = getResources().getStringArray(R.array.apps);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_item1big);
        for (String app : apps) {
            // split takes a regular expression, so the bar is escaped. A bare "|" would split
            // between every character.
            adapter.add(app.split("\\|")[0]);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] app = apps[position].split("\\|");
                HomeActivity home = HomeActivity.getInstance();
                // "vodstudio" always uses the one fixed apk address, and "explorer" downloads
                // nothing. Any other kind fetches appApkUrl + field 1 + ".apk", e.g. "tv" gives
                // BACKEND + "/apk/tv.apk".
                if (app[2].equals("vodstudio")) {
                    home.installVodStudioApp(app[1], Constants.vodStudioApkUrl);
                } else if (app[2].equals("explorer")) {
                    home.openFileExolorerApp(app[1]);
                } else {
                    home.installExternalApp(app[1], Constants.appApkUrl + app[1] + ".apk");
                }
            }
        });
    }
}
