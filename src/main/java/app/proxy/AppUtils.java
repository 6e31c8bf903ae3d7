/*
 * Static helpers for epoch-second dates, a clock, progress dialogs and device identity. Dates are
 * formatted, and days found, from timestamps given in seconds. The clock falls back to
 * server-supplied time when the device clock is unset, and progress-dialog fragments are shown and
 * dismissed by tag. Local IP, MAC and serial lookups return an empty string when they fail. The
 * time helpers share one pair of bases, written by setServerTime and read under a common lock, so
 * currentTimeMillis, currentTimeSeconds, now and todayStartSeconds all return the corrected time
 * once setServerTime has run.
 */
package app.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import api.Api;
import app.dialog.ProgressDialogFragment;
import app.iptv.model.StatusInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ott.iptv_gen2.stb.R;

public class AppUtils {
    /**
     * Takes epoch seconds and scales them to milliseconds; the result uses the device's default
     * time zone.
     */
    public static String formatDate(long time)
    {
        return new SimpleDateFormat("dd/MM/yyyy",Locale.US).format(new Date(time*1000));
    }

    /**
     * Full English month name, then the day without padding, for example "March, 5".
     */
    public static String formatMonthDay(long time)
    {
        return new SimpleDateFormat("MMMM, d",Locale.US).format(new Date(time*1000));
    }


    /**
     * Server time in ms at the moment setServerTime ran, paired with elapsedBase; 0 means no
     * server time has been received yet.
     */
    private static long serverTimeBase=0;
    /**
     * Milliseconds-since-boot reading taken at the same moment as serverTimeBase.
     */
    private static long elapsedBase=0;

    /**
     * Guards both bases so a reader never sees one of them updated without the other.
     */
    private static Object lock=new Object() ;
    /**
     * Stores the server seconds as ms, together with the current monotonic reading, so later times
     * can be extrapolated from elapsed time rather than from the wall clock.
     */
    public static void setServerTime(long seconds)
    {
        synchronized (lock)
        {
            serverTimeBase=seconds*1000;
            elapsedBase=elapsedRealtimeMillis();
        }
    }


    public static Date now()
    {
        return new Date(currentTimeMillis());
    }

    public static long elapsedRealtimeSeconds()
    {
        return elapsedRealtimeMillis()/1000;
    }

    /**
     * Monotonic since boot and unaffected by wall-clock changes, which is why it anchors the
     * server-time fallback.
     */
    public static long elapsedRealtimeMillis()
    {
        return SystemClock.elapsedRealtime();
    }


    public static long currentTimeSeconds()
    {
        return currentTimeMillis()/1000;
    }


    /**
     * Returns the system clock unless it is below a fixed threshold, in which case server time is
     * extrapolated. Example: setServerTime(1000) while elapsed is 5000 ms stores 1,000,000 and
     * 5000, and a later call at elapsed 8000 ms returns 1,003,000. With no server time set, the
     * raw system value is returned.
     */
    public static long currentTimeMillis()
    {

        synchronized(lock)
        {
            long m = System.currentTimeMillis();
            // system clock looks unset: fall back to the last server time plus the elapsed time since then
            final boolean clockUnset = m<1481900000L*1000;
            if (clockUnset)
            {
                long e= elapsedRealtimeMillis();
                // The elapsedBase<=e test keeps the added offset from being negative.
                if (serverTimeBase!=0 && elapsedBase<=e)
                {
                    m = serverTimeBase + (e - elapsedBase);
                }
            }

            return m;
        }
    }

