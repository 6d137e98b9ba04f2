/*
 * Runs the home screen of a portal-based TV client: it sets up a full-screen tile menu, reads the
 * device MAC address and, once a network is up, fires requests for the portal address, a scrolling
 * notice, the public IP (then coordinates, then weather), update info and a device report. A
 * self-rescheduling one-second timer drives the portal connection: when neverConnected is raised
 * and the network is up, it builds a Server and calls onConnecting, which opens WebViewActivity
 * for result 111. onActivityResult then retries the web login or starts a StalkerClient. A later
 * setConnecting(false) lets the timer read the outcome once and either show a dialog, retry, or
 * start tv-series lookup and the one-minute watchdog poll. State is shared through static
 * Constants fields and the isConnecting, isConnectRead and neverConnected flags. APKs are
 * downloaded and handed to the system installer by frontInstallApplication, after
 * WRITE_EXTERNAL_STORAGE is granted.
 */
package com.cyritor.sstptv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.sstptv.Config.Constants;
import com.cyritor.sstptv.Database.ServerDatabase;
import com.cyritor.sstptv.Models.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces so that connection, client and weather callbacks
 * (setConnecting, onConnecting, onPreExecuteConcluded, onPostExecuteConcluded) and the tile clicks
 * all land on this one instance, which owns every flag they read and write.
 */
@SuppressLint({"SimpleDateFormat", "ShowToast"})
public class HomeActivity extends Activity implements StalkerThreadListener, ServerConnectListener, WeatherTask.WeatherTaskListener, View.OnClickListener {
    // Request codes passed to requestPermissions. onRequestPermissionsResult matches the APPS,
    // UPDATE and VODSTU codes to choose which stored URL to download once storage access is
    // granted.
    private static final int APPS_REQUEST_CODE = 1122;
    private static final int UPDATE_REQUEST_CODE = 4123;
    private static final int VODSTU_REQUEST_CODE = 4328;
    private static final int IND_MAC_FORCE_UPDATE = 9113;
    static final String TAG = "HomeActivity";
    // Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
    // newer HomeActivity created by the screen-on restart is not wiped by the old one's teardown.
    static HomeActivity currentInstance;
    // Filled once in onCreate from the default display and served to other classes through
    // getScreenWidth and getScreenHeight. They stay 0 until the first onCreate runs.
    static int displayHeight;
    static int displayWidth;
    TextView macIdTv, showTime, showDate, cityTV, currentTempTV;
    boolean tabletSize;
    AlertDialog alertDialog;
    AlertDialog dialog;
    // macId is the first address returned by NetworkUtility, and serialNumber is derived from it.
    // Both stay empty if the lookup throws.
    String macId = "", serialNumber = "";
    // 24-hour time and day-month-year date taken once in onCreate and sent with the device report
    // in paramHash. They are not refreshed later.
    String marketTime = "";
    String marketDate = "";
    ImageView iconIV;
    JSONParser jParser = new JSONParser();
    // Built in addAppsAndAdds just before sendUserDataVolley is queued. getParams reads it when
    // Volley builds the request body.
    HashMap<String, String> paramHash;
    TextView watchDogMsg;
    Button watchDogBt;
    LinearLayout watchDogLay;
    RelativeLayout tvLayout, vodLayout, vodStudioLayout, tvSeriesLayout, guideLayout, serversLayout, mainBack;
    String externalIpUrl1, externalIpUrl2;
    // Raised by setConnecting(true) from onConnecting and lowered by setConnecting(false). The
    // timer handles a connection outcome only while this is false and isConnectRead is false.
    boolean isConnecting;
    Thread myThread;
    // Server built by the timer for the current attempt. onActivityResult reuses its host,
    // username, MAC and password to relaunch the web login.
    Server newServerIs;
    private List<ResolveInfo> allApps;
    // Latest download task. The Cancel button in its progress dialog cancels whatever task this
    // field holds.
    private frontInstallApplication frontinstall = null;
    // Host of the server last passed to onConnecting. The timer copies it into
    // Constants.connectedServerName after each outcome it reads.
    String connectedServerIs = "";
    String phoneInfo = "";
    int playingChannelIndex = -1;
    AppLocationService appLocationService;
    // Retry state for failed connections. Each automatic retry increments retryCount, and the
    // third sets retryAgain, so the next failure shows the Error dialog instead of retrying.
    boolean retryAgain = false;
    int retryCount = 0;
    // Download targets kept in fields because the permission callback arrives later and must know
    // which APK to fetch: updateApkUrl for UPDATE_REQUEST_CODE, externalApkUrl for
    // APPS_REQUEST_CODE.
    String updateApkUrl = "";
    String externalApkUrl = "";
    // Joined as version_sdk_sstpro_model. For example, version "2.0" on SDK 28 with model "M1"
    // gives "2.0_28_sstpro_M1".
    String deviceInfo = "";
    // Single Volley queue for every HTTP call in this activity. It is stopped in onDestroy, after
    // which queued requests are no longer dispatched.
    RequestQueue requestQueue;

    // Applies the same hide-navigation and fullscreen flags both before and after hiding the
    // action bar. It is static and takes the activity to act on, and it is called from onCreate,
    // onActivityResult and the system-UI visibility listener on tablets.
    public static void hideActionBar(Activity a) {
        a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN);    // hide status bar

