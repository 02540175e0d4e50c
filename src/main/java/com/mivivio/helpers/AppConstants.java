/*
 * Holds the app's shared constants: a debug flag, date and time formatters, string keys for
 * preferences and other lookups, integer result codes, and time and location thresholds. Utilities
 * and StoredData read several of them, notably SHARED_PREFS_NAME as the preferences file name, and
 * DEVICE_ID, IP_ADDRESS and SESSION_ID as keys for cached values.
 */
package com.mivivio.helpers;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppConstants {
    /**
     * Because this is a compile-time constant, code guarded by it is fixed when compiled and
     * cannot be switched at run time.
     */
    public static final boolean IS_DEBUG = true;
    // Default DateTimeFormat
    public static SimpleDateFormat FULL_DATE_TIME_FORMAT = new SimpleDateFormat("MM/dd/yy - hh:mma", Locale.getDefault());
    /**
     * These formatters are static and mutable, and every caller shares them, so setTimeZone or
     * applyPattern on one changes it for all. They capture the default locale once, when the class
     * loads. For example, 2:05 in the afternoon formats with TIME_FORMAT as 02:05 followed by the
     * locale's PM marker.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
    public static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mma", Locale.getDefault());

    // Device Type
    public static final String DEVICE_TYPE = "android";

    // Messages
    public static final String MODE_LOGIN = "modeLogin";

    // Device Id
    public static final String DEVICE_ID = "deviceId";
    // Ip Address
    public static final String IP_ADDRESS = "ipAddress";

    // API strings
    public static final String ID = "id";
    public static final String USERNAME = "username";
    /**
     * Utilities.getSessionId reads the session under this key from the SHARED_PREFS_NAME
     * preferences and returns an empty string when it is absent.
     */
    public static final String SESSION_ID = "sessionId";
    public static final String HTML_STRING = "htmlString";
    public static final String WEBVIEW_URL = "webviewUrl";
    public static final String TYPE_APP = "app";
    public static final String TYPE_ANDROID = "+Android+";
    public static final String BLANK_PAGE = "about:blank";
    public static final String IMAGES_DIRECTORY = "/images";

    // Shared Preferences
    public static final String SHARED_PREFS_NAME = "MiviVio";
    public static final String ALERT_DIALOG = "alertDialog";
    public static final String PROGRESS_DIALOG = "progressDialog";
    public static final String HTTP_ERROR = "httpError";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String LAST_TOKEN_ACCESS_MILLIS = "lastTokenAccessMillis";

    // Urls
    public static final String PREFIX_HTTP = "http://";
    /**
     * Utilities.getApiUrl and getTicketsUrl choose between these two prefixes based on the
     * configured host.
     */
    public static final String PREFIX_HTTPS = "https://";

    // Key words
    public static final String IS_LOCAL = "isLocal";
    public static final String TICKET_ACTIVE = "ticketActive";
    public static final String TICKET_POSITION = "ticketPosition";
    public static final String GO_SCHEDULES = "goSchedules";
    public static final String KEY_LOCAL_STATIONS_HASH = "localStationsHash";
    public static final String MAP_URL = "mapUrl";
    public static final String MAP_FILENAME = "mapFilename";
    public static final String TRANSFER_STATIONS = "transferStations";

    public static final String ENABLE_SPLIT_FLAP = "enableSplitFlap";
    public static final String SHOW_ADVISORY = "showAdvisory";
    public static final String FIRST_RUN = "firstRun";
    public static final String FRAGMENTS = "fragments";

    // Tickets
    public static final String TICKET_BARCODE_FRAGMENT_NAME = "ticketBarcodeFragmentName";
    public static final String TICKET_INFORMATION_FRAGMENT_NAME = "ticketInformationFragmentName";
    public static final String TICKET_SECURITY_FRAGMENT_NAME = "ticketSecurityFragmentName";

    // Result
    public static final String RESULT_ERROR = "error";
    /**
     * The four codes 0 to 3 must stay distinct, because a result is identified by comparing it
     * with them.
     */
    public static final int THREAD_SUCCESS = 0;
    public static final int THREAD_ERROR = 1;
    public static final int THREAD_BASE_ERROR = 2;
    public static final int THREAD_HIDE_ERRORS = 3;

    // Carriers and stations
    public static final String CROSS_CARRIER = "crossCarrier";
    public static final String DEPARTING_CARRIER = "departingCarrier";
    public static final String ARRIVING_CARRIER = "arrivingCarrier";
    public static final String DEPARTING_STATION = "departingStation";
    public static final String ARRIVING_STATION = "arrivingStation";
    public static final String LAST_DEPART_CARRIER = "lastDepartCarrier";
    public static final String LAST_ARRIVE_CARRIER = "lastArriveCarrier";
    public static final String LAST_DEPART_STATION = "lastDepartStation";
    public static final String LAST_ARRIVE_STATION = "lastArriveStation";

    //Schedules
    public static final String ARRIVING = "arriving";
    public static final String MY_SCHEDULE_POSITION = "mySchedulePosition";

    // Time
    public static final int SIXTY_SECONDS = 60;
    /**
     * Dividing milliseconds by THOUSAND_MS gives seconds, as in Utilities.isTimeDuringServiceDay.
     * SECONDS_PER_HOUR is 60 × 60 and SECONDS_PER_DAY is 24 × 3600.
     */
    public static final int THOUSAND_MS = 1000;
    public static final int SECONDS_PER_HOUR = 3600;
    public static final int SECONDS_PER_DAY = 86400;
    public static final String SCHEDULE_TIME = "scheduleTime";

    // Locations
    public static final float LOC_MIN_DISTANCE = 10;
    /**
     * LOC_MIN_TIME is a long and LOC_MIN_DISTANCE a float, so neither needs a cast where a long or
     * float parameter is expected.
     */
    public static final long LOC_MIN_TIME = 20000;

    // Fragments
    public static final String ACTIVATION_PAGE = "activationPage";

    /**
     * Reads the default locale on every call, so unlike the formatters above it follows a locale
     * change made after the class loads.
     */
    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
