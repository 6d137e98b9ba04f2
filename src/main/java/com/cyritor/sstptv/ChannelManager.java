package com.cyritor.sstptv;

import com.cyritor.sstptv.Models.Channel;

import java.util.Vector;

/**
 * Keeps the active portal's channels once they are loaded.
 */
public class ChannelManager {
    /**
     * An empty vector means "not loaded", so a failed load, or a portal with no channels, is asked
     * again on every call.
     */
    static Vector<Channel> channels = new Vector<>();

    /**
     * Loads the channel list on the first call after connecting; call it off the UI thread.
     */
    public static synchronized Vector<Channel> getChannels() {
        if (channels.isEmpty()) {
            channels = StalkerProtocol.getChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
        }
        return channels;
    }

    public static synchronized void clearAll() {
        // This replaces the vector instead of emptying it, so a list a screen already holds keeps
        // its items.
        channels = new Vector<>();
    }
}
