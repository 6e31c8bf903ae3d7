package app.iptv.config;

/**
 * Server ports, the EPG date range and the update file name.
 */
public class ServerConfig {
    /** Port of the https API (login). */
    public static int httpsPort = 18443;
    /** Port of the http API and of the files the app fetches. */
    public static int httpPort = 18080;
    /** Days after today shown in the EPG date list. */
    public static int epgDaysAhead = 3;
    /** Days before today shown in the EPG date list. */
    public static int epgDaysBack = 7;
    /** File name of the downloaded update. */
    public static String updateApkName = "update.apk";
}
