package com.cyritor.sstptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.cyritor.sstptv.Config.Constants;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppRun {

    @Test
    public void activeAccountConnectsAndConfirmsItsMessage() {
        stub.portal.addAccount(deviceMac(), 0, "", "");
        stub.portal.addMessage(deviceMac(), "7", "Maintenance tonight.");
        startHome();
        assertTrue(connected());
        assertNull(dialogTitle());
        assertEquals(0, Constants.stalkerProtocolStatus);
        assertTrue(waitFor(() -> home.watchDogLay.getVisibility() == View.VISIBLE, 20));
        assertEquals("Maintenance tonight.", text(home, R.id.wd_msg));

        home.findViewById(R.id.wd_bt).performClick();
        assertEquals(View.GONE, home.watchDogLay.getVisibility());
        // Confirming removes the message with id "7" from the portal.
        assertTrue(waitFor(() -> stub.portal.messages.stream().noneMatch(m -> m[1].equals("7")), 10));
        // the next poll, a minute on, finds no message waiting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(waitFor(() -> Constants.deviceMessageStatus.equals("0"), 10));
        assertEquals(View.GONE, home.watchDogLay.getVisibility());
    }

    /** The watchdog's polls at the portal while a minute passes. */
    int pollsInAMinute() throws InterruptedException {
        int before = stub.portal.eventPolls;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitAppThreads();
        return stub.portal.eventPolls - before;
    }

    @Test
    public void watchdogPollsOnceAMinuteAfterAReconnectAndStopsWithTheScreen() throws InterruptedException {
        connectActive();
        home.onConnecting(new Server(2, "Again", stub.base() + "/c/", deviceMac()));
        assertTrue(connected());
        // The first minute is not counted, so only a steady minute is. Two connects must not leave
        // two pollers, which would give 2.
        pollsInAMinute();
        assertEquals(1, pollsInAMinute());

        homeController.destroy();
        // After destroy, no poll runs at all.
        assertEquals(0, pollsInAMinute());
    }

    @Test
    public void expiredAccountShowsAccountExpired() {
        stub.portal.addAccount(deviceMac(), 1, "", "");
        startHome();
        assertTrue(waitFor(() -> "Account Expired".equals(dialogTitle()), 30));
    }

    @Test
    public void accountNeedingLoginIsNotActiveUntilLoggedIn() {
        stub.portal.addAccount(deviceMac(), 2, "viewer", "secret");
        startHome();
        assertTrue(waitFor(() -> "You account is not active".equals(dialogTitle()), 30));
        ShadowDialog.getLatestDialog().dismiss();

        Server server = new Server(2, "Mine", stub.base() + "/c/", deviceMac());
        server.username = "viewer";
        server.password = "secret";
        home.onConnecting(server);
        assertTrue(connected());
        assertNull(dialogTitle());
        assertEquals(0, Constants.stalkerProtocolStatus);
    }

    @Test
    public void portalThatDoesNotAnswerIsRetriedThenError() throws Exception {
        int closed;
        // A port just freed, so nothing listens there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        stub.backend.settings.put("portal", "http://127.0.0.1:" + closed + "/c/");
        startHome();
        // 90 s leaves room for every retry before the error shows.
        assertTrue(waitFor(() -> "Error".equals(dialogTitle()), 90));
        assertTrue(ShadowToast.showedToast("Please wait."));
        // The retries stop at 3.
        assertEquals(3, home.retryCount);
    }

    @Test
    public void backOnPortalPageCancels() {
        // Set before startHome, because the portal page opens during the first connect.
        backOnPortalPage = true;
        startHome();
        assertTrue(waitFor(() -> ShadowToast.showedToast("Connection Cancelled."), 10));
        assertEquals(View.GONE, home.findViewById(R.id.connecting_indicator).getVisibility());
    }
}
