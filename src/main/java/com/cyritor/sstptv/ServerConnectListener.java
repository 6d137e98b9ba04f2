package com.cyritor.sstptv;

/**
 * Connects the app to a chosen server; HomeActivity does it.
 */
public interface ServerConnectListener {

    /**
     * Called with a server SettingActivity has just marked active in the database.
     */
    void onConnecting(Server server);
}
