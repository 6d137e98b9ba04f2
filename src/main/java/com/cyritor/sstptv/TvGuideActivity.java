/*
 * Shows a programme guide for one channel, which arrives in the launching intent: a list of days,
 * a paged list of that day's programmes, and the description of the programme that is selected.
 * onCreate starts getEpgDaysOfWeekTask, which fills the day list, selects the day flagged as today
 * and then starts getEpgProgramListTask for page "0". That task fetches one page into the shared
 * epg field, recomputes the page count and restores a selection. The buttons, D-pad presses at
 * either end of the list, and day clicks all change currentPageIs and run the task again, wrapping
 * between the first and last page. Clicking an archived programme runs AsyncTuneRunnable on its
 * own thread to get a stream URL, then opens PlayerActivity on the UI thread.
 */
package com.cyritor.sstptv;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.sstptv.Models.Channel;
import com.cyritor.sstptv.Models.ChannelEPG;
import com.cyritor.sstptv.Models.DayOfWeek;

import java.util.Vector;

public class TvGuideActivity extends AppCompatActivity {

    private static final String TAG = "TvGuideActivity";
    ListView dayList;
    ListView progList;
    ChannelEPG epg;
    EpgDaysArrayAdapter dayAdapter;
    EpgProgArrayAdapter progAdapter;
    Vector<DayOfWeek> days;
    Channel selectedChannelIs;
    RelativeLayout mainBackLayout;
    boolean tabletSize;
    TextView progDescTv, progPages;
    Button next, prev;
    /**
     * Static, so its value outlives any one activity instance; onCreate resets it to 0 before any
     * paging can happen.
     */
    public static int currentPageIs = 0;
    /**
     * Lets only the first completed fetch take its page number from the response, because that
     * first request asks for page "0".
     */
    boolean executeOnce = true;
    int totalPages = 0;
    /**
     * Set by a day click so the next response with a nonzero currentPage replaces currentPageIs.
     */
    boolean daysCategoryClicked;
    /**
     * Date key sent with every programme request; it stays empty until the day list finds an entry
     * flagged as today or a day is clicked.
     */
    String currentDayDate = "";
    int currentDayPos = 0;
    /**
     * Direction tags passed as the task's second parameter: upFlow makes onPostExecute select the
     * last row, and downFlow selects the row the response reports.
     */
    String upFlow = "up";
    String downFlow = "down";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_guide);
        mainBackLayout=findViewById(R.id.top_relative_layout);

        // The background image loads asynchronously; the settings colour is shown while it loads,
        // if it fails, and if the request itself throws.
        try {
            Glide.with(this)
                    .load(R.drawable.test2)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition)
                        {
                            mainBackLayout.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            mainBackLayout.setBackgroundColor(ContextCompat.getColor(TvGuideActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            mainBackLayout.setBackgroundColor(ContextCompat.getColor(TvGuideActivity.this, R.color.colorSettingBackground));

                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder)
                        {
                            // optional callback if you need to reset any resources
                        }
                    });
        } catch(Exception e){
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(TvGuideActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        next = findViewById(R.id.next_button);
        prev = findViewById(R.id.prev_button);

        // On tablet layouts the next and previous buttons are hidden, so paging there depends on
        // the D-pad key listener on the programme list.
        tabletSize = getResources().getBoolean(R.bool.isTablet);

        if (tabletSize) {
            next.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideActionBar(this);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        dayList = findViewById(R.id.day_list);
        progList = findViewById(R.id.catchup_program_list);
        progDescTv = findViewById(R.id.prog_desc);
        progPages = findViewById(R.id.pages);
        // These resets matter because currentPageIs is static and may still hold a page from an
        // earlier instance.
        days = new Vector<>();
        days.clear();
        executeOnce = true;
        currentPageIs = 0;
        totalPages = 0;
        daysCategoryClicked = false;

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Forward paging wraps. With 5 pages, page 5 goes back to 1 and page 2 goes to
                    // 3. Before any page count is known both values are 0, so the request is for
                    // page 1.
                    if (currentPageIs == totalPages) {
                        currentPageIs = 1;
                        // Clearing the adapter first keeps rows from the old page from being shown
                        // or clicked while the new page loads.
                        progList.setAdapter(null);
                        new getEpgProgramListTask().execute(String.valueOf(currentPageIs), downFlow);
                    } else {
                        currentPageIs++;
                        progList.setAdapter(null);
                        new getEpgProgramListTask().execute(String.valueOf(currentPageIs), downFlow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d(TAG, "onKey: " + currentPageIs + " " + totalPages + " " + progList.getCount() + " " + progList.getSelectedItemPosition());
                    // Backward paging wraps. From page 1 with 5 pages the request is for page 5,
                    // and any other page is decremented.
                    if (currentPageIs != 1) {
                        currentPageIs--;
                        progList.setAdapter(null);
                        new getEpgProgramListTask().execute(String.valueOf(currentPageIs), upFlow);
                    } else {
                        currentPageIs = totalPages;
                        progList.setAdapter(null);
                        new getEpgProgramListTask().execute(String.valueOf(currentPageIs), upFlow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // The extras must hold a serialized Channel under "currentChannelObj"; its id and logo URL
        // are used by the fetches and by tuning.
        Bundle b = getIntent().getExtras();
        selectedChannelIs = (Channel) b.getSerializable("currentChannelObj");

        new getEpgDaysOfWeekTask().execute();

        progList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (epg != null) {
                        // Looks up the description by list position in epg.programs, which is the
                        // same list the adapter was built from, so positions match.
                        ChannelEPG.Program program = epg.programs.get(position);
                        progDescTv.setText(program.descr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        progList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ChannelEPG.Program program = progAdapter.getItem(position);

                // Only programmes with mark_archive equal to 1 can be played. Tuning makes network
                // calls, so it runs on a new thread rather than the UI thread.
                if (program != null &&
                        program.mark_archive == 1) {
                    Thread asyncTuneProgram = new Thread(new AsyncTuneRunnable(TvGuideActivity.this,
                            program.cmd, program.descr, selectedChannelIs.logoUrl(), program.name));
                    asyncTuneProgram.start();
                }
            }
        });

        dayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    DayOfWeek thisDay = days.get(position);
                    // A new day starts on page 1 with an unknown page count. Page "0" is
                    // requested, and the page the response reports is adopted because
                    // daysCategoryClicked is set.
                    currentPageIs = 1;
                    totalPages = 0;
                    currentDayDate = thisDay.f_mysql;
                    daysCategoryClicked = true;
                    Log.d(TAG, "onItemClick: " + currentDayDate);
                    progList.setAdapter(null);
                    new getEpgProgramListTask().execute("0",downFlow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        if(progList!=null){
            progList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        // Pressing down on the last row moves to the next page, with the same wrap
                        // rule as the next button.
                        int lastItemPosition = progList.getCount()-1;
                        Log.d(TAG, "onKey: "+currentPageIs+" "+totalPages);
                        Log.d(TAG, "onKey: "+lastItemPosition+" "+progList.getSelectedItemPosition());
                        if(progList.getSelectedItemPosition()==lastItemPosition){
                            if(currentPageIs==totalPages){
                                currentPageIs=1;
                                progList.setAdapter(null);
                                new getEpgProgramListTask().execute(String.valueOf(currentPageIs), downFlow);
                            } else {
                                currentPageIs++;
                                progList.setAdapter(null);
                                new getEpgProgramListTask().execute(String.valueOf(currentPageIs), downFlow);
                            }

                        }

                    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

                        Log.d(TAG, "onKey: " + currentPageIs + " " + totalPages + " " + progList.getCount() + " " + progList.getSelectedItemPosition());
                        // Pressing up on the first row moves to the previous page, with the same
                        // wrap rule as the prev button. upFlow then selects the last row of that
                        // page.
                        if (progList.getSelectedItemPosition() == 0) {
                            if (currentPageIs != 1) {
                                currentPageIs--;
                                progList.setAdapter(null);
                                new getEpgProgramListTask().execute(String.valueOf(currentPageIs), upFlow);
                            } else {
                                currentPageIs = totalPages;
                                progList.setAdapter(null);
                                new getEpgProgramListTask().execute(String.valueOf(currentPageIs), upFlow);
                            }
                        }

                    } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) { //back
                        finish();
                    }
                    // Every key is also passed to the activity's default handling, and its result
                    // decides whether the event counts as consumed.
                    return TvGuideActivity.super.onKeyDown(keyCode, event);
                }
            });
        }


    }

    /**
     * PlayerActivity reads these four extras under the keys "url", "description", "logo" and
     * "name".
     */
    protected void openPlayer(String streamUrl, String description, String logo, String name) {
        Intent playerIntent = new Intent(this, PlayerActivity.class);
        playerIntent.putExtra("url", streamUrl);
        playerIntent.putExtra("description", description);
        playerIntent.putExtra("logo", logo);
        playerIntent.putExtra("name", name);
        startActivity(playerIntent);
    }


    /**
     * Runs on a worker thread, holds the activity so it can post back to the UI thread, and keeps
     * the values needed to open the player.
     */
    class AsyncTuneRunnable implements Runnable {
        TvGuideActivity context;
        String cmd, description, logo, name;
        String streamUrl;
        boolean canceled;

        public AsyncTuneRunnable(TvGuideActivity ctx, String cmd, String description, String logo, String name) {
            this.context = ctx;
            this.cmd = cmd;
            this.description = description;
            this.logo = logo;
            this.name = name;
        }

        /**
         * Nothing in this class calls this. The flag is checked at the end of each retry loop and
         * before the player is opened, so a cancel stops any further work.
         */
        public void Cancel() {
            this.canceled = true;
        }

        @Override
        public void run() {
            streamUrl = "";
            int tries = 0;
            int retryCount = 0;
            // The first pass reuses the cached token unless there is none. A 403 from createTmpUrl
            // sets tries so the next pass fetches a new token. retryCount caps this: the first 403
            // makes it 1, which is below 2, so one retry runs; a second 403 makes it 2 and the
            // loop ends. At most two URL requests are made.
            do {
                // get a new token when retrying or when none is cached yet
                if (tries != 0 || StalkerThread.getAuth() == null) {
                    String newToken = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(newToken);
                    // credential-protected services need an extra auth before the profile is usable
                    int profile_status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), newToken, context);

                    boolean auth_ok;
                    // A profile status of 2 on a server that uses credentials needs a username and
                    // password login, and after it the profile must report 0. Any other status is
                    // accepted only when it is 0.
                    if (profile_status == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean doAuthRes = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), newToken, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        auth_ok = doAuthRes && StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), newToken, context) == 0;
                    } else {
                        // Profile is ok (0)
                        auth_ok = profile_status == 0;
                    }
                    // When authentication fails the loop ends with streamUrl still empty, and the
                    // code after the loop posts openPlayer unless the runnable was cancelled.
                    if (!auth_ok) {
                        break;
                    }
                }

                // Asks the server for a temporary "tv_archive" URL for the programme's cmd.
                // getLastError is read right after to spot a 403.
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), "tv_archive", cmd, "", "", "0", "0");
                if (StalkerProtocol.getLastError() == 403 && ++retryCount < 2)
                    tries = 1;
                else
                    tries = 0;
            } while (tries != 0 && !canceled);

            if (canceled)
                return;

            // openPlayer starts an activity, so it is posted to the UI thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.openPlayer(streamUrl, description, logo, name);
                }
            });
        }
    }

    public class getEpgProgramListTask extends AsyncTask<String, String, String> {

        /**
         * Defaults to downFlow and is replaced by params[1] on the background thread before
         * onPostExecute reads it.
         */
        String checkIsUp = downFlow;

        @Override

        protected void onPreExecute() {

            findViewById(R.id.progress_main_bar).setVisibility(View.VISIBLE);
        }


        @Override

        protected String doInBackground(String... params) {
            try {
                // params[0] is the page to request and params[1] is the direction flag, which
                // onPostExecute uses to choose the row to select. epg is a shared field that is
                // overwritten by whichever task finishes last.
                checkIsUp = params[1];
                // The channel id is sent as a string, along with the current day date and the
                // requested page. Several tasks can overlap, so the last one to finish sets epg.
                epg = StalkerProtocol.getEpgTable(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), "" + selectedChannelIs.channelId(), currentDayDate, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                epg = null;
            }

            // The result is not used; onPostExecute works only from the shared fields.
            return "";

        }


        @Override
        protected void onPostExecute(String result) {
            try {
                findViewById(R.id.progress_main_bar).setVisibility(View.GONE);
                try {
                    if (executeOnce) {
                        // The first load requests page "0", so this records the page number the
                        // response actually reports.
                        currentPageIs = epg.currentPage;
                        executeOnce = false;
                    }

                    if (daysCategoryClicked) {
                        // A reported page of 0 leaves the flag set, so a later response can still
                        // set the page.
                        if (epg.currentPage != 0) {
                            currentPageIs = epg.currentPage;
                            daysCategoryClicked = false;
                        }
                    }

                    if (progPages != null) {
                        // Rounds the page count up. With 25 items and 10 per page, 25/10 is 2 and
                        // the remainder 5 adds one, giving 3. A maxPageItems of 0 throws and is
                        // caught here, leaving totalPages unchanged.
                        totalPages = epg.totalItems/epg.maxPageItems;
                        if(epg.totalItems%epg.maxPageItems!=0){
                            totalPages+=1;
                        }
                        progPages.setText("PAGE " + currentPageIs + " OF " + totalPages + ".");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the fetch failed, epg is null. The NullPointerException here is
                // caught by the outer catch, so the list stays empty and the progress bar is
                // already hidden.
                progAdapter = new EpgProgArrayAdapter(epg.programs, TvGuideActivity.this);
                progList.setAdapter(progAdapter);
                try {
                    // Going up selects the last row, so repeated up presses continue from the
                    // bottom of the previous page.
                    if (checkIsUp.equals(upFlow)) {
                        int selectItem = progList.getCount() - 1;
                        Log.d(TAG, "onPostExecute: " + selectItem);
                        progList.setSelection(selectItem);
                        progList.requestFocus();
                    } else {
                        // selectedItem is treated as 1-based, so a value of 3 selects row index 2.
                        int selectItem = epg.selectedItem - 1;
                        progList.setSelection(selectItem);
                        progList.requestFocus();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Loads the list of days once, picks today, and then starts the first programme fetch.
     */
    public class getEpgDaysOfWeekTask extends AsyncTask<String, String, String> {

        @Override

        protected void onPreExecute() {

            findViewById(R.id.progress_main_bar).setVisibility(View.VISIBLE);
        }

        @Override

        protected String doInBackground(String... urls) {
            try {
                // Replaces the days vector. If this throws, the empty vector created in onCreate
                // stays in place and no programme fetch follows.
                days = StalkerProtocol.getEpgOfWeek(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";

        }


        @Override
        protected void onPostExecute(String result) {
            try {
                findViewById(R.id.progress_main_bar).setVisibility(View.GONE);
                dayAdapter = new EpgDaysArrayAdapter(days, TvGuideActivity.this);
                dayList.setAdapter(dayAdapter);

                // If several days are flagged as today the last one wins. If none is, position 0
                // is selected and the date stays as it was.
                for (int i = 0; i < days.size(); i++) {
                    DayOfWeek perDay = days.get(i);
                    if (perDay.today == 1) {
                        currentDayPos = i;
                        currentDayDate = perDay.getF_mysql();
                    }
                }

                dayList.setSelection(currentDayPos);

                // Requests page "0" for the chosen date, and executeOnce makes the reported page
                // the current one.
                new getEpgProgramListTask().execute("0",downFlow);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


}
