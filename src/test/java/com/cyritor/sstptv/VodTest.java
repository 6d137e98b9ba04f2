package com.cyritor.sstptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VodTest extends AppRun {

    /**
     * Opens the tile and waits until the list shows count rows.
     */
    MoviesActivity openList(int tile, Class<? extends MoviesActivity> screen, int count) {
        home.findViewById(tile).performClick();
        MoviesActivity list = open(screen);
        // Portal pages hold 10 items, so 12 films span two pages.
        assertTrue(waitFor(() -> rows(list.list).size() == count, 10));
        return list;
    }

    void assertPlays(MoviesActivity list, int position, String name, String stream) {
        shadowOf(list.list).performItemClick(position);
        PlayerActivity player = open(PlayerActivity.class);
        assertEquals(name, text(player, R.id.name));
        assertEquals(stub.base() + "/stream/vod/" + stream, shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString());
    }

    @Test
    public void filmsListedOverSeveralPagesAndOnePlays() {
        connectActive();
        MoviesActivity list = openList(R.id.movies_layout, MoviesActivity.class, 12);
        assertEquals("Bright Fields", rows(list.list).get(11));
        // Position 11 is item 12, so its stream is film12.mpg.
        assertPlays(list, 11, "Bright Fields", "film12.mpg");
    }

    @Test
    public void seriesListedAndOnePlays() {
        connectActive();
        // The series tile depends on hasTvSeries, which is set only after connecting.
        assertTrue(waitFor(() -> com.cyritor.sstptv.Config.Constants.hasTvSeries, 10));
        MoviesActivity list = openList(R.id.series_layout, TvSeriesActivity.class, 3);
        assertPlays(list, 1, "Kitchen Kings", "series2.mpg");
    }

    @Test
    public void portalWithoutSeriesSaysSectionIsEmpty() {
        // Emptying series before connecting makes get_categories answer an empty list.
        stub.portal.series.clear();
        connectActive();
        // The condition never holds, so this only lets the connection settle.
        waitFor(() -> false, 3);
        home.findViewById(R.id.series_layout).performClick();
        assertEquals("Section Is Empty...", ShadowToast.getTextOfLatestToast());
        assertTrue(startedOf(TvSeriesActivity.class).isEmpty());
    }
}