    /**
     * Any dialog with the same tag is removed in the same transaction that shows the new one, so
     * at most one is attached. The activity must be a FragmentActivity; a failed cast or any state
     * error is swallowed, and then nothing is shown.
     */
    public static void showProgressDialog(Activity activity) {
        try {

            FragmentTransaction ft = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
            Fragment prev = ((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (prev != null) {
                ft.remove(prev);
            }


            ProgressDialogFragment.newInstance().show(ft, "progress_dialog");
        } catch(Exception ex) {

        }
    }


    /**
     * Same flow as showProgressDialog, but it passes a message to the dialog and needs no cast.
     */
    public static void showProgressDialogFor(FragmentActivity activity, String message) {
        try {

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (prev != null) {
                ft.remove(prev);
            }


            ProgressDialogFragment.newInstanceWithMessage(message).show(ft, "progress_dialog");
        } catch(Exception ex) {

        }
    }


    /**
     * Commits only when a dialog with the tag is found; otherwise the begun transaction is left
     * uncommitted.
     */
    public static void dismissProgressDialog(Activity activity) {
        try {
            FragmentTransaction ft = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
            Fragment prev = ((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }

        } catch (Exception ex) {

        }
    }



    public static Calendar calendarFromSeconds(long start)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start * 1000);
        return cal;
    }


    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7, so the dayOfWeeks array needs seven entries with
     * Sunday's name at index 0.
     */
    public static String getDayOfWeek(Context activity, long seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(seconds * 1000);
        return activity.getResources().getStringArray(R.array.dayOfWeeks)[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Walks every interface and returns the first non-loopback match. With ip4only that is the
     * first address without a colon; otherwise it is the first IPv6 address, and IPv4 addresses
     * are skipped rather than returned. The IPv6 result is cut at '%' and upper-cased, so
     * "fe80::1%wlan0" becomes "FE80::1". Returns "" when nothing matches or enumeration fails.
     */
    public static String getLocalIpAddress(boolean ip4only) {
        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List <InetAddress> addresses = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addresses) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (ip4only) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop the IPv6 zone suffix
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        }catch (Exception ex) {
        }
        return "";
    }

    /**
     * A null name accepts the first interface that has a hardware address; otherwise names must
     * match, ignoring case. Bytes become upper-case hex pairs joined by colons, so {0x00, 0x1A,
     * 0xFF} gives "00:1A:FF". Returns "" when no interface qualifies.
     */
    public static String getMacAddress(String interfaceName) {
        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) continue;
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                // Removes the trailing colon left by the loop; an empty address array returns ""
                // at once.
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        }
        catch (Exception ex) {
        }
        return "";
    }

    /**
     * Uses the corrected clock, so it follows server time when the device clock is unset.
     */
    public static long todayStartSeconds()
    {
        return dayStartSeconds(calendarFromSeconds(currentTimeSeconds()));
    }

    public static long dayStartSecondsOf(long s)
    {
        return dayStartSeconds(calendarFromSeconds(s));
    }

    /**
     * Changes the given Calendar in place to local midnight of its day and returns that instant in
     * seconds.
     */
    public static long dayStartSeconds(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis()/1000;
    }


    /**
     * Reads system properties by reflection, trying four keys in order and then Build.SERIAL, and
     * keeps the first non-empty value. Any failure, including a null property result, prints the
     * stack trace and yields "".
     */
    @SuppressWarnings("unchecked")
    public static String getSerialNumber() {

        String serial = "";
        try
        {
            Class classKernal = Class.forName("android.os.SystemProperties");
            // Read the serial from the system properties
            Method bootKernalMet = classKernal.getMethod("get", new Class[] { String.class });
            serial = (String) bootKernalMet.invoke(classKernal, 	new Object[] { "gsm.sn1" });
            if(serial.equals("")) serial = (String) bootKernalMet.invoke(classKernal, 	new Object[] { "ril.serialnumber" });
            if(serial.equals("")) serial = (String) bootKernalMet.invoke(classKernal, 	new Object[] { "ro.serialno" });
            if(serial.equals("")) serial = (String) bootKernalMet.invoke(classKernal, 	new Object[] { "sys.serialnumber" });
            if(serial.equals("")) serial = Build.SERIAL;

        }
        catch(Exception ex1)
        {
            ex1.printStackTrace();
            serial = "";
        }


        return serial;
    }

    /**
     * Encodes to UTF-8, then decodes each byte as one ISO-8859-1 char, so a non-ASCII character
     * turns into several chars ("é" becomes two). Gives null if encoding fails, which includes
     * null input.
     */
    public static String toLatin1String(String s) {
        byte[] b = toUtf8Bytes(s);
        if (b == null) return null;
        try {
            return new String(b, "ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    public static byte[] toUtf8Bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception ex) {
            return null;
        }

    }


    public static String normalizeDashes(String s)
    {
        return s.replace((char)0x97, '-');
    }

    public static void prepareRetry() {
        Api.setShortTimeout(true);
    }

    /**
     * Uses the status code as an index into the localized errors array when it is in range, and
     * otherwise falls back to the status message, or to "" if that is null. With five entries,
     * code 3 gives errors[3] and code 7 gives the message. A null status or context gives "".
     */
    public static String errorMessage(StatusInfo status, Context activity) {
        if (status == null) return "";
        if (activity == null) return "";
        String[] errors = activity.getResources().getStringArray(R.array.errors);
        return status.getCode() < 0 || status.getCode() >= errors.length ? status.getMessage() != null ? status.getMessage() : "" :
                activity.getResources().getStringArray(R.array.errors)[status.getCode()];
    }
}
