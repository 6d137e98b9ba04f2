package com.cyritor.sstptv;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Vector;

import org.json.JSONObject;

/**
 * The portal's films, every page of them; one plays on click.
 */
public class MoviesActivity extends Activity {
    ListView list;
    Vector<JSONObject> items = new Vector<>();

    /**
     * Films are "vod". A subclass returning another list type reuses this screen.
     */
    protected String listType() {
        return "vod";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        list = findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new PlayTask().execute(items.get(position));
            }
        });
        new LoadTask().execute();
    }

    class LoadTask extends AsyncTask<Void, Void, Vector<JSONObject>> {
        @Override
        protected Vector<JSONObject> doInBackground(Void... params) {
            // Every page is fetched before anything shows, so the progress stays up until the last
            // page or the first failed one.
            return StalkerProtocol.getOrderedList(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), listType());
        }

        @Override
        protected void onPostExecute(Vector<JSONObject> result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // getOrderedList never returns null. After a failure it holds the items gathered so
            // far, possibly none.
            items = result;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MoviesActivity.this, R.layout.text_item1big);
            for (JSONObject item : items) {
                adapter.add(item.optString("name"));
            }
            list.setAdapter(adapter);
        }
    }

    class PlayTask extends AsyncTask<JSONObject, Void, String> {
        JSONObject item;

        @Override
        protected String doInBackground(JSONObject... params) {
            item = params[0];
            // The item's own cmd goes back to the portal to get a playable link.
            return StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), "vod", item.optString("cmd"), "", "", "0", "0");
        }

        @Override
        protected void onPostExecute(String url) {
            Intent intent = new Intent(MoviesActivity.this, PlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("description", item.optString("description"));
            // Films are shown without a logo.
            intent.putExtra("logo", "");
            intent.putExtra("name", item.optString("name"));
            startActivity(intent);
        }
    }
}