        ActionBar actionBar = a.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN);    // hide status bar
    }

    // Posted once, 17 seconds after onCreate, to ask the per-MAC update endpoint whether this
    // device must update. It reuses the same dialog path as the version check. If there is no
    // network at that moment it is skipped and never rescheduled.
    Runnable forceUpdateHandler = new Runnable() {
        public void run() {
            try {
                boolean connected = isConnectingToInternet(getApplication());
                if (connected) {
                    fetchUpdateInfo(Constants.singleUserUpdateUrl + macId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Posted by the timer 2 seconds after a successful connection; each run starts a watchdog poll
    // and reposts itself 60 seconds later. The timer and onDestroy call removeCallbacks first, so
    // only one chain runs at a time.
    Handler watchDogHandler = new Handler();
    Runnable getWatchDog = new Runnable() {
        public void run() {
            try {
                new getWatchDogInfoTask().execute();
                watchDogHandler.postDelayed(getWatchDog, 60 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // On every ACTION_SCREEN_ON it relaunches HomeActivity in a fresh task, with NEW_TASK and
    // CLEAR_TASK clearing the existing stack. It is registered in onCreate and unregistered in
    // onDestroy.
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                Log.d("HomeActivity", "onReceive: screen off ho gai...");

                try {
                    Intent i = new Intent(HomeActivity.this, HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Polls connectivity every 1.2 seconds, starting 1.5 seconds after onCreate. The first time a
    // network is connected it calls addAppsAndAdds once and stops polling.
    Runnable changeMainScreen = new Runnable() {
        public void run() {
            boolean connected = isConnectingToInternet(getApplication());
            if (!connected) {
                new Handler().postDelayed(changeMainScreen, 1200);
            }
            if (connected) {
                addAppsAndAdds();
            }
        }
    };

    boolean checkDone = false;
    private List<ResolveInfo> homeApps = new LinkedList<>();


    // Tablet-only clock refresh every 20 seconds, in 12-hour form such as "07:05 PM" with a
    // weekday-first date. It stops rescheduling once onDestroy sets destroying.
    Runnable setDateTime = new Runnable() {
        public void run() {
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat sdf1 = new SimpleDateFormat("EEE, MMM dd, yyyy");

                showTime.setText(sdf.format(cal.getTime()));
                showDate.setText(sdf1.format(cal.getTime()));
                if (!destroying) {
                    new Handler().postDelayed(setDateTime, 20 * 1000);
                }

            } catch (Exception e) {
                Log.d("Bala", "Exception in setTime");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instance and the Volley queue are set before any delayed runnable or request can
        // need them.
        super.onCreate(savedInstanceState);
        currentInstance = this;
        requestQueue = Volley.newRequestQueue(this);
        // Window features must be requested before setContentView. Calling it after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_newhome);

        try {
            mainBack = findViewById(R.id.top_relative_layout);
            // Glide loads the fanart background asynchronously. A solid colour fills the layout
            // while loading or after a failure, and onLoadCleared leaves whatever background is
            // already set.
            Glide.with(this).load(R.drawable.fanart).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } catch (Exception e) {
            // Fallback when Glide throws synchronously: the same solid colour is used instead of
            // the image.
            mainBack.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        try {
            // The installed versionName is stored globally because both the update-check URL and
            // deviceInfo are built from it. On NameNotFoundException the previous value stays.
            Constants.softwareVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            deviceInfo = Constants.softwareVersion + "_" + Build.VERSION.SDK_INT + "_sstpro_" + Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Calendar cal = Calendar.getInstance();
            // Format with spaces, so 7:05 PM gives "19 : 05", and the date gives day - month -
            // year with dashes.
            SimpleDateFormat sdf = new SimpleDateFormat("HH : mm");
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd - MM - yyyy");
            marketTime = sdf.format(cal.getTime());
            marketDate = sdf1.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The isTablet resource selects the tablet behaviour: immersive flags, a visible clock and
        // ChannelsNewActivity3. Phones keep the screen on, hide the clock and use
        // MobileChannelListActivity.
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            hideActionBar(HomeActivity.this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // Resets connection state before the timer's first tick. Retries start at zero,
        // stalkerProtocolStatus -1 matches neither the expired (1) nor the inactive (2) branch,
        // and destroying is false so self-rescheduling runnables keep going.
        retryCount = 0;
        retryAgain = false;
        Constants.stalkerProtocolStatus = -1;
        destroying = false;
        Constants.checkServerAdded = false;

        watchDogMsg = findViewById(R.id.wd_msg);
        watchDogBt = findViewById(R.id.wd_bt);
        watchDogLay = findViewById(R.id.wd_layout);
        // Sends the confirmation for the current watchdog event and hides the banner at once,
        // without waiting for the background task to finish.
        watchDogBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    new sendConfirmationInfoTask().execute();
                    watchDogLay.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        macIdTv = findViewById(R.id.fmacid);

        iconIV = findViewById(R.id.weather_icon);
        currentTempTV = findViewById(R.id.cur_temp);
        cityTV = findViewById(R.id.city);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Stored in static fields so other screens can size themselves through getScreenWidth and
        // getScreenHeight.
        displayHeight = wm.getDefaultDisplay().getHeight();
        displayWidth = wm.getDefaultDisplay().getWidth();

        String[] macs;
        try {
            // Both branches take the first address and encode its colons as %3A for the serial;
            // for example "AA:BB" becomes "AA%3ABB". An empty array or null result throws inside
            // the try, which leaves macId and serialNumber empty.
            macs = NetworkUtility.getMacAddresses(this);

            if (macs.length > 1) {
                serialNumber = StalkerProtocol.generateSerial(macs[0].replace(":", "%3A"));
                macId = macs[0];
            } else {
                macId = macs[0];
                serialNumber = StalkerProtocol.generateSerial(macs[0].replace(":", "%3A"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        macIdTv.setText("" + macId);
        showTime = findViewById(R.id.showtime);
        showDate = findViewById(R.id.showdate);
        tvLayout = findViewById(R.id.tv_layout);
        vodLayout = findViewById(R.id.movies_layout);
        vodStudioLayout = findViewById(R.id.vodstudio_layout);
        tvSeriesLayout = findViewById(R.id.series_layout);
        guideLayout = findViewById(R.id.guide_layout);
        serversLayout = findViewById(R.id.servers_layout);

        tvLayout.setOnClickListener(this);
        vodLayout.setOnClickListener(this);
        vodStudioLayout.setOnClickListener(this);
        tvSeriesLayout.setOnClickListener(this);
        guideLayout.setOnClickListener(this);
        serversLayout.setOnClickListener(this);

        // Listens for the screen turning on so the receiver above can restart the home screen.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnReceiver, filter);

        // Start-up schedule: timer at 1 second (then every second), changeMainScreen at 1.5
        // seconds, and the forced update check at 17 seconds.
        new Handler().postDelayed(changeMainScreen, 1500);
        new Handler().postDelayed(timer, 1 * 1000);
        new Handler().postDelayed(forceUpdateHandler, 17 * 1000);

        // Tablets show the clock at once and refresh it through setDateTime; phones hide both
        // clock views.
        if (tabletSize) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat sdf1 = new SimpleDateFormat("EEE, MMM dd, yyyy");

            showTime.setText(sdf.format(cal.getTime()));
            showDate.setText(sdf1.format(cal.getTime()));
            new Handler().postDelayed(setDateTime, 20 * 1000);
        } else {
            showTime.setVisibility(View.GONE);
            showDate.setVisibility(View.GONE);
        }

        ServerDatabase.createInstance(this);
        // Whenever the navigation or status bar becomes visible, a re-hide is posted after 2
        // seconds. It only takes effect on tablets; phones leave the bars shown.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                        || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    // The system bars became visible; hide them again after a short delay on tablets.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (tabletSize) {
                                hideActionBar(HomeActivity.this);
                            }
                        }
                    }, 2000);
                }
            }
        });
    }

    // Fires five independent requests whose responses may arrive in any order. The portal response
    // raises neverConnected for the timer, and the public-IP chain ends in the weather display.
    // paramHash is filled before sendUserDataVolley because getParams reads it when the request is
    // built.
    public void addAppsAndAdds() {
        try {
            fetchPortalUrlVolley(Constants.getPortalUrl);
            getMainScreenInfoVolley(Constants.notifyInfoUrl);
            fetchPublicIpFromSourceOneVolley(Constants.fetchPublicIpFromFirstSource);
            fetchUpdateInfo(Constants.updateURL + Constants.softwareVersion);

            try {
                paramHash = new HashMap<>();
                paramHash.put("macid", macId);
                paramHash.put("date", marketDate);
                paramHash.put("time", marketTime);
                paramHash.put("deviceinfo", deviceInfo);
                sendUserDataVolley();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Expects a JSON object with a "url" field and opens SportsGuideActivity with it. Errors are
    // only logged, so a failed fetch leaves the tile doing nothing visible.
    private void fetchSportsGuideUrlVolley(String url) {
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jobj) {
                try {
                    String url = jobj.getString("url");
                    startActivity(new Intent(HomeActivity.this, SportsGuideActivity.class).putExtra("url", url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        });

        requestQueue.add(getRequest);
    }

    // Reads the "portal" field into Constants.connectedServerName and raises the connect flag. The
    // 10-second timeout and disabled cache make each launch ask the server again instead of
    // reusing an old answer.
    private void fetchPortalUrlVolley(String url) {
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jobj) {
                try {
                    Constants.connectedServerName = jobj.getString("portal");
                    setAndLoadServer();
                    Log.d("HomeActivity", "onResponse: " + Constants.connectedServerName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On any failure a fixed fallback portal is stored, so the timer still makes a
                // connection attempt.
                Constants.connectedServerName = "http://iptv-portal.example:8080/c/";
                setAndLoadServer();
                Toast.makeText(HomeActivity.this, "Loading ...", Toast.LENGTH_SHORT).show();

            }
        });
        getRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequest.setShouldCache(false);
        requestQueue.add(getRequest);
    }

    // Only raises neverConnected. The actual connection starts on the timer's next tick, provided
    // a network is up.
    private void setAndLoadServer() {
        neverConnected = true;
    }

    // POSTs the device report as form fields. The response body is only logged.
    private void sendUserDataVolley() {
        StringRequest sr = new StringRequest(Request.Method.POST, Constants.sendUserInfo, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("mylog", "Final Response: ");
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("mylog", "Volley error : " + error.toString());
            }
        }

        ) {
            @Override
            protected Map<String, String> getParams() {
                // With no map, Volley sends the POST without a form body.
                if (paramHash == null)
                    return null;

                Map<String, String> params = new HashMap<String, String>();
                for (String key : paramHash.keySet()) {
                    params.put(key, paramHash.get(key));
                }

                return params;
            }
        };

        requestQueue.add(sr);
    }

    // Serves both the version-based update check and the per-MAC forced check. A body of "[]"
    // means no update. Otherwise a "file" URL is stored in updateApkUrl and the user is offered a
    // download. If both checks answer, the later response replaces updateApkUrl and alertDialog.
    private void fetchUpdateInfo(String url) {
        StringRequest sr = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.trim().equals("[]")) {
                    try {
                        JSONObject jobj = new JSONObject(response);
                        updateApkUrl = jobj.getString("file");


                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            builder = new AlertDialog.Builder(HomeActivity.this, R.style.MyAlertDialogStyle);
                        } else {
                            builder = new AlertDialog.Builder(HomeActivity.this);
                        }
                        builder.setMessage("Update is available to download. Download the latest version you will get the latest features, improvements and bug fixes.\n")
                                .setCancelable(true)
                                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Downloads straight away when storage access is already
                                        // granted. Otherwise it asks with UPDATE_REQUEST_CODE,
                                        // whose result handler downloads updateApkUrl.
                                        if (hasPermissions()) {
                                            if (alertDialog.isShowing()) {
                                                alertDialog.dismiss();
                                            }
                                            frontinstall = new frontInstallApplication(HomeActivity.this);
                                            frontinstall.execute(updateApkUrl);

                                        } else {
                                            requestUpdatePerms();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (alertDialog.isShowing()) {
                                            alertDialog.dismiss();
                                        }
                                    }
                                });
                        alertDialog = builder.create();
                        // show can throw if the activity's window is gone by the time the response
                        // arrives. The exception is swallowed so the callback does not crash.
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        });
        requestQueue.add(sr);
    }

    // First of two public-IP sources. On success the trimmed IP is appended to the coordinate
    // lookup URL; on failure the second source is tried.
    private void fetchPublicIpFromSourceOneVolley(String url) {
        StringRequest sr = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    fetchLogLatVolley(Constants.fetchLogLatUrl + response.trim());
                } catch (Exception e) {
                    Log.d("Bala", "Exception in onPublicIpPostConcluded " + e.getLocalizedMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchPublicIpFromSourceTwoVolley(Constants.fetchPublicIpFromSecondSource);
            }
        });
        requestQueue.add(sr);
    }

    // Fallback IP source. If it also fails, nothing further happens and the weather area keeps its
    // layout defaults.
    private void fetchPublicIpFromSourceTwoVolley(String url) {
        StringRequest sr = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    fetchLogLatVolley(Constants.fetchLogLatUrl + response.trim());
                } catch (Exception e) {
                    Log.d("Bala", "Exception in onPublicIpPostConcluded " + e.getLocalizedMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(sr);
    }

    // Stores "lat" and "lon" as strings in Constants, then starts a WeatherRunner thread. That
    // thread only posts displayWeather back onto the UI thread.
    private void fetchLogLatVolley(String url) {
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jobj) {
                try {
                    Constants.latitude = jobj.getString("lat");
                    Constants.longitude = jobj.getString("lon");
                    Runnable r = new WeatherRunner();
                    myThread = new Thread(r);
                    myThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.d("HomeActivity", "onErrorResponse: fetchLogLatVolley");
            }
        });
        requestQueue.add(getRequest);
    }

    // Thin Runnable that calls doWork on a background thread and logs any exception.
    class WeatherRunner implements Runnable {
        public void run() {
            try {
                doWork();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Hops to the UI thread before displayWeather, because the weather task is created and
    // executed from there.
    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    displayWeather(HomeActivity.this);

                } catch (Exception e) {
                    Log.d("Bala", "Exception in dowork" + e.getLocalizedMessage());
                }
            }
        });
    }

    // Chooses the coordinates for the weather URL, which looks like weatherURL +
    // "lat=12.3&lon=45.6&APPID=" + APPID. On M and later it always uses the IP-derived
    // coordinates. Below M it prefers a GPS fix when the GPS provider is enabled and falls back to
    // the IP coordinates when there is no fix or GPS is off. The result arrives in
    // onPostExecuteConcluded.
    public void displayWeather(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {

                String lat = Constants.latitude;
                String lon = Constants.longitude;
                String urlWeather = Constants.weatherURL + "lat=" + lat + "&lon=" + lon + "&APPID=" + Constants.APPID;
                Log.d("HomeActivity", "displayWeather: ");
                WeatherTask tas = new WeatherTask();
                tas.setListener(this);
                tas.execute(urlWeather);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (displayGpsStatus()) {
                Log.d("Bala", "in if of display weather");
                try {
                    appLocationService = new AppLocationService(context);
                    Location gpsLocation = appLocationService.getLocation();
                    if (gpsLocation != null) {
                        double latitude = gpsLocation.getLatitude();
                        double longitude = gpsLocation.getLongitude();
                        String urlWeather = Constants.weatherURL + "lat=" + latitude + "&lon=" + longitude + "&APPID=" + Constants.APPID;
                        WeatherTask tas = new WeatherTask();
                        tas.setListener(this);
                        tas.execute(urlWeather);
                    } else {
                        Log.d("Bala", "in inner else of display weather");
                        try {
                            String lat = Constants.latitude;
                            String lon = Constants.longitude;
                            String urlWeather = Constants.weatherURL + "lat=" + lat + "&lon=" + lon + "&APPID=" + Constants.APPID;
                            WeatherTask tas = new WeatherTask();
                            tas.setListener(this);
                            tas.execute(urlWeather);

                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Bala", "Exception in display weather in if");
                }

            } else {
                Log.d("Bala", "in else of display weather");
                try {
                    String lat = Constants.latitude;
                    String lon = Constants.longitude;
                    String urlWeather = Constants.weatherURL + "lat=" + lat + "&lon=" + lon + "&APPID=" + Constants.APPID;
                    WeatherTask tas = new WeatherTask();
                    tas.setListener(this);
                    tas.execute(urlWeather);

                } catch (Exception e) {
                    Log.d("Bala", "Exception in display weather in else");
                }
            }
        }
    }

    // A null result is ignored. Otherwise the raw JSON is cached in Constants.weatherObj, and
    // runOnUiThread makes the view update valid whichever thread delivers the callback.
    @Override
    public void onPostExecuteConcluded(String result) {
        if (result != null) {
            Constants.weatherObj = result;
            runOnUiThread(new Runnable() {
                public void run() {
                    updateWeatherResult(result);
                }
            });

        }
    }

    // The icon comes from "image_str": the exact value "iconNotFound" selects a bundled drawable
    // named "a" plus "image_code" (code "10" gives "a10"), and any other value is decoded as a
    // Base64 bitmap. A differently cased "iconNotFound" passes the outer test but not the inner
    // one, so the icon stays unchanged. If "weather" is null, the method returns after the icon
    // and leaves city and temperature untouched.
    public void updateWeatherResult(String weatherResult) {
        try {
            Log.d("HomeActivity", "Update weather: " + weatherResult);
            JSONObject weatherJson = new JSONObject(weatherResult);
            if (!weatherJson.isNull("image_str")) {
                String image_str = (String) weatherJson.get("image_str");
                if (image_str.equalsIgnoreCase("iconNotFound")) {
                    if (image_str.equals("iconNotFound")) {
                        Resources res = this.getBaseContext().getResources();

                        String image_code = (String) weatherJson.get("image_code");
                        image_code = "a" + image_code;
                        int resID = getResources().getIdentifier(image_code, "drawable", "com.cyritor.sstptv");
                        // getIdentifier returns 0 when no drawable has that name, so an unknown
                        // code leaves the previous icon.
                        if (resID != 0) {
                            Drawable drawable = res.getDrawable(resID);
                            iconIV.setImageDrawable(drawable);
                        }

                    }
                } else {

                    byte[] imageAsBytes = Base64.decode(image_str, Base64.DEFAULT);
                    Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                    iconIV.setImageBitmap(bm);
                }
            }
            if (weatherJson.isNull("weather")) {
                return;
            }

            cityTV.setText((String) weatherJson.get("location"));
            currentTempTV.setText((String) weatherJson.get("current_temp"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Puts the "info" text into the scrolling banner. setSelected(true) is what lets a marquee
    // TextView scroll without focus.
    private void getMainScreenInfoVolley(String url) {
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jobj) {
                try {
                    TextView scrollTextTv = findViewById(R.id.scrollText);
                    scrollTextTv.setSelected(true);
                    String scrollString = jobj.getString("info");
                    scrollTextTv.setText(scrollString);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        requestQueue.add(getRequest);
    }

    // Looks through launcher activities for a package whose name starts with applicationName; for
    // example "com.foo" also matches "com.foo.player". It launches the match if found. Otherwise
    // it stores the URL and downloads it, or asks for storage access with APPS_REQUEST_CODE, whose
    // handler downloads externalApkUrl.
    public void installExternalApp(String applicationName, String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> allApps = getPackageManager().queryIntentActivities(intent, 0);

        // find an installed launcher app whose package starts with the given name
        ResolveInfo app = findMyApp(allApps, applicationName);

        if (app != null) {
            Log.d("Bala", "app package name is: " + app.toString());
            Intent i = getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
            startActivity(i);

        } else {
            try {
                externalApkUrl = url;
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(HomeActivity.this);
                    frontinstall.execute(url);
                } else {
                    requestAppsPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Dispatches the home tiles. Series opens only when StalkerThread has an auth value and
    // Constants.hasTvSeries is true; otherwise a toast says the section is empty. Guide first
    // fetches its URL and opens the guide from the response.
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.tv_layout:
                    try {
                        loadChannels();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.movies_layout:
                    try {
                        loadMovies();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.vodstudio_layout:
                    try {
                        Intent intent = new Intent(this, AppInstallListNewActivity.class);
                        startActivityForResult(intent, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.series_layout:
                    try {
                        if (StalkerThread.getAuth() != null && Constants.hasTvSeries) {
                            loadSeries();
                        } else {
                            Toast.makeText(this, "Section Is Empty...", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.guide_layout:
                    try {
                        fetchSportsGuideUrlVolley(Constants.getSportGuideInfoUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.servers_layout:
                    try {
                        Intent i = new Intent(HomeActivity.this, SettingActivity.class);
                        startActivityForResult(i, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same lookup as installExternalApp, but a found app is started for result. When storage
    // access must first be requested, the granted path downloads Constants.vodStudioApkUrl, not
    // the url argument.
    public void installVodStudioApp(String applicationName, String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> allApps = getPackageManager().queryIntentActivities(intent, 0);

        // find an installed launcher app whose package starts with the given name
        ResolveInfo app = findApp(allApps, applicationName);

        if (app != null) {
            Intent i = getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
            startActivityForResult(i, 0);

        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(HomeActivity.this);
                    frontinstall.execute(url);
                } else {
                    requestVodStuPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Launches the first launcher package matching the prefix with request code 9808.
    // onActivityResult only acts on 111, so this result only triggers the tablet re-hide.
    public void openFileExolorerApp(String applicationName) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> allApps = getPackageManager().queryIntentActivities(intent, 0);

        // find an installed launcher app whose package starts with the given name
        ResolveInfo app = findMyApp(allApps, applicationName);

        if (app != null) {
            Intent i = getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
            startActivityForResult(i, 9808);

        } else {
            Toast.makeText(this, "Application Not Found", Toast.LENGTH_SHORT).show();
        }
    }

    // Each request method asks for WRITE_EXTERNAL_STORAGE under its own code and does nothing
    // below M, where runtime requests do not exist.
    @TargetApi(Build.VERSION_CODES.M)
    private void requestVodStuPerms() {
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, VODSTU_REQUEST_CODE);
        }
    }

    private void requestIndForceUpdatePerms() {
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, IND_MAC_FORCE_UPDATE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestUpdatePerms() {
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, UPDATE_REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAppsPerms() {
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, APPS_REQUEST_CODE);
        }
    }

    // Returns false at the first permission not granted. The array holds a single entry, so this
    // is one storage check.
    private boolean hasPermissions() {
        String[] per = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int res;
        for (String info : per) {
            res = checkCallingOrSelfPermission(info);
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Only the first grant result is read, matching the single permission requested. On denial, a
    // toast appears only while the system would still show a rationale, that is, when the user did
    // not choose to stop being asked.
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == APPS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                frontinstall = new frontInstallApplication(HomeActivity.this);
                frontinstall.execute(externalApkUrl);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (requestCode == UPDATE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                frontinstall = new frontInstallApplication(HomeActivity.this);
                frontinstall.execute(updateApkUrl);

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (requestCode == VODSTU_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                frontinstall = new frontInstallApplication(HomeActivity.this);
                frontinstall.execute(Constants.vodStudioApkUrl);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    // Downloads an APK with a progress dialog into the app's files/download/app.apk, then opens
    // the system installer. doInBackground returns the folder path on success, "shut" when the
    // server gives no length, and null on any exception; onPostExecute turns the last two into a
    // toast.
    class frontInstallApplication extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        Context icont;

        public frontInstallApplication(Context context) {
            this.icont = context;
        }

        @Override
        protected void onPreExecute() {
            // Progress runs from 0 to 100 and is fed by onProgressUpdate. The dialog is not
            // cancelable by back, so the Cancel button is the only way out.
            dialog = new ProgressDialog(icont);
            dialog.setMessage("Downloading Application..");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // cancel(true) makes isCancelled true. The copy loop then breaks and skips the
                    // install, and AsyncTask calls onCancelled instead of onPostExecute.
                    frontinstall.cancel(true);
                }
            });
            try {
                dialog.show();
            } catch (Exception e) {
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... surl) {
            try {
                URL url = new URL(surl[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // getContentLength is -1 when the size is unknown. The task stops with "shut"
                // because the percentage below divides by this length.
                int lengthOfFile = urlConnection.getContentLength();

                if (lengthOfFile == -1) {
                    return "shut";
                }

                String PATH = getFilesDir() + "/download/";
                Log.d("app Path", PATH);
                File file = new File(PATH);
                file.mkdirs();
                // Before Android N the installer reads the apk itself: it may pass this folder and
                // read the file, and no other app may write either.
                file.setExecutable(true, false);
                File outputFile = new File(file, "app.apk");
                // An earlier download is removed so the new file replaces it rather than mixing
                // with it.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                long total = 0;

                while ((len1 = is.read(buffer)) != -1) {
                    if (this.isCancelled()) {
                        break;
                    }
                    total += len1;
                    // Percent of bytes so far, computed in long so total * 100 cannot overflow
                    // int. For example, 512000 of 1024000 bytes gives 50.
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();
                // Made readable to every app so that, before N, the installer can open it through
                // the file URI.
                outputFile.setReadable(true, false);

                // install code
                if (!isCancelled()) {
                    Uri builtUri;
                    // From N on, file URIs handed to another app throw, so a FileProvider content
                    // URI with a read grant is used. The authority string must match the provider
                    // declared for this app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        builtUri = FileProvider.getUriForFile(HomeActivity.this, "com.cyritor.sstptv.provider", outputFile);
                        intent.setDataAndType(builtUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {

                        builtUri = Uri.fromFile(outputFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(builtUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                return PATH;

            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Runs instead of onPostExecute after cancel, so the progress dialog is closed here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("Bala", "exception in oncancelled of asynk " + e.getLocalizedMessage());
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Values arrive as strings from publishProgress, such as "50", and are parsed back to
            // int.
            dialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("Bala", "Exception in on post execute . " + e.getLocalizedMessage());
            }
            // A non-empty result other than "null" is either the path (success, no message) or
            // "shut" (toast). A null or empty result also shows the toast.
            if (result != null && !result.equalsIgnoreCase("null") && !result.isEmpty()) {
                if (result != null && result.equals("shut")) {
                    Toast.makeText(icont, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(icont, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Returns the first entry, in the order the package manager listed them, whose package name
    // starts with applicationName, or null when none does.
    private ResolveInfo findMyApp(List<ResolveInfo> allApps, String applicationName) {
        ResolveInfo returnApp = null;
        for (int i = 0; i < allApps.size(); i++) {
            ResolveInfo app = allApps.get(i);
            if ((app.activityInfo.packageName).startsWith(applicationName)) {
                returnApp = app;
                break;
            }
        }
        return returnApp;
    }

    public List<ResolveInfo> getAllApps() {
        return allApps;
    }

    // Same prefix search as findMyApp. It is used by installVodStudioApp.
    private ResolveInfo findApp(List<ResolveInfo> allApps, String applicationName) {
        ResolveInfo returnApp = null;
        for (int i = 0; i < allApps.size(); i++) {
            ResolveInfo app = allApps.get(i);
            if ((app.activityInfo.packageName).startsWith(applicationName)) {
                returnApp = app;
                break;
            }
        }
        return returnApp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Bala", "in onresume of home");
        checkDone = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Bala", "in onpause of home");

    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("Bala", "in onstop of home");

    }

    /**
     * Function to check GPS status
     */
    public Boolean displayGpsStatus() {
        // Reads whether the GPS provider is enabled. displayWeather calls it only below M.
        ContentResolver contentResolver = getBaseContext().getContentResolver();
        boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
        if (gpsStatus) {
            return true;

        } else {
            return false;
        }
    }


    // Code 111 is the WebViewActivity login. A cancelled result hides the spinner. An empty ajax
    // loader relaunches the login while ajaxRetry++ < 3, so values 0, 1 and 2 relaunch. At 3 the
    // comparison fails but still increments, the StalkerClient starts anyway, and ajaxRetry resets
    // to 0. A non-empty loader starts the client at once.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111) {
            Log.d("HomeActivity", "onActivityResult: DONE " + requestCode + " " + resultCode);
            if (resultCode == WebViewActivity.RESULT_CANCELLED) {
                findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                Toast.makeText(HomeActivity.this, "Connection Cancelled.", Toast.LENGTH_SHORT).show();
            } else {
                Log.d("HomeActivity", "onActivityResult: DONE " + StalkerProtocol.getAjaxLoader().isEmpty());
                if (StalkerProtocol.getAjaxLoader().isEmpty()) {
                    if (ajaxRetry++ < 3) {
                        Intent myintent = new Intent(HomeActivity.this, WebViewActivity.class);
                        String server = newServerIs.getHost();
                        if (!server.startsWith("http://")) {
                            server = "http://" + server;
                        }
                        myintent.putExtra("portalUrl", server);
                        myintent.putExtra("user", newServerIs.getUsername());
                        myintent.putExtra("mac", newServerIs.getMac());
                        myintent.putExtra("pass", newServerIs.getPassword());
                        startActivityForResult(myintent, 111);
                    } else {
                        // The activity is both the context and the listener, so the client's
                        // connection callbacks return to setConnecting and the other listener
                        // methods here.
                        StalkerClient client = new StalkerClient(HomeActivity.this, HomeActivity.this);
                        client.start();
                        ajaxRetry = 0;
                    }
                } else {
                    StalkerClient client = new StalkerClient(HomeActivity.this, HomeActivity.this);
                    client.start();
                    ajaxRetry = 0;
                }
            }
        }

        // After any child activity returns, tablets re-apply the immersive flags, which the child
        // may have changed.
        if (tabletSize) {
            hideActionBar(HomeActivity.this);
        }
    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingActivity.class);

        startActivityForResult(intent, 0);
    }

    // Clearing isConnectRead lets the timer read the next outcome once. When connecting ends,
    // timer is run at once on the UI thread so the result is handled without waiting for its next
    // scheduled tick.
    @Override
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
        isConnectRead = false;
        if (!isConnecting) {
            runOnUiThread(timer);
        }
    }

    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    // Picks the channel list for the device class, with an empty "lastPlay" so no channel is
    // preselected.
    void loadChannels() {
        if (tabletSize) {
            Intent intent = new Intent(this, ChannelsNewActivity3.class);
            intent.putExtra("lastPlay", "");
            startActivityForResult(intent, 0);

        } else {
            Intent intent = new Intent(this, MobileChannelListActivity.class);
            intent.putExtra("lastPlay", "");
            startActivityForResult(intent, 0);
        }
    }

    void loadMovies() {
        Intent intent = new Intent(this, MoviesActivity.class);
        startActivityForResult(intent, 0);
    }

    void loadSeries() {
        Intent intent = new Intent(this, TvSeriesActivity.class);
        startActivityForResult(intent, 0);
    }




    private Boolean exit = false;

    // First press shows a toast and arms exit for 3 seconds. A second press within that window
    // finishes the activity, and afterwards the flag resets.
    @Override
    public void onBackPressed() {
        if (exit) {
            finish(); // finish activity
        } else {
            Toast.makeText(this, "Press Back again to Exit.",
                    Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);

        }
    }

    // Set in onDestroy. timer and setDateTime check it before rescheduling themselves, which ends
    // their chains.
    boolean destroying = false;

    // Tears down what onCreate and the timer started: the watchdog chain, the Volley queue, the
    // static instance (only if it is still this one) and the screen-on receiver.
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroying = true;
        watchDogHandler.removeCallbacks(getWatchDog);
        requestQueue.stop();
        if (currentInstance == this) {
            currentInstance = null;
        }
        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
        }


        Log.d("Bala", "in ondestory of home");

    }


    // Main connection loop, run every second. First, when a network is up and neverConnected is
    // set, it connects to the stored portal. Then, once a finished attempt is unread, it shows the
    // outcome: an expired-account dialog, an automatic retry, an error dialog, an inactive-account
    // dialog, or on success it starts the tv-series lookup and the watchdog.
    Runnable timer = new Runnable() {
        public void run() {
            try {
                Boolean con = isConnectingToInternet(getApplication());
                // neverConnected is cleared before connecting, so the next tick does not start a
                // second attempt while this one runs.
                if (con && neverConnected) {
                    neverConnected = false;
                    // Host and name are both the portal address, and the MAC is this device's.
                    // Credentials are cleared so the web login uses only the MAC.
                    newServerIs = new Server(1, Constants.connectedServerName, Constants.connectedServerName, macId);
                    newServerIs.clearCredential();
                    newServerIs.setActive(true);
                    onConnecting(newServerIs);
                }

                // Runs once per finished attempt. isConnectRead is set right away so later ticks
                // skip this block until setConnecting clears it again.
                if (!isConnecting && !isConnectRead) {
                    findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                    isConnectRead = true;
                    if (StalkerProtocol.getLastError() != 0) {
                        if (Constants.stalkerProtocolStatus == 1) {
                            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                            alertDialog.setTitle("Account Expired");
                            alertDialog.setMessage("Please contact Example TV Support 555-0100.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });
                            try {
                                alertDialog.show();
                            } catch (Exception e) {

                            }
                        } else {
                            // Failure retries, traced: failures 1 to 3 each raise retryCount (1,
                            // 2, 3) and re-arm the flags after 1 second, so the next tick
                            // reconnects, and the third sets retryAgain. Failure 4 shows the Error
                            // dialog. Its Connect Again button re-arms the same flags but leaves
                            // retryAgain set, so each later failure goes straight back to this
                            // dialog.
                            if (!retryAgain) {
                                findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        retryCount++;
                                        if (retryCount == 3) {
                                            retryAgain = true;
                                        }
                                        // isConnectRead true keeps the outcome block closed until
                                        // the new attempt's setConnecting(false); neverConnected
                                        // true triggers that new attempt on the next tick.
                                        isConnecting = false;
                                        isConnectRead = true;
                                        neverConnected = true;
                                    }
                                }, 1000);
                                Toast.makeText(HomeActivity.this, "Please wait.", Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                                alertDialog.setTitle("Error");
                                alertDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Connect Again", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        isConnecting = false;
                                        isConnectRead = true;
                                        neverConnected = true;
                                    }
                                });
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                    }
                                });
                                try {
                                    alertDialog.show();
                                } catch (Exception e) {

                                }
                            }

                        }

                    } else {
                        if (Constants.stalkerProtocolStatus == 2) {
                            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                            alertDialog.setTitle("You account is not active");
                            alertDialog.setMessage("Please contact Example TV Support 555-0100.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });
                            try {
                                alertDialog.show();
                            } catch (Exception e) {

                            }
                        } else {
                            // Success path: the series lookup runs in the background and a
                            // preference is marked on the first success. The watchdog chain is
                            // restarted 2 seconds later, with removeCallbacks preventing a
                            // duplicate chain.
                            try {
                                new getTvSeriesInfo().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            SharedPreferences preferences = HomeActivity.this.getSharedPreferences("Preferences", MODE_PRIVATE);
                            String firstTimeValue = preferences.getString("ounce", "");

                            if (!firstTimeValue.equals("good")) {
                                SharedPreferences.Editor editor = getSharedPreferences("Preferences", MODE_PRIVATE).edit();
                                editor.putString("ounce", "good");
                                editor.commit();
                            }
                            watchDogHandler.removeCallbacks(getWatchDog);
                            watchDogHandler.postDelayed(getWatchDog, 2000);

                        }

                    }
                    // Runs for every outcome read, success or not, so the global name follows the
                    // host last passed to onConnecting.
                    Constants.connectedServerName = connectedServerIs;
                    Log.d("Bala", "Connected Server in home is " + Constants.connectedServerName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reschedules outside the try, so an exception in one tick does not stop the loop.
            // Only onDestroy's flag ends it.
            if (!destroying) {
                new Handler().postDelayed(timer, 1 * 1000);
            }

        }
    };

    // Counts web-login relaunches in onActivityResult and is reset to 0 whenever the client is
    // started.
    int ajaxRetry = 0;
    // isConnectRead starts true so the timer ignores outcomes until a first attempt finishes.
    // neverConnected starts false until the portal address response (or its fallback) raises it.
    boolean isConnectRead = true;
    boolean neverConnected = false;

    @Override
    public void onPreExecuteConcluded() {

    }

    @Override
    public void onConnecting(Server server) {
        StalkerThread.setServer(server);

        ChannelManager.clearAll();
        Channel.clear();

        Intent myintent = new Intent(HomeActivity.this, WebViewActivity.class);
        String portalUrl = server.getHost();
        if (!(portalUrl.startsWith("http://") || portalUrl.startsWith("https://"))) {
            portalUrl = "http://" + portalUrl;
        }
        myintent.putExtra("portalUrl", portalUrl);
        myintent.putExtra("user", server.getUsername());
        myintent.putExtra("mac", server.getMac());
        myintent.putExtra("pass", server.getPassword());
        Log.d("HomeActivity", "onConnecting: Cleared...." + portalUrl + " " + server.getUsername() + " " + server.getMac());
        startActivityForResult(myintent, 111);
        setConnecting(true);
        findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        connectedServerIs = server.host;
        Constants.checkServerAdded = true;
    }

    // Returns the live home screen, or null after it is destroyed and before another is created.
    public static HomeActivity getInstance() {
        return currentInstance;
    }

    // True when any network the system lists is in CONNECTED state. It is false when the service
    // or the list is unavailable.
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void changeNetworkImage(String url) {

    }

    // Background series-category check against the current portal, using StalkerThread's MAC, host
    // and auth. The returned string is not used.
    public class getTvSeriesInfo extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.testTvSeriesCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    // Sends the confirmation for the current event id, then clears the stored message, event id
    // and status. If the send throws, the fields are kept and the banner can appear again on the
    // next poll.
    public class sendConfirmationInfoTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.sendWatchDogInfo(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), Constants.deviceEventId);
                Constants.deviceMessage = "";
                Constants.deviceEventId = "";
                Constants.deviceMessageStatus = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }


    // Polls the portal's watchdog in the background. onPostExecute then reads the Constants
    // message fields on the UI thread.
    public class getWatchDogInfoTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.getWatchDogInfo(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The banner is shown when the status is not "0" and there is a message. It is
                // never hidden here, only by the confirmation button.
                if (!Constants.deviceMessageStatus.equals("0") && !Constants.deviceMessage.isEmpty()) {
                    if (watchDogLay != null) {
                        watchDogMsg.setText(Constants.deviceMessage);
                        if (watchDogLay.getVisibility() == View.GONE) {
                            watchDogLay.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
