package com.cyritor.sstptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import com.cyritor.sstptv.Config.Constants;
import com.cyritor.sstptv.Database.ServerDatabase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import stubs.StubServer;

/**
 * Runs the app in Robolectric against the stand-ins, playing Android's part: it starts the
 * activities the app asks for and loads the portal page in WebViewActivity's WebView.
 */
public abstract class AppRun {
    protected StubServer stub;
    protected final List<Intent> started = new ArrayList<>();
    protected HomeActivity home;
    protected ActivityController<HomeActivity> homeController;
    /** Whether the user presses Back on the portal page instead of letting it load. */
    protected boolean backOnPortalPage;

    @Before
    public void startStub() throws Exception {
        stub = new StubServer();
        pointAt(stub.base());
        // Static state outlives a test in the same JVM, so every static field the app keeps is
        // reset before each test.
        StalkerThread.setAuth(null);
        StalkerThread.setMac(null);
        StalkerProtocol.ajaxLoader = "";
        StalkerProtocol.setLastError(0);
        Constants.hasTvSeries = false;
        Constants.deviceMessage = "";
        Constants.deviceMessageStatus = "";
        ChannelManager.clearAll();
        // Each test has its own storage: the app's single database and FileProvider's roots must
        // not be the last test's.
        Field instance = ServerDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopStub() {
        // The app's background work ends against this test's stand-in, not in the next test.
        waitFor(AppRun::appIdle, 20);
        stub.stop();
    }

    /** Whether no thread but the test's own runs the app's code. */
    static boolean appIdle() {
        // Any other thread with a frame in the app's package counts as busy. The test classes
        // share that package, so a test frame on another thread counts too.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.cyritor.sstptv.")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Waits until the app's threads have ended, while the app's clock and main thread stand still. */
    static void awaitAppThreads() throws InterruptedException {
        // The first 300 ms let newly started work reach its thread. After that come up to 100
        // checks 100 ms apart, about 10 s, and it returns whether idle or not.
        Thread.sleep(300);
        for (int i = 0; i < 100 && !appIdle(); i++) {
            Thread.sleep(100);
        }
    }

    /** Points the app's service addresses at the stand-in. */
    public static void pointAt(String base) {
        Constants.getPortalUrl = base + "/portal";
        Constants.notifyInfoUrl = base + "/info";
        Constants.sendUserInfo = base + "/userinfo";
        Constants.updateURL = base + "/update/";
        Constants.singleUserUpdateUrl = base + "/update/mac/";
        Constants.getSportGuideInfoUrl = base + "/sportsguide";
        Constants.vodStudioApkUrl = base + "/apk/vodstudio.apk";
        Constants.appApkUrl = base + "/apk/";
        Constants.fetchPublicIpFromFirstSource = base + "/ip1";
        Constants.fetchPublicIpFromSecondSource = base + "/ip2";
        Constants.fetchLogLatUrl = base + "/geo/";
        Constants.weatherURL = base + "/weather?";
        Constants.weatherIconUrl = base + "/img/w/";
    }

    public static String deviceMac() {
        return NetworkUtility.getMacAddresses(RuntimeEnvironment.getApplication())[0];
    }

    protected HomeActivity startHome() {
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        return home;
    }

    /** Starts the home screen on an active account and waits until it has connected. */
    protected HomeActivity connectActive() {
        // Status 0 connects at once; the tests use 1 for an expired account and 2 for one needing
        // a login.
        stub.portal.addAccount(deviceMac(), 0, "", "");
        startHome();
        if (!connected()) {
            throw new AssertionError("not connected");
        }
        return home;
    }

    /** Waits for the app to start the given activity, then creates it as Android would. */
    protected <T extends Activity> T open(Class<T> activity) {
        if (!waitFor(() -> !startedOf(activity).isEmpty(), 20)) {
            throw new AssertionError(activity.getSimpleName() + " not started");
        }
        List<Intent> intents = startedOf(activity);
        // The latest start is consumed, so a second open of the same class waits for a new start.
        started.remove(intents.get(intents.size() - 1));
        return Robolectric.buildActivity(activity, intents.get(intents.size() - 1)).setup().get();
    }

    /** Checks that the home screen asked for the storage permission, and grants it. */
    protected void grantRequestedStorage() {
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Fails unless storage was the first permission asked for. The grant is handed back
        // directly, as Android would after the user agrees.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The install intent the app started, or null. */
    protected Intent installIntent() {
        collectStarted();
        for (Intent i : started) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** That the apk at the given path of the back end was saved and its install started. */
    protected void assertInstallStarted(String apkPath) throws IOException {
        if (!waitFor(() -> installIntent() != null, 20)) {
            throw new AssertionError("no install started");
        }
        Intent install = installIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is offered through the app's FileProvider authority, not as a file path.
        assertEquals("com.cyritor.sstptv.provider", install.getData().getAuthority());
        // in the app's own storage, where no other app can replace it
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download/app.apk");
        // The back end answers "apk " plus the requested path, which shows which file was
        // downloaded.
        assertEquals("apk " + apkPath, new String(Files.readAllBytes(apk.toPath())));
    }

    /** Lets the looper run, as time passes, until the condition holds or the time is up. */
    protected boolean waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The limit is wall-clock time. The app's clock moves 200 ms a round, so it can run
            // well ahead of the real seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            collectStarted();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt counts as the condition not met.
                return false;
            }
        }
        return false;
    }

    void collectStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedActivity()) != null) {
            started.add(intent);
        }
        // Before startHome there is no activity whose for-result starts can be read.
        if (home == null) {
            return;
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(home).getNextStartedActivityForResult()) != null) {
            // Only request code 111 is answered, with the portal page; other for-result starts are
            // drained and dropped.
            if (forResult.requestCode == 111) {
                openPortalPage(forResult.intent, backOnPortalPage);
            }
        }
    }

    /** The intents of the activities started so far whose class is the given one. */
    protected List<Intent> startedOf(Class<?> activity) {
        collectStarted();
        List<Intent> found = new ArrayList<>();
        for (Intent i : started) {
            // Intents without a component never match.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                found.add(i);
            }
        }
        return found;
    }

    /**
     * Opens WebViewActivity as Android would, loads its page for real and hands its result back to
     * the home screen; with back, the user presses Back on it instead.
     */
    protected void openPortalPage(Intent intent, boolean back) {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity web = controller.get();
        if (back) {
            web.onBackPressed();
        } else {
            WebView view = web.findViewById(R.id.webView);
            WebViewClient client = shadowOf(view).getWebViewClient();
            String url = shadowOf(view).getLastLoadedUrl();
            try {
                // Only a failure to connect counts as an error; any HTTP status counts as loaded.
                // The error is reported before onPageFinished, so the activity sees it first.
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.getResponseCode();
            } catch (Exception e) {
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
            }
            client.onPageFinished(view, url);
        }
        // Delivers what the activity set, as Android would through onActivityResult.
        shadowOf(home).receiveResult(intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    /** Waits until the home screen's connecting has ended, with the outcome it shows. */
    protected boolean connected() {
        // All three must hold, for up to 30 s: the indicator hidden, the connect read, and no
        // connect running.
        return waitFor(() -> home.findViewById(R.id.connecting_indicator).getVisibility() == View.GONE
                && home.isConnectRead && !home.isConnecting, 30);
    }

    /** The title of the dialog shown last, or null when none shows. */
    protected static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // A showing dialog without a title view gives "", so null means only that none shows.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows a list shows, as text. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A list with no adapter gives no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }
}
