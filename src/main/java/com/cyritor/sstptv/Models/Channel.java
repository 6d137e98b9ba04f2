package com.cyritor.sstptv.Models;

import java.io.Serializable;

/**
 * A live channel from the portal. current is the channel last played from the channel list.
 */
public class Channel implements Serializable {
    /**
     * Static, so it is shared by every screen until clear() empties it.
     */
    public static Channel current;
    public int id;
    public String name;
    public String number;
    public String cmd;
    public String logo;
    public int tv_archive;

    public int channelId() {
        return id;
    }

    public String logoUrl() {
        return logo;
    }

    public static void clear() {
        current = null;
    }
}
