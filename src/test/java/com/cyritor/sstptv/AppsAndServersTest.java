package com.cyritor.sstptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.cyritor.sstptv.Config.Constants;
import com.cyritor.sstptv.Database.ServerDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppsAndServersTest extends AppRun {

    AppInstallListNewActivity openApps() {
        startHome();
        home.findViewById(R.id.vodstudio_layout).performClick();
        AppInstallListNewActivity apps = open(AppInstallListNewActivity.class);
        // Positions used below: 0 VOD Studio, 1 Media Player, 2 File Explorer.
        assertEquals(Arrays.asList("VOD Studio", "Media Player", "File Explorer"), rows(apps.findViewById(R.id.list)));
        return apps;
    }

    void click(AppInstallListNewActivity apps, int position) {
        shadowOf((android.widget.ListView) apps.findViewById(R.id.list)).performItemClick(position);
    }

    /**
     * Gives the package a launcher activity pkg.Main, so the app finds it installed and can open
     * it.
     */
    static void install(String pkg) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void installedAppOpensAndMissingOneIsInstalled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        install("com.cyritor.mediaplayer");
        AppInstallListNewActivity apps = openApps();
        click(apps, 1);
        // The app may name the package or a component in it; either counts.
        assertTrue(waitFor(() -> started.stream().anyMatch(i -> "com.cyritor.mediaplayer".equals(i.getPackage())
                || i.getComponent() != null && i.getComponent().getPackageName().equals("com.cyritor.mediaplayer")), 5));

        click(apps, 0);
        // VOD Studio is not installed, so picking it downloads from vodStudioApkUrl.
        assertInstallStarted("/apk/vodstudio.apk");
    }

    @Test
    public void missingExternalAppAsksForStorageThenInstalls() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppInstallListNewActivity apps = openApps();
        click(apps, 1);
        grantRequestedStorage();
        // A missing external app is fetched from appApkUrl plus its package name and ".apk".
        assertInstallStarted("/apk/com.cyritor.mediaplayer.apk");
    }

    @Test
    public void missingFileExplorerIsNotFound() {
        AppInstallListNewActivity apps = openApps();
        click(apps, 2);
        // Without File Explorer installed, the only sign is this toast.
        assertEquals("Application Not Found", ShadowToast.getTextOfLatestToast());
    }

    SettingActivity openServers() {
        home.findViewById(R.id.servers_layout).performClick();
        return open(SettingActivity.class);
    }

    void add(SettingActivity screen, String name, String host, String user, String pass) {
        ((EditText) screen.findViewById(R.id.server_name)).setText(name);
        ((EditText) screen.findViewById(R.id.server_host)).setText(host);
        ((EditText) screen.findViewById(R.id.server_user)).setText(user);
        ((EditText) screen.findViewById(R.id.server_pass)).setText(pass);
        screen.findViewById(R.id.add_server).performClick();
    }

    @Test
    public void serversAreKeptAndTheChosenOneConnectsWithItsLogin() {
        stub.portal.addAccount(deviceMac(), 2, "viewer", "secret");
        startHome();
        // With status 2 and no login yet, the first connect fails; the dialog is dismissed before
        // the servers screen opens.
        assertTrue(waitFor(() -> "You account is not active".equals(dialogTitle()), 30));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        SettingActivity screen = openServers();
        assertEquals(deviceMac(), ((EditText) screen.findViewById(R.id.server_mac)).getText().toString());
        // This server is never chosen; it only fills position 0.
        add(screen, "Elsewhere", "http://127.0.0.1:9/c/", "", "");
        add(screen, "Mine", stub.base() + "/c/", "viewer", "secret");
        screen.finish();

        SettingActivity again = openServers();
        // Rows read name, two spaces and host, in the order added. They are read from storage when
        // the screen opens again.
        assertEquals(Arrays.asList("Elsewhere  http://127.0.0.1:9/c/", "Mine  " + stub.base() + "/c/"), rows(again.serverList));
        shadowOf(again.serverList).performItemClick(1);
        // Picking a server closes the screen and marks that server active.
        assertTrue(again.isFinishing());
        assertTrue(ServerDatabase.getInstance().getServers().get(1).active);
        assertTrue(connected());
        assertEquals(null, dialogTitle());
        // A status of 0 with no dialog shows the server's stored login was used.
        assertEquals(0, Constants.stalkerProtocolStatus);
        assertEquals(stub.base() + "/c/", StalkerThread.getHost());
    }
}
