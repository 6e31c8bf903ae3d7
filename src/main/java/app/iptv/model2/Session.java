/*
 * Holds the session reply, and reads and writes login data in the private "IPTV" shared
 * preferences. Static state tracks one current Session instance and a logged-in flag, both set by
 * callers. Each instance holds the sid, its date, the MainData payload and an error status. The
 * static helpers build request parameter maps from the stored credentials or the stored sid and
 * save either set back, all through AppConfig's context, which must be available before any of
 * them runs.
 */
package app.iptv.model2;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import app.iptv.config.AppConfig;
import app.iptv.model.BaseEntry;
import app.iptv.model.StatusInfo;
import app.proxy.AppUtils;

public class Session extends BaseEntry {

    /**
     * Process-wide flag; logout only clears it and leaves the stored credentials and sid in place.
     */
    private static boolean loggedIn;

    private static Session instance;

    private MainData data;

    private String sid;

    private String sidDate;

    private StatusInfo error;

    public static Session getInstance() {
        return instance;
    }

    public static String getSavedLogin() {
        SharedPreferences prefs = AppConfig.getInstance().getContext().getSharedPreferences("IPTV", Activity.MODE_PRIVATE);
        return prefs.getString("login", "");
    }

    /**
     * Builds the login request parameters: the stored login and pass (empty strings if never
     * saved), the MAC of eth0, the serial number, and fixed device, softid and settings values.
     */
    public static Map<String, String> getAuthParams() {
        Map<String, String> params = new HashMap<>();
        SharedPreferences prefs = AppConfig.getInstance().getContext().getSharedPreferences("IPTV", Activity.MODE_PRIVATE);
        if (prefs != null) {
            params.put("login", prefs.getString("login", ""));
            params.put("pass", prefs.getString("pass", ""));
        }
        params.put("device_mac", AppUtils.getMacAddress("eth0"));
        params.put("device", "all");
        params.put("softid", "android_stb");
        params.put("settings", "all");
        params.put("serial", AppUtils.getSerialNumber());
        // System properties prefixed with "login." are passed on as extra parameters
        Properties props = System.getProperties();
        Set<String> keys = props.stringPropertyNames();
        // These entries are added last, so a property such as login.device overrides the fixed
        // device value. replace removes every "login." occurrence, e.g. login.region becomes
        // region.
        for (String key : keys) {
            if (key.startsWith("login.")) {
                String param = key.replace("login.", "");
                String value = props.getProperty(key, "");
                params.put(param, value);
            }
        }
        return params;
    }

    public static String getSavedPassword() {
        SharedPreferences prefs = AppConfig.getInstance().getContext().getSharedPreferences("IPTV", Activity.MODE_PRIVATE);
        return prefs.getString("pass", "");
    }

    /**
     * Missing entries come back as empty strings, so the map always holds its three keys.
     */
    public static Map<String, String> getSidParams() {
        Map<String, String> params = new HashMap<>();
        SharedPreferences prefs = AppConfig.getInstance().getContext().getSharedPreferences("IPTV", Activity.MODE_PRIVATE);
            params.put("sid_name", prefs.getString("sid_name", ""));
            params.put("sid", prefs.getString("sid", ""));
            params.put("sid_date", prefs.getString("sid_date", ""));
        return params;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void logout() {
        loggedIn = false;
    }

    public static void setLoggedIn(boolean loggedIn) {
        Session.loggedIn = loggedIn;
    }

    public static void setInstance(Session instance) {
        Session.instance = instance;
    }

    public static void saveCredentials(String login, String password) {
        SharedPreferences prefs = AppConfig.getInstance().getContext().getSharedPreferences("IPTV", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("login");
        editor.remove("pass");
        editor.putString("login", login);
        editor.putString("pass", password);
        // commit writes synchronously, so the values are persisted when the method returns;
        // saveSid does the same.
        editor.commit();
    }


    public static void saveSid(String sid_name, String sid) {
        SharedPreferences prefs = AppConfig.getInstance().getContext().getSharedPreferences("IPTV", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("sid_name");
        editor.remove("sid");
        editor.remove("sid_date");
        editor.putString("sid_name", sid_name);
        editor.putString("sid", sid);
        // The sid date is the save time in epoch milliseconds, stored as a decimal string.
        editor.putString("sid_date", Long.toString(System.currentTimeMillis()));
        editor.commit();
    }


    /**
     * Both status accessors use this class's error field, so the status read here is the parsed
     * error of the session reply.
     */
    @Override
    public StatusInfo getStatus() {
        return error;
    }

    @Override
    public void setStatus(StatusInfo status) {
        error = status;
    }

    public MainData getData() {
        return data;
    }

    public String getSid() {
        return sid;
    }

    public String getSidDate() {
        return sidDate;
    }

    public void setData(MainData data) {
        this.data = data;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSidDate(String sidDate) {
        this.sidDate = sidDate;
    }
}
