package com.cyritor.sstptv;

import android.content.Context;

/**
 * Connects to the active server: finds the portal, gets a bearer token, then loads profiles.
 * Server, mac and auth are static and shared by all instances.
 */
public class StalkerThread implements Runnable {
    Context context;
    StalkerThreadListener listener;
    static final String TAG = "StalkerThread";
    boolean stopping;
    static Server activeServer;
    static String mac;
    static String auth;

    public StalkerThread(Context ctx, StalkerThreadListener listener) {
        context = ctx;
        this.listener = listener;
    }

    public static void setServer(Server s) {
        activeServer = s;
        // The mac is stored URL-encoded, for example "00:1a:79:aa:bb:cc" becomes
        // "00%3A1A%3A79%3AAA%3ABB%3ACC".
        mac = activeServer.getMac().toUpperCase().replace(":", "%3A");
    }

    public static Server getActiveServer() {
        return activeServer;
    }

    public static void setMac(String macx) {
        mac = macx;
    }

    public static String getMac() {
        return mac;
    }

    public static String getMac(Context context) {
        if (mac == null) {
            // Keeps the fixed first three octets and appends the device mac from its ninth
            // character on, URL-encoded.
            mac = "00%3A1A%3A79" + NetworkUtility.getMacAddresses(context)[0].substring(8).toUpperCase().replace(":", "%3A");
        }
        return mac;
    }

    public static String getHost() {
        if (activeServer == null)
            return null;

        return activeServer.getHost();
    }

    public static String getAuth() {
        return auth;
    }

    public static void setAuth(String a) {
        auth = a;
    }

    public void stop() {
        // Only checked once at the start of run(), so a run already in progress goes on to the
        // end.
        stopping = true;
    }

    public void run() {
        try {
            if (activeServer == null || stopping) {
                throw new Exception("stopping");
            }
            String host = getHost();
            if (host == null) {
                throw new Exception("host is null");
            }
            int retry = 0;
            // Polls up to 3 more times, 2 s apart, and then goes on even if the reply is still
            // "retry".
            while (StalkerProtocol.getPortalDir(host).equals("retry") && retry < 3) {
                retry++;
                Thread.sleep(2000L);

            }
            String macAddress = getMac(context);
            // A cached token is reused across runs; a new one is requested only when none is held.
            if (auth == null || auth.isEmpty()) {
                auth = StalkerProtocol.getBearer(macAddress, host);
            }
            if (auth == null) {
                throw new Exception("auth is null");
            }
            int error;
            // Result 2 means authorization is needed: it logs in with credentials and tries again,
            // or ends when there are no credentials or the login fails.
            do {
                error = StalkerProtocol.getProfiles(macAddress, host, auth, context);
                if (error == 2) {
                    if (activeServer.isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(macAddress, host, auth, activeServer.getUsername(), activeServer.getPassword())) {
                            break;
                        }
                    } else {
                        error = -1;
                    }
                } else if (error == 1) {
                    StalkerProtocol.setLastError(error);
                }
            } while (error == 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Always reached, even after an exception, so the listener always hears that connecting
        // has ended.
        if (listener != null) {
            listener.setConnecting(false);
        }
    }
}
