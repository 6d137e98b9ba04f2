package com.cyritor.sstptv;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyritor.sstptv.Models.Channel;

import java.util.Vector;

/**
 * The portal's channels by number and name. A channel plays on click; a long press opens its
 * programme guide.
 */
public class ChannelsNewActivity3 extends Activity {
    ListView channelList;
    Vector<Channel> channels = new Vector<>();

    /**
     * Subclasses override this to open a different guide screen on long press.
     */
    protected Class<?> guideActivity() {
        return TvGuideActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        channelList = findViewById(R.id.list);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is set before playing, so a later reload of the list selects this channel
                // again.
                Channel.current = channels.get(position);
                new PlayChannelTask().execute(Channel.current);
            }
        });
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChannelsNewActivity3.this, guideActivity());
                // The whole Channel travels in the Intent, which works because it is Serializable.
                intent.putExtra("currentChannelObj", channels.get(position));
                startActivity(intent);
                return true;
            }
        });
        new LoadChannelsTask().execute();
    }

    class LoadChannelsTask extends AsyncTask<Void, Void, Vector<Channel>> {
        @Override
        protected Vector<Channel> doInBackground(Void... params) {
            return ChannelManager.getChannels();
        }

        @Override
        protected void onPostExecute(Vector<Channel> result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            channels = result;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(ChannelsNewActivity3.this, R.layout.text_item1big);
            for (Channel ch : channels) {
                adapter.add(ch.number + "  " + ch.name);
            }
            channelList.setAdapter(adapter);
            // indexOf gives -1 when nothing was played or the channel is not in this list. max
            // then puts the selection on the first row.
            channelList.setSelection(Math.max(channels.indexOf(Channel.current), 0));
        }
    }

    class PlayChannelTask extends AsyncTask<Channel, Void, String> {
        /**
         * Kept from doInBackground so onPostExecute can read its name and logo.
         */
        Channel channel;

        @Override
        protected String doInBackground(Channel... params) {
            channel = params[0];
            // Live channels ask for an "itv" link; the other arguments stay empty or "0".
            return StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), "itv", channel.cmd, "", "", "0", "0");
        }

        @Override
        protected void onPostExecute(String url) {
            Intent intent = new Intent(ChannelsNewActivity3.this, PlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("description", "");
            intent.putExtra("logo", channel.logoUrl());
            intent.putExtra("name", channel.name);
            startActivity(intent);
        }
    }
}
