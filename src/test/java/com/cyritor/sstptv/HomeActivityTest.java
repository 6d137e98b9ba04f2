package com.cyritor.sstptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppRun {

    @Test
    public void launcherShowsMacTilesAndConnecting() {
        startHome();
        assertEquals(deviceMac(), text(home, R.id.fmacid));
        // Each tile's first child holds its label; the two arrays must stay in the same order.
        int[] tiles = {R.id.tv_layout, R.id.movies_layout, R.id.vodstudio_layout, R.id.series_layout, R.id.guide_layout, R.id.servers_layout};
        String[] words = {"TV", "Movies", "VOD Studio", "Series", "Guide", "Servers"};
        for (int i = 0; i < tiles.length; i++) {
            ViewGroup tile = home.findViewById(tiles[i]);
            assertEquals(words[i], ((TextView) tile.getChildAt(0)).getText().toString());
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.connecting_indicator).getVisibility());
    }

    @Test
    public void backTwiceExits() {
        startHome();
        // The first Back only warns. The second comes with the looper not advanced, and finishes.
        home.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void screenOnBringsHomeBack() {
        startHome();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(waitFor(() -> !startedOf(HomeActivity.class).isEmpty(), 5));
        Intent intent = startedOf(HomeActivity.class).get(0);
        // Exactly these two flags: the home screen starts in a new task that replaces the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }
}
