package com.cyritor.sstptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.cyritor.sstptv.Config.Constants;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeInfoTest extends AppRun {

    @Test
    public void tickerAndUserData() {
        startHome();
        assertTrue(waitFor(() -> text(home, R.id.scrollText).startsWith("Welcome to SST Pro TV."), 10));
        assertTrue(waitFor(() -> !stub.backend.received.isEmpty(), 10));
        // The first form the back end receives is the user info sent at start.
        Map<String, String> form = stub.backend.received.get(0);
        assertEquals(deviceMac(), form.get("macid"));
        assertTrue(form.get("deviceinfo").contains("_sstpro_"));
        assertNotNull(form.get("date"));
        assertNotNull(form.get("time"));
        // The back end's update list is empty ("[]"), so no update dialog shows.
        assertNull("no update on []", ShadowDialog.getLatestDialog());
    }

    @Test
    public void weatherShowsCityTemperatureAndIcon() {
        startHome();
        // The city shows only after the public IP, geo and weather lookups, so 20 s is allowed.
        assertTrue(waitFor(() -> text(home, R.id.city).equals("London"), 20));
        // The rounded Celsius value of the back end's kelvin reading.
        assertEquals("11°C", text(home, R.id.cur_temp));
        assertNotNull(((ImageView) home.findViewById(R.id.weather_icon)).getDrawable());
    }

    @Test
    public void weatherUsesSecondIpSourceWhenFirstFails() {
        // Only the first IP source is broken; the city still appears, so the second source is
        // used.
        Constants.fetchPublicIpFromFirstSource = stub.base() + "/no-such-service";
        startHome();
        assertTrue(waitFor(() -> text(home, R.id.city).equals("London"), 20));
    }

    AlertDialog updateDialog() {
        // This latestVersion makes the update dialog appear, as the wait below checks.
        stub.backend.settings.put("latestVersion", "9.0");
        startHome();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlertDialog dialog = updateDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertInstallStarted("/apk/sstptv.apk");
    }

    @Test
    public void updateAsksForStoragePermissionThenGoesOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlertDialog dialog = updateDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, so the permission request exists before it is granted.
        shadowOf(Looper.getMainLooper()).idle();
        grantRequestedStorage();
        assertInstallStarted("/apk/sstptv.apk");
    }

    @Test
    public void updateCancelCloses() {
        AlertDialog dialog = updateDialog();
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> !dialog.isShowing(), 5));
        // Two more seconds give a late download time to start before checking that none did.
        waitFor(() -> false, 2);
        assertNull(installIntent());
    }

    /** The Guide tile's start of the sports guide, with the back end's page. */
    Intent guideIntent() {
        startHome();
        home.findViewById(R.id.guide_layout).performClick();
        assertTrue(waitFor(() -> !startedOf(SportsGuideActivity.class).isEmpty(), 10));
        Intent intent = startedOf(SportsGuideActivity.class).get(0);
        // The guide's address is the back end's page, passed as the "url" extra.
        assertEquals(stub.base() + "/sports.html", intent.getStringExtra("url"));
        return intent;
    }

    SportsGuideActivity openGuide() {
        return Robolectric.buildActivity(SportsGuideActivity.class, guideIntent()).setup().get();
    }

    @Test
    public void guideTileOpensSportsPage() {
        SportsGuideActivity guide = openGuide();
        assertEquals(stub.base() + "/sports.html", shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void sportsGuideMenuTogglesFocusAndBackWalksHistory() {
        SportsGuideActivity guide = openGuide();
        WebView view = guide.findViewById(R.id.webView);
        // Menu toggles whether the page can take focus: on, then off.
        guide.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(view.isFocusable());
        guide.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(view.isFocusable());

        // a link followed in the page
        shadowOf(view).pushEntryToHistory(stub.base() + "/sports.html");
        shadowOf(view).pushEntryToHistory(stub.base() + "/sports.html#tonight");
        // With history to go back to, Back goes back once instead of finishing. The second Back
        // finds none and finishes.
        guide.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(guide.isFinishing());
        guide.onBackPressed();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void sportsGuideOfflineShowsMessage() {
        Intent intent = guideIntent();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the page is not loaded and an offline message is shown in its
        // place.
        shadowOf(cm).setActiveNetworkInfo(null);
        SportsGuideActivity guide = Robolectric.buildActivity(SportsGuideActivity.class, intent).setup().get();
        WebView view = guide.findViewById(R.id.webView);
        assertNull(shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getLastLoadData().data.contains("No Internet Connection"));
    }
}
