package com.cyritor.sstptv.Config;

/**
 * Values shared by the screens, and the addresses of the app's back end and the outside services.
 * The addresses are settings: a run points them at the services it uses.
 */
public class Constants {

    public static String backendUrl = "http://backend.example";
    public static String getPortalUrl = backendUrl + "/portal";
    public static String notifyInfoUrl = backendUrl + "/info";
    public static String sendUserInfo = backendUrl + "/userinfo";
    public static String updateURL = backendUrl + "/update/";
    public static String singleUserUpdateUrl = backendUrl + "/update/mac/";
    public static String getSportGuideInfoUrl = backendUrl + "/sportsguide";
    public static String vodStudioApkUrl = backendUrl + "/apk/vodstudio.apk";
    public static String appApkUrl = backendUrl + "/apk/";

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
    public static int stalkerProtocolStatus = -1;
    public static boolean hasTvSeries;

    public static String latitude = "";
    public static String longitude = "";
    public static String weatherObj = "";

    public static String deviceMessageStatus = "";
    public static String deviceMessage = "";
    public static String deviceEventId = "";
}
