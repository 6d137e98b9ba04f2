package com.cyritor.sstptv;

/**
 * The channel list on phones: its guide is the phone guide.
 */
public class MobileChannelListActivity extends ChannelsNewActivity3 {

    @Override
    protected Class<?> guideActivity() {
        return EPGOfWeekMobileActivity.class;
    }
}
