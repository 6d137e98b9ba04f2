/*
 * Shows a week of program guide for the channel passed in the launching intent, with a day list
 * and a program list, and plays an archived program when one is tapped. Every fetch goes through
 * one queue, downloadEpgList then dequeueDownload, which runs a single FetchEpgRunnable thread at
 * a time while gettingEpgList is set. The first fetch loads the list of days and later ones load
 * pages of one day's guide. Results return through runOnUiThread into the epgOfWeek cache, and
 * updateDays or updateEPGOfDay refresh the lists and clear the flag so the next queued fetch can
 * start. The program adapter queues further pages when it renders rows past the loaded ones.
 */
package com.cyritor.sstptv;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.sstptv.Models.Channel;
import com.cyritor.sstptv.Models.ChannelEPG;
import com.cyritor.sstptv.Models.DayOfWeek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the fetch thread writes days, currentDay and todayDatePos from off the UI thread; every
 * other field here is read and written on the UI thread.
 */
public class EPGOfWeekMobileActivity extends Activity {

    private static final String TAG = "EPGOfWeekMobileActivity";
    ListView dayList;

    /**
     * Read from the isTablet boolean resource and used to choose how the window and action bar are
     * set up.
     */
    boolean tabletSize;
    /**
     * Stays null until the week has been fetched; FetchEpgRunnable uses null to decide whether to
     * fetch the week or a page of a day's guide.
     */
    Vector<DayOfWeek> days;
    /**
     * Counts the updateEPGOfDay calls that reapply today's selection; only the first two do.
     */
    int setTwoTime = 0;
    /**
     * Index in days of the entry with today == 1; stays 0 if no entry is flagged.
     */
    int todayDatePos = 0;
    /**
     * Keyed by the day's f_mysql string. Fetched pages join it on the UI thread, where it is read.
     */
    Map<String,ChannelEPG> epgOfWeek = new HashMap<String,ChannelEPG>();
    ListView programList;
    ProgramAdapter programAdapter;
    View connectingView;
    /**
     * f_mysql value of the day being shown: the key for epgOfWeek and the day that ProgramAdapter
     * asks further pages for.
     */
    String currentDay;
    /**
     * Read by getCurrentDayEpgHandler; updateEPGOfDay sets it to todayDatePos, and tapping a day
     * does not change it.
     */
    int currentDayPos = 0;
    ArrayAdapter<String> dayAdapter ;
    /**
     * True while a FetchEpgRunnable runs; dequeueDownload starts nothing while it is set, and only
     * updateDays or updateEPGOfDay clear it.
     */
    boolean gettingEpgList;
    /**
     * Shows the day at currentDayPos, from the cache if present or else by queueing its first
     * page; updateEPGOfDay posts it once, 300 ms later, to move from the first day to today.
     */
    Runnable getCurrentDayEpgHandler = new Runnable() {
        public void run() {
            try {
                DayOfWeek dow = days.get(currentDayPos);
                currentDay = dow.f_mysql;
                ChannelEPG ce = null;
                synchronized (epgOfWeek) {
                    ce = epgOfWeek.get(currentDay);
                }
                if (ce == null) {
                    downloadEpgList(currentDay,null);
                }
                else
                    updateEPGOfDay();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    RelativeLayout mainBackLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_epg_of_mobile_week);
        try {
            mainBackLayout = findViewById(R.id.main_rel);
            // Background image loads asynchronously; while it loads or if it fails the layout
            // shows the plain settings color instead.
            Glide.with(this)
                    .load(R.drawable.test2)
                    .into(new CustomTarget<Drawable>() {
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            mainBackLayout.setBackground(resource);
                        }

                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            mainBackLayout.setBackgroundColor(ContextCompat.getColor(EPGOfWeekMobileActivity.this, R.color.colorSettingBackground));
                        }

                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            mainBackLayout.setBackgroundColor(ContextCompat.getColor(EPGOfWeekMobileActivity.this, R.color.colorSettingBackground));
                        }

                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } catch (Exception e) {
            // Setting up the load threw, so fall back to the same plain color.
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

	    tabletSize = getResources().getBoolean(R.bool.isTablet);
        // Tablets also hide the action bar; phones stay fullscreen and keep the screen on.
        if (tabletSize) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            hideActionBar();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        dayList = findViewById(R.id.day_list);
        programList = findViewById(R.id.program_list);
        connectingView = findViewById(R.id.connecting_indicator);
        // The launching intent must carry extras holding a Channel under "currentChannelObj", or
        // this line throws and onCreate fails.
        selectedChannelIs = (Channel) getIntent().getExtras().getSerializable("currentChannelObj");

        dayAdapter = new ArrayAdapter<String>(this, R.layout.text_item1big);
        // Stays visible until the first result is shown.
        connectingView.setVisibility(View.VISIBLE);
        dayList.setAdapter(dayAdapter);
        dayList.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // Same cache-or-queue lookup as getCurrentDayEpgHandler, but for the tapped
                    // row.
                    DayOfWeek dow = days.get(position);
                    currentDay = dow.f_mysql;
                    ChannelEPG ce = null;
                    synchronized (epgOfWeek) {
                        ce = epgOfWeek.get(currentDay);
                    }
                    if (ce == null) {
                        downloadEpgList(currentDay,null);
                    }
                    else
                        updateEPGOfDay();

                    try {
                        // Keeps the view of the last tapped day row.
                        storeDayLastView = view;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dayList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        programList.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ChannelEPG.Program program =
                        (ChannelEPG.Program) programAdapter.getItem(position);
                if (program != null) {
                    // Only programs with mark_archive 1 are playable; resolving the stream makes
                    // network calls, so it runs on its own thread.
                    if (program.mark_archive == 1) {
                        AsyncTuneRunnable atc = new AsyncTuneRunnable(
                                EPGOfWeekMobileActivity.this,
                                program.cmd, program.descr,
                                selectedChannelIs.logoUrl(),program.name);
                        new Thread(atc).start();
                    }
                }
            }
        });
        programList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With days still null, this first fetch loads the week of days; the empty cmd is not used
        // for it.
        downloadEpgList("",null);
    }

    /**
     * Acts only on tablets; phones keep their action bar.
     */
    public void hideActionBar() {
        if (tabletSize) {
            HomeActivity.hideActionBar(this);
        }
    }
    Channel selectedChannelIs;

    /**
     * Starts PlayerActivity with the stream URL, description, channel logo URL and program name as
     * extras; AsyncTuneRunnable calls it on the UI thread.
     */
    protected void openPlayer(String url, String description, String logo,String progName) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("description", description);
        intent.putExtra("logo", logo);
        intent.putExtra("name",progName);

        startActivity(intent);

    }

    /**
     * Gets a playable URL for an archived program on a worker thread, logging in first when no
     * token is held or after a 403, then hands the result to openPlayer.
     */
    class AsyncTuneRunnable implements Runnable {
        EPGOfWeekMobileActivity context;
        String cmd;
        String description;
        String logo;
        String streamUrl;
        /**
         * Set by Cancel; checked after each attempt and once more before the player is opened.
         */
        boolean canceled;
        String name;
        public AsyncTuneRunnable(EPGOfWeekMobileActivity context,
                                 String cmd, String description,
                                 String logo,String name) {
            this.context = context;
            this.cmd = cmd;
            this.description = description;
            this.logo = logo;
            this.name = name;
        }
        public void Cancel() {
            canceled = true;
        }
        public void run() {
            streamUrl = "";
            boolean retry = false;
            int failCount = 0;
            do {
                // A fresh token is fetched on a retry or when none is stored; the profile check
                // must return 0 for the URL request to go ahead.
                if (retry || StalkerThread.getAuth() == null) {
                    String token = StalkerProtocol.getBearer(
                            StalkerThread.getMac(),
                            StalkerThread.getHost());
                    StalkerThread.setAuth(token);
                    int profileStatus = StalkerProtocol.getProfiles(
                            StalkerThread.getMac(),
                            StalkerThread.getHost(),
                            token,
                            context);
                    boolean failed;
                    // status 2 means the server wants a login before the profile is usable
                    if (profileStatus == 2 &&
                            StalkerThread.getActiveServer().isCredetialUsed()) {
                        failed = !StalkerProtocol.doAuth(
                                StalkerThread.getMac(),
                                StalkerThread.getHost(),
                                token,
                                StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword())
                                || StalkerProtocol.getProfiles(
                                StalkerThread.getMac(),
                                StalkerThread.getHost(),
                                token,
                                context) != 0;
                    } else {
                        failed = profileStatus != 0;
                    }
                    // A failed token, login or profile step stops the loop without asking for a
                    // URL.
                    if (failed)
                        break;
                }

                streamUrl = StalkerProtocol.createTmpUrl(
                        StalkerThread.getMac(),
                        StalkerThread.getHost(),
                        StalkerThread.getAuth(),
                        "tv_archive",
                        this.cmd,
                        "", "", "0", "0");
                // A 403 retries once with a new token: the first makes failCount 1, so it retries;
                // a second makes it 2, so the loop ends after at most two URL requests.
                retry = StalkerProtocol.getLastError() == 403 && ++failCount < 2;
            } while (retry && !canceled);

            if (canceled) return;

            // Launch the video player.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    context.openPlayer(streamUrl, description, logo,name);
                }
            });
        }
    }
    /**
     * Copies f_human, f_mysql and today into a new DayOfWeek appended to days; a missing key
     * throws JSONException and leaves days partly filled.
     */
    void addDayOfWeek(JSONObject e, Vector<DayOfWeek>days) throws JSONException {
        DayOfWeek dow = new DayOfWeek();
        dow.f_human = e.getString("f_human");
        dow.f_mysql = e.getString("f_mysql");
        dow.today = e.getInt("today");
        days.add(dow);
    }
    /**
     * Turns the "js" array of a response into days in array order; obj must be an
     * EPGOfWeekMobileActivity or the cast throws ClassCastException.
     */
    public static Vector<DayOfWeek> DayOfWeekFromJSON(JSONObject result, Object obj)
            throws JSONException {
        Vector<DayOfWeek> days = new Vector<DayOfWeek>();
        EPGOfWeekMobileActivity context = (EPGOfWeekMobileActivity) obj;
        JSONArray data = result.getJSONArray("js");
        for (int i = 0; i < data.length(); i++) {
            JSONObject day = data.getJSONObject(i);
            context.addDayOfWeek(day, days);
        }
        return days;
    }
    /**
     * Posted to the UI thread by the fetch thread once days is filled.
     */
    Runnable updateDayRunnable = new Runnable() {
        public void run() {
            updateDays();
        }
    };
    Runnable updateEPGRunnable = new Runnable() {
        public void run() {
           updateEPGOfDay();
        }
    };
    /**
     * Fills the day list from days, then shows the first day (index 0), not today; today follows
     * through getCurrentDayEpgHandler after the first guide arrives.
     */
    void updateDays() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            connectingView.setVisibility(View.GONE);
        dayAdapter.clear();
        for (DayOfWeek day : days) {
            dayAdapter.add(day.f_human);
        }
        dayAdapter.notifyDataSetChanged();
        dayList.invalidate();
        try {
            DayOfWeek dow = days.get(0);
            currentDay = dow.f_mysql;
            ChannelEPG ce;
            synchronized (epgOfWeek) {
                ce = epgOfWeek.get(currentDay);
            }
            // gettingEpgList is still true from the week fetch, so downloadEpgList only queues
            // this day; clearing the flag below lets dequeueDownload start it.
            if (ce == null) {
                downloadEpgList(currentDay,null);
            }
            else
                updateEPGOfDay();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        gettingEpgList = false;
        dequeueDownload();
    }
    boolean playOnce = true;
    /**
     * Shows the cached guide for currentDay and frees the fetch queue; runs on the UI thread after
     * every guide fetch and when a cached day is chosen.
     */
    void updateEPGOfDay() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                connectingView.setVisibility(View.GONE);
            ChannelEPG ce;
            synchronized (epgOfWeek) {
                ce = epgOfWeek.get(currentDay);
            }
            if (ce != null) {
                // The adapter is created once; later days swap its epg and refresh the list.
                if (programAdapter == null) {
                    programAdapter = new ProgramAdapter(this, ce);
                    programList.setAdapter(programAdapter);
                }
                else {
                    programAdapter.epg = ce;
                    programAdapter.notifyDataSetChanged();
                    programList.invalidate();
                }

                // For the first two calls, today's row is selected in the day list; only the first
                // posts getCurrentDayEpgHandler to load today's guide.
                if (setTwoTime < 2) {
                    Log.d(TAG, "updateEPGOfDay: play two time "+todayDatePos);
                    setTwoTime++;
                    dayList.setSelection(todayDatePos);
                    programList.requestFocus();
                    if (playOnce) {
                        currentDayPos = todayDatePos;
                        Handler restartHandler = new Handler();
                        restartHandler.postDelayed(getCurrentDayEpgHandler, 300);
                        playOnce = false;
                        Log.d(TAG, "updateEPGOfDay: one............................ time only");
                    }
                    // Clamps the saved position to the last row before selecting the row above it:
                    // with totalItems 10 and selectedItem 12, selectedItem becomes 9 and row 8 is
                    // selected; 0 means no saved position.
                    if (ce.selectedItem != 0) {
                        if (ce.selectedItem >= ce.totalItems)
                            ce.selectedItem = ce.totalItems - 1;
                        programList.setSelection(ce.selectedItem-1);
                        Log.d(TAG, "Selection " + (ce.selectedItem - 1));
                    }
                }
            }
            // Cleared even when no guide was found, so a failed week or guide fetch does not block
            // later fetches.
            gettingEpgList = false;
            dequeueDownload();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Pending fetches in first-in, first-out order; dequeueDownload removes the head once it has
     * started it.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();
    View storeDayLastView,storeProgramLastView;
    /**
     * The request now running; compared against new requests so one already in flight is not
     * queued again.
     */
    DownloadItem fetching;
    /**
     * Queues a fetch for a day (cmd) and optional page. A request equal to one pending or in
     * flight is not queued again.
     */
    public void downloadEpgList(String cmd,String page) {
        DownloadItem di = new DownloadItem(cmd,page);
        // The running request counts as a duplicate only while a fetch is in progress.
        boolean found = gettingEpgList && di.equals(fetching);
        for (DownloadItem d : downloads) {
            if (d.equals(di)) {
                found = true;
                break;
            }
        }
        if (!found)
            downloads.add(di);
        dequeueDownload();
    }
    /**
     * Starts the head of the queue on a new thread unless a fetch is running; every caller runs on
     * the UI thread.
     */
    void dequeueDownload() {
        if (!downloads.isEmpty() && !gettingEpgList ) {
            DownloadItem di = downloads.get(0);
            fetching = di;
            gettingEpgList = true;
            FetchEpgRunnable fe = new FetchEpgRunnable(this,
                    di.cmd, selectedChannelIs,di.page);
            new Thread(fe).start();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                connectingView.setVisibility(View.VISIBLE);
            downloads.remove(0);
        }
    }
    /**
     * Lists one day's loaded programs but reports totalItems rows, so rows past the loaded pages
     * show as placeholders that queue the next page.
     */
    class ProgramAdapter extends BaseAdapter {
        EPGOfWeekMobileActivity context;
        ChannelEPG epg;
        private LayoutInflater inflater;
        ProgramAdapter(EPGOfWeekMobileActivity context,
                       ChannelEPG epg) {
            this.context = context;
            this.epg = epg;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Can be larger than the number of loaded programs until an empty page brings it down.
            return epg.totalItems;
        }

        @Override
        public Object getItem(int position) {
            // Returns null outside the loaded programs; the program click handler skips null.
            if (position < 0)
                return null;
            else if (position >= epg.getPrograms().size())
                return null;
            else
                return epg.getPrograms().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.text_item2big,parent,false);
            }

            TextView progName = convertView.findViewById(R.id.text_big);

            if (position < epg.getPrograms().size()) {
                ChannelEPG.Program item = epg.getPrograms().get(position);
                progName.setText(item.t_time+" - "+item.name );
            } else {
                // A row past the loaded programs asks for the next page: if epgPageInc was 1, it
                // becomes 2 and page "2" of currentDay is queued; downloadEpgList drops a request
                // equal to one pending or running.
                progName.setText("Connecting...");
                epg.epgPageInc++;
                downloadEpgList(currentDay,""+epg.epgPageInc);
            }

            return convertView;
        }
    }
    /**
     * One queued request: a day's f_mysql value and a page, where a null page asks for the first
     * page.
     */
    class DownloadItem {
        public String cmd;
        public String page;
        public DownloadItem(String cmd,String page) {
            this.cmd = cmd;
            this.page = page;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DownloadItem) {
                DownloadItem di = (DownloadItem) obj;
                if (di.cmd == null || this.cmd == null)
                    return false;
                if (di.page == null && this.page != null)
                    return false;
                if (di.page != null && this.page == null)
                    return false;
                return di.cmd.equalsIgnoreCase(cmd) &&
                        ((di.page ==null && page == null) || (di.page.equalsIgnoreCase(page)));
            }
            else
                return false;
        }
    }
    class FetchEpgRunnable implements Runnable {
        EPGOfWeekMobileActivity context;
        String cmd;
        /**
         * A null page passed to the constructor leaves "0", so the first page is requested as page
         * "0".
         */
        String page = "0";

        Channel ch;
        public FetchEpgRunnable(EPGOfWeekMobileActivity context,
                                String cmd, Channel ch,String page) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
            if (page != null)
                this.page = page;
        }
        public void run() {
            // Fetches the week while days is null, otherwise one page of the cmd day's guide.
            if (days == null) {
                Vector<DayOfWeek> dayOfWeek = StalkerProtocol.getEpgOfWeekMobile(StalkerThread.getMac(),
                        StalkerThread.getHost(),
                        StalkerThread.getAuth(), context);
                // When the week cannot be loaded, updateEPGOfDay finds no guide and frees the queue.
                if (dayOfWeek == null) {
                    context.runOnUiThread(updateEPGRunnable);
                    return;
                }

                days = new Vector<DayOfWeek>();
                for (int i = 0; i < dayOfWeek.size(); i++) {
                    DayOfWeek dow = dayOfWeek.get(i);
                    // The entry flagged as today gives todayDatePos, which updateEPGOfDay later
                    // uses to switch to today.
                    if (dow.today == 1) {
                        cmd = dow.f_mysql;
                        currentDay = dow.f_mysql;
                        todayDatePos = i;
                    }
                    days.add(dow);
                }
                // Posted only after days is fully assigned, so updateDays on the UI thread reads
                // the whole list.
                context.runOnUiThread(updateDayRunnable);
            }
            else {
                final ChannelEPG ce = StalkerProtocol.getEpgTable(StalkerThread.getMac(),
                        StalkerThread.getHost(),
                        StalkerThread.getAuth(),
                        ch.channelId() + "", cmd, page);
                // The page joins the cached day on the UI thread, where the adapter reads it.
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        if (ce != null) {
                            synchronized (epgOfWeek) {
                                // The first page is cached as fetched; later pages add their
                                // programs to the cached day.
                                if (!epgOfWeek.containsKey(cmd)) {
                                    epgOfWeek.put(cmd, ce);
                                }
                                else {
                                    ChannelEPG ce2 = epgOfWeek.get(cmd);
                                    if (ce.getPrograms().size() > 0) {
                                        ce2.getPrograms().addAll(ce.getPrograms());
                                    } else {
                                        // An empty page marks the end: totalItems drops to the
                                        // loaded count, so getCount offers no more placeholder
                                        // rows and no further pages are queued.
                                        ce2.totalItems = ce2.getPrograms().size();
                                    }
                                }
                            }
                        }
                        updateEPGOfDay();
                    }
                });
            }
        }
    }
}
