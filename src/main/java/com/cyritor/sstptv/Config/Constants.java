package com.cyritor.sstptv.Config;

/**
 * Values shared by the screens, and the addresses of the app's back end and the outside services.
 * The addresses are settings: a run points them at the services it uses.
 */
public class Constants {

    /**
     * Every back-end address is built on this base, e.g. appApkUrl is BACKEND + "/apk/".
     */
    static final String BACKEND = "http://backend.example";
    public static String getPortalUrl = BACKEND + "/portal";
    public static String notifyInfoUrl = BACKEND + "/info";
    public static String sendUserInfo = BACKEND + "/userinfo";
    public static String updateURL = BACKEND + "/update/";
    public static String singleUserUpdateUrl = BACKEND + "/update/mac/";
    public static String getSportGuideInfoUrl = BACKEND + "/sportsguide";
    public static String vodStudioApkUrl = BACKEND + "/apk/vodstudio.apk";
    /**
     * Ends in '/' because AppInstallListNewActivity appends the apk's name to it.
     */
    public static String appApkUrl = BACKEND + "/apk/";

    public static String fetchPublicIpFromFirstSource = "http://ip1.example/";
    public static String fetchPublicIpFromSecondSource = "http://ip2.example/";
    public static String fetchLogLatUrl = "http://geo.example/json/";
    public static String weatherURL = "http://weather.example/data/2.5/weather?";
    public static String weatherIconUrl = "http://weather.example/img/w/";
    // The weather service's key; the real one is not known here.
    public static String APPID = "";

    public static String softwareVersion = "";
    public static String connectedServerName = "";
    public static boolean checkServerAdded;
    /**
     * Stays -1 until getProfiles gets a reply, then holds its status: 0, 1 or 2.
     */
    public static int stalkerProtocolStatus = -1;
    /**
     * Written by testTvSeriesCategory.
     */
    public static boolean hasTvSeries;

    public static String latitude = "";
    public static String longitude = "";
    public static String weatherObj = "";

    /**
     * Filled by getWatchDogInfo. A request with no reply leaves the previous values.
     */
    public static String deviceMessageStatus = "";
    public static String deviceMessage = "";
    public static String deviceEventId = "";
}
