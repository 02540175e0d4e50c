/*
 * Static helpers for network access, device identity, XML parsing, string and date handling, and
 * service-day timing. Hosts and credentials come from string resources: getApiUrl and
 * getTicketsUrl choose HTTP or HTTPS from the host, and getHeaders builds the Basic authorization
 * and transitid headers. getIpAddress and getDeviceId work out a value once and cache it in the
 * AppConstants preferences file, returning the cached copy on later calls. The calendar helpers
 * use the default time zone, and isTimeDuringServiceDay combines getBeginningOfDay with each
 * ServiceDay's start and span in epoch seconds.
 */
package com.mivivio.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import com.mivivio.R;
import com.mivivio.models.ServiceDay;
import com.mivivio.models.UserData;
import com.mivivio.xml.XmlParser;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import org.xmlpull.v1.sax2.Driver;

public final class Utilities {
    public static final String TAG = Utilities.class.getSimpleName();

    public static final String DATE_TOKEN_FORMAT = "yyyy-MM-dd";

    /**
     * Uses a two-digit year, unlike the four-digit pattern parsed by dateStringToTimestamp; all
     * callers share this one instance.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yy-MM-dd'T'HH:mm:ss", AppConstants.getLocale());
    public static final String ENCODE_CHARSET = "UTF-8";
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private Utilities() {
    }

    /**
     * A connection that is still being set up counts as online; with no active network the result
     * is false.
     */
    public static boolean isOnline(Context pContext) {
        ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static String getApiHost(Context context) {
        return context.getResources().getString(R.string.api_host);
    }

    /**
     * The emulator's host address gets HTTP and any other host gets HTTPS. Both results end with
     * the slash resource.
     */
    public static String getApiUrl(Context context) {
        return getApiHost(context).contains("10.0.2.2") ? AppConstants.PREFIX_HTTP + getApiHost(context) + context.getString(R.string.slash)
                : AppConstants.PREFIX_HTTPS + getApiHost(context) + context.getString(R.string.slash);
    }

    public static String getTicketsUrl(Context context) {
        String ret;
        String ticketUrl = context.getResources().getString(R.string.ticket_purchase);
        // A numeric IPv4 address (a development server, like the emulator's) selects plain HTTP;
        // a host name, even one containing digits, gets HTTPS.
        if (ticketUrl.contains("10.0.2.2") || ticketUrl.matches("\\d+(\\.\\d+){3}([:/].*)?")) {
            Log.e("getTicketsUrl", "prefix HTTP.");
            // A slash is appended in both branches, so a resource value that already ends in a
            // slash yields a double slash.
            ret = AppConstants.PREFIX_HTTP + context.getResources().getString(R.string.ticket_purchase) + "/";
        } else {
            ret = AppConstants.PREFIX_HTTPS + context.getResources().getString(R.string.ticket_purchase) + "/";
        }
        return ret;
    }

    public static String getWsHost(Context context) {
        return context.getResources().getString(R.string.ws_host);
    }

    public static String getTransitId(Context context) {
        return context.getResources().getString(R.string.transit_id);
    }

    /**
     * Encodes "username:password" from resources as Base64 with NO_WRAP, so no line break enters
     * the header value, then prefixes the Basic scheme. getBytes uses the platform default
     * charset. Each call returns a new map, so callers can add their own entries.
     */
    public static Map<String, String> getHeaders(Context context) {
        String authPlainText = context.getResources().getString(R.string.api_username) + ":"
                + context.getResources().getString(R.string.api_password);
        String authBase64 = "Basic " + new String(Base64.encode(authPlainText.getBytes(), Base64.NO_WRAP));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", authBase64);
        headers.put("transitid", context.getString(R.string.transit_id));
        return headers;
    }

    /**
     * Returns the cached value when one exists. Otherwise it walks every interface and address,
     * storing each non-loopback IPv4 match URL-encoded, so the last match wins. If nothing
     * qualifies, or the lookup fails before a match, the result is empty and nothing is cached, so
     * the next call searches again.
     */
    public static String getIpAddress(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String ipAddress = sp.getString(AppConstants.IP_ADDRESS, "");
        if (isNullOrEmpty(ipAddress)) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        String sAddr = inetAddress.getHostAddress();
                        if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(sAddr)) {
                            ipAddress = URLEncoder.encode(inetAddress.getHostAddress(), ENCODE_CHARSET);
                            sp.edit().putString(AppConstants.IP_ADDRESS, ipAddress).commit();
                        }
                    }
                }
            } catch (SocketException e) {
                MyLog.e(TAG, e.toString());
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
        return ipAddress;
    }

    /**
     * Tries, in order: the cached preference; Settings.Secure.ANDROID_ID; the telephony device ID
     * when ANDROID_ID is blank or equals BROKEN_ANDROID_ID; and finally a random UUID. The chosen
     * value is stored, so later calls return the same identifier.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = sp.getString(AppConstants.DEVICE_ID, "");
        if (isNullOrEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (isNullOrEmpty(deviceId) || deviceId.equals(BROKEN_ANDROID_ID)) {
                TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyMgr != null) {
                    deviceId = telephonyMgr.getDeviceId();
                }
            }
            if (isNullOrEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }
            sp.edit().putString(AppConstants.DEVICE_ID, deviceId).commit();
        }

        return deviceId;
    }

    /**
     * Setting AM_PM and HOUR as well as HOUR_OF_DAY gives midnight whichever hour field Calendar
     * uses when it recomputes the time. The copy uses the default time zone.
     */
    public static Calendar getBeginningOfDay(Calendar originDate) {
        Calendar beginningOfDay = Calendar.getInstance();
        beginningOfDay.setTime(originDate.getTime());
        beginningOfDay.set(Calendar.AM_PM, 0);
        beginningOfDay.set(Calendar.HOUR_OF_DAY, 0);
        beginningOfDay.set(Calendar.HOUR, 0);
        beginningOfDay.set(Calendar.MINUTE, 0);
        beginningOfDay.set(Calendar.SECOND, 0);
        beginningOfDay.set(Calendar.MILLISECOND, 0);

        return beginningOfDay;
    }

    /**
     * Returns an empty string when no session has been stored.
     */
    public static String getSessionId(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        return sharedPrefs.getString(AppConstants.SESSION_ID, "");
    }

    /**
     * Sets the parser as the content handler of an XmlPull-backed SAX reader, hands it the reader,
     * and parses the string synchronously. Any exception, including malformed XML, is caught and
     * becomes setErrored(true) instead of being thrown, so callers must check the parser's error
     * state afterwards.
     */
    public static void parseXml(String xml, XmlParser parser) {
        try {
            XMLReader reader = XMLReaderFactory.createXMLReader(Driver.class.getName());
            parser.setReader(reader);
            reader.setContentHandler(parser);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            MyLog.e(TAG, e.getMessage());
            parser.setErrored(true);
        }
    }

    /**
     * A whitespace-only string counts as empty, so "  " gives true.
     */
    public static boolean isNullOrEmpty(String string) {
        boolean res = false;
        if (string == null || string.trim().length() == 0) {
            res = true;
        }
        return res;
    }

    /**
     * Expects a bracketed, comma-separated string. All whitespace is removed, the first and last
     * characters are dropped, and the rest is split on commas, so "[a, b, c]" gives a, b and c.
     * "[]" yields one empty string, a one-character input throws StringIndexOutOfBoundsException,
     * and null or blank input gives an empty array.
     */
    public static String[] StringToList(String s) {
        return !isNullOrEmpty(s) ?
                s.replaceAll("\\s", "").substring(1, s.replaceAll("\\s", "").length() - 1).split(",") :
                new String[0];
    }

    /**
     * Scales by display density and truncates: 3 dp at density 1.5 is 4.5, returned as 4.
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    // workaround to run on multiple Android versions
    @SuppressWarnings("deprecation")
    public static Point getSize(Display display) {
        Point outSize = new Point();
        boolean sizeFound = false;
        try {
            // Looked up by reflection so that getSize is used where it exists. Any failure leaves
            // sizeFound false and falls back to the deprecated width and height getters.
            Method newGetSize = Display.class.getMethod("getSize", new Class[] { Point.class });
            newGetSize.invoke(display, outSize);
            sizeFound = true;
        } catch (NoSuchMethodException e) {
            MyLog.d(TAG, "getSize not available - NoSuchMethodException");
        } catch (InvocationTargetException e) {
            MyLog.e(TAG, "getSize not available - InvocationTargetException");
        } catch (IllegalArgumentException e) {
            MyLog.e(TAG, "getSize not available - IllegalArgumentException");
        } catch (IllegalAccessException e) {
            MyLog.e(TAG, "getSize not available - IllegalAccessException");
        }
        if (!sizeFound) {
            MyLog.i(TAG, "Used deprecated methods as getSize not available");
            outSize = new Point(display.getWidth(), display.getHeight());
        }
        return outSize;
    }

    /**
     * Builds a new formatter on each call, so no formatter state is shared; the output is a
     * zero-padded, four-digit-year date in the default time zone.
     */
    public static String getTokenDate(Calendar calendar) {
        DateFormat df = new SimpleDateFormat(DATE_TOKEN_FORMAT, AppConstants.getLocale());

        return df.format(calendar.getTime());
    }

    /**
     * Checks first name, then last name, then the email cut at its first @, using the first
     * non-empty one after the welcome_comma prefix.
     */
    public static String welcomeStringForUserData(UserData userData, Context context) {
        // possible values: first name, last name, email name, default message
        String welcomeMessage;
        String firstName = userData.getFirstName();
        if (!TextUtils.isEmpty(firstName)) {
            welcomeMessage = context.getResources().getString(R.string.welcome_comma) + firstName;
        } else {
            String lastName = userData.getLastName();
            if (!TextUtils.isEmpty(lastName)) {
                welcomeMessage = context.getResources().getString(R.string.welcome_comma) + lastName;
            } else {
                String name = userData.getEmail();
                if (!TextUtils.isEmpty(name)) {
                    if (name.contains("@")) {
                        name = name.substring(0, name.indexOf("@"));
                    }
                    welcomeMessage = context.getResources().getString(R.string.welcome_comma) + name;
                } else {
                    welcomeMessage = context.getResources().getString(R.string.welcome);
                }
            }
        }

        return welcomeMessage;
    }

    /**
     * A null or empty list counts as in service. Otherwise only active, non-type-specific days are
     * tested, and the first match stops the loop with true.
     */
    public static boolean isTimeDuringServiceDay(Calendar calendar, List<ServiceDay> serviceDays) {
        boolean ret = false;
        if (serviceDays != null && serviceDays.size() > 0) {
            for (ServiceDay serviceDay : serviceDays) {
                if (serviceDay.isActive() && !serviceDay.isTypeSpecific()) {
                    Calendar beginningOfDay = Utilities.getBeginningOfDay(calendar);
                    long secondsSinceMidnight = (calendar.getTimeInMillis() - beginningOfDay.getTimeInMillis()) / AppConstants.THOUSAND_MS;
                    // Before the day's start time, the service day began yesterday. For example,
                    // with a start of 14400 s and a span of 86400 s, a time 7200 s after midnight
                    // moves the base back a day. The window then runs from yesterday +14400 s to
                    // yesterday +100800 s, and now is yesterday +93600 s, which falls inside.
                    if (secondsSinceMidnight < serviceDay.getStartSeconds()) {
                        beginningOfDay.add(Calendar.DAY_OF_MONTH, -1);
                    }

                    long startOfServiceDay = beginningOfDay.getTimeInMillis() / AppConstants.THOUSAND_MS + serviceDay.getStartSeconds();
                    long time = calendar.getTimeInMillis() / AppConstants.THOUSAND_MS;
                    long endOfServiceDay = startOfServiceDay + serviceDay.getServiceSpan();

                    // Both bounds are inclusive, and all values are whole seconds since the epoch.
                    ret = startOfServiceDay <= time && time <= endOfServiceDay;
                    if (ret) {
                        break;
                    }
                }
            }
        } else {
            ret = true; // default to true when serviceDays is empty or null
        }

        return ret;
    }

    /**
     * Returns, in milliseconds, the difference between the default zone's UTC offsets at the two
     * instants. It is 3600000 when the zone is one hour further ahead at target than at other, and
     * 0 when both fall in the same offset period.
     */
    public static long adjustmentForDaylightSavingsTime(Calendar target, Calendar other) {
        TimeZone tz = TimeZone.getDefault();
        long targetOffset = tz.getOffset(target.getTimeInMillis());
        long otherOffset = tz.getOffset(other.getTimeInMillis());

        return targetOffset - otherOffset;
    }

    /**
     * Parses a four-digit-year timestamp as UTC and returns epoch milliseconds. On any parse
     * failure it logs and returns the current time instead of throwing.
     */
    public static long dateStringToTimestamp(String dateString) {
        Date newDate = new Date();
        TimeZone utcZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(utcZone);
        try {
            newDate = sdf.parse(dateString);
        } catch (Exception e) {
            Log.e("stringDateToTimestamp", e.toString());
        }
        return newDate.getTime();
    }
}
