package com.cyritor.sstptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyritor.sstptv.Models.Channel;
import com.cyritor.sstptv.Models.ChannelEPG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest extends AppRun {

    /**
     * Connects, opens live TV from the home screen and returns the channel screen of the given
     * class. The class picks the phone or tablet list. Later steps use rows 0 to 4, so the call
     * waits for all five rows.
     */
    ChannelsNewActivity3 channelList(Class<? extends ChannelsNewActivity3> screen) {
        connectActive();
        home.findViewById(R.id.tv_layout).performClick();
        ChannelsNewActivity3 list = open(screen);
        assertTrue(waitFor(() -> rows(list.channelList).size() == 5, 10));
        return list;
    }

    /** The tablet guide of the channel at that position, opened from the tablet list and loaded. */
    TvGuideActivity tabletGuide(int position) {
        ChannelsNewActivity3 list = channelList(ChannelsNewActivity3.class);
        longPress(list.channelList, position);
        TvGuideActivity guide = open(TvGuideActivity.class);
        // The guide only counts as loaded once its programme list has an adapter.
        assertTrue(waitFor(() -> guide.progList.getAdapter() != null, 10));
        return guide;
    }

    /** The phone guide of the first channel, opened from the phone list and loaded for today. */
    EPGOfWeekMobileActivity phoneGuide() {
        ChannelsNewActivity3 list = channelList(MobileChannelListActivity.class);
        longPress(list.channelList, 0);
        EPGOfWeekMobileActivity guide = open(EPGOfWeekMobileActivity.class);
        // Loaded for today means the adapter exists, setTwoTime has reached 2 and no fetch is
        // running. The adapter alone can appear mid-load.
        assertTrue(waitFor(() -> guide.programAdapter != null && guide.setTwoTime == 2 && !guide.gettingEpgList, 15));
        return guide;
    }

    /**
     * Calls the long-click listener directly, with no row view and the position as the id, so the
     * row need not be laid out.
     */
    void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void phoneChannelListPlaysAChannel() {
        ChannelsNewActivity3 list = channelList(MobileChannelListActivity.class);
        // Each row is the channel number, two spaces, then the name.
        assertEquals(Arrays.asList("1  News 24", "2  Sports One", "3  Movie Classics", "4  Kids Club", "5  Music Live"), rows(list.channelList));
        shadowOf(list.channelList).performItemClick(1);
        PlayerActivity player = open(PlayerActivity.class);
        assertEquals("Sports One", text(player, R.id.name));
        // Row 1 is channel id 2. The expected URI is the portal's create_link path for that id,
        // without the "ffmpeg " prefix the portal puts before it.
        assertEquals(stub.base() + "/stream/itv/2", shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletGuidePagesAndPlaysTheArchive() {
        ChannelsNewActivity3 list = channelList(ChannelsNewActivity3.class);
        longPress(list.channelList, 0);
        TvGuideActivity guide = open(TvGuideActivity.class);
        assertEquals("News 24", ((Channel) guide.getIntent().getSerializableExtra("currentChannelObj")).name);
        assertTrue(waitFor(() -> guide.epg != null && guide.progList.getAdapter() != null, 10));
        // The week runs from three days back to three ahead. Today is position 3 of 7, and
        // positions 2 and 4 below are yesterday and tomorrow.
        assertEquals(7, guide.dayList.getAdapter().getCount());
        assertEquals(3, guide.currentDayPos);
        int total = guide.totalPages;
        // A day must hold more programmes than one page, or paging is not exercised.
        assertTrue(total > 1);
        assertEquals("PAGE " + guide.currentPageIs + " OF " + total + ".", text(guide, R.id.pages));
        // The description shown is that of the selected programme.
        String descr = guide.epg.programs.get(guide.progList.getSelectedItemPosition()).descr;
        assertEquals(descr, text(guide, R.id.prog_desc));

        // yesterday: every programme recorded
        guide.dayList.performItemClick(null, 2, 2);
        // Only today opens on the page holding the programme on now. Other days open on page 1,
        // starting at midnight.
        assertTrue(waitFor(() -> guide.progList.getAdapter() != null && guide.currentPageIs == 1, 10));
        assertEquals("00:00", guide.epg.programs.get(0).t_time);
        shadowOf(guide.progList).performItemClick(0);
        PlayerActivity player = open(PlayerActivity.class);
        assertEquals(guide.epg.programs.get(0).name, text(player, R.id.name));
        // The archive link keeps only the file name after the last '/' of the programme's cmd.
        String file = guide.epg.programs.get(0).cmd.substring(guide.epg.programs.get(0).cmd.lastIndexOf('/') + 1);
        assertEquals(stub.base() + "/stream/tv_archive/" + file, shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString());

        // tomorrow: nothing recorded, a click plays nothing
        guide.dayList.performItemClick(null, 4, 4);
        // Tomorrow's programmes have not ended, so none has mark_archive set.
        assertTrue(waitFor(() -> guide.progList.getAdapter() != null && guide.epg.programs.get(0).mark_archive == 0, 10));
        shadowOf(guide.progList).performItemClick(0);
        // The condition never holds, so this only gives a click time to start a player before the
        // check.
        waitFor(() -> false, 2);
        assertTrue(startedOf(PlayerActivity.class).isEmpty());
    }

    /**
     * Sends only a key-down, then waits for the list to have an adapter before the next step reads
     * it.
     */
    void key(TvGuideActivity guide, int code) {
        guide.progList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        assertTrue(waitFor(() -> guide.progList.getAdapter() != null, 10));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletGuideWrapsAroundAtBothEnds() {
        TvGuideActivity guide = tabletGuide(1);
        int total = guide.totalPages;
        // The loop has no limit of its own. It ends only if each down press on the last row turns
        // one page.
        while (guide.currentPageIs != total) {
            guide.progList.setSelection(guide.progList.getCount() - 1);
            key(guide, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // Next on the last page wraps to page 1.
        guide.next.performClick();
        assertTrue(waitFor(() -> guide.progList.getAdapter() != null, 10));
        assertEquals(1, guide.currentPageIs);
        assertEquals("PAGE 1 OF " + total + ".", text(guide, R.id.pages));

        guide.progList.setSelection(0);
        // Up on the first row of page 1 wraps to the last page and selects its last row.
        key(guide, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(total, guide.currentPageIs);
        assertEquals(guide.progList.getCount() - 1, guide.progList.getSelectedItemPosition());
    }

    @Test
    public void phoneGuideShowsTodayLoadsMorePagesAndPlaysTheArchive() {
        EPGOfWeekMobileActivity guide = phoneGuide();
        assertEquals(7, guide.dayList.getAdapter().getCount());
        assertEquals(guide.days.get(3).f_mysql, guide.currentDay);
        ListView programs = guide.programList;

        // scrolling to the end loads the following pages
        for (int i = 0; i < 20 && guide.programAdapter.getItem(programs.getCount() - 1) == null; i++) {
            programs.setSelection(programs.getCount() - 1);
            waitFor(() -> !guide.gettingEpgList && guide.downloads.isEmpty(), 5);
        }
        // After this, more pages are loaded than the current one, and the loaded programmes match
        // total_items.
        assertTrue(guide.programAdapter.epg.epgPageInc > guide.programAdapter.epg.currentPage);
        assertEquals(guide.programAdapter.epg.totalItems, guide.programAdapter.epg.getPrograms().size());

        // yesterday, and its first programme from the archive
        guide.dayList.performItemClick(null, 2, 2);
        assertTrue(waitFor(() -> guide.programAdapter.epg.getPrograms().get(0).t_time.equals("00:00") && !guide.gettingEpgList, 10));
        // Rows must be bound before getChildAt(0) returns one.
        shadowOf(programs).populateItems();
        assertTrue(((TextView) programs.getChildAt(0).findViewById(R.id.text_big)).getText().toString().startsWith("00:00 - "));
        shadowOf(programs).performItemClick(0);
        PlayerActivity player = open(PlayerActivity.class);
        // Archive file names start with the channel id and '-', and the first channel has id 1.
        assertTrue(shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString().startsWith(stub.base() + "/stream/tv_archive/1-"));
    }

    @Test
    public void phoneGuideFetchesADayOnceAndJoinsPagesOnTheUiThread() throws InterruptedException {
        EPGOfWeekMobileActivity guide = phoneGuide();
        ChannelEPG today = guide.programAdapter.epg;
        // the programme list is not laid out: only the test binds its rows
        guide.programList.setVisibility(View.GONE);

        // yesterday tapped twice while its first page loads
        guide.dayList.performItemClick(null, 2, 2);
        guide.dayList.performItemClick(null, 2, 2);
        // Waits for the adapter to hold a new day object, not today's, with no fetch or download
        // left.
        assertTrue(waitFor(() -> guide.programAdapter.epg != today && !guide.gettingEpgList && guide.downloads.isEmpty(), 10));
        ChannelEPG day = guide.programAdapter.epg;
        List<String> times = new ArrayList<>();
        for (ChannelEPG.Program program : day.getPrograms()) {
            times.add(program.t_time);
        }
        assertEquals("00:00", times.get(0));
        // Equal times would mean the double tap fetched or appended the first page twice.
        assertEquals(times.size(), new HashSet<>(times).size());

        // its first row still loading asks for the next page, which joins the list on the UI thread
        int loaded = day.getPrograms().size();
        // The count includes rows of pages not yet loaded, so position loaded is the first of
        // them.
        assertTrue(loaded < guide.programAdapter.getCount());
        guide.programAdapter.getView(loaded, null, guide.programList);
        awaitAppThreads();
        // The background fetch has finished but must not touch the list off the UI thread.
        assertEquals(loaded, day.getPrograms().size());
        // Only running the main looper lets the fetched page join the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(day.getPrograms().size() > loaded);
    }

    @Test
    public void phoneGuideFreesItsQueueWhenTheWeekCannotBeLoaded() {
        ChannelsNewActivity3 list = channelList(MobileChannelListActivity.class);
        // Expiring tokens makes every call but the handshake fail with 403 until a new token is
        // taken.
        stub.portal.expireTokens();
        longPress(list.channelList, 0);
        EPGOfWeekMobileActivity guide = open(EPGOfWeekMobileActivity.class);
        assertTrue(waitFor(() -> !guide.gettingEpgList, 10));
        // Even when the week fails, the fetch flag is cleared and the connecting view is hidden.
        assertEquals(View.GONE, guide.connectingView.getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void staleTokenIsRenewedOnceForTheArchive() {
        TvGuideActivity guide = tabletGuide(0);
        guide.dayList.performItemClick(null, 2, 2);
        assertTrue(waitFor(() -> guide.progList.getAdapter() != null && guide.currentPageIs == 1, 10));
        String oldToken = StalkerThread.getAuth();
        stub.portal.expireTokens();
        shadowOf(guide.progList).performItemClick(0);
        PlayerActivity player = open(PlayerActivity.class);
        String uri = shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString();
        // The message carries the last protocol error so a failure shows why.
        assertTrue(uri + " " + StalkerProtocol.getLastError(), uri.startsWith(stub.base() + "/stream/tv_archive/1-"));
        // The stale token must be replaced, not reused.
        assertTrue(!oldToken.equals(StalkerThread.getAuth()));
    }
}
