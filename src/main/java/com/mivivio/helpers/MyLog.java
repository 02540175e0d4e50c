package com.mivivio.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs through android.util.Log. A null message is logged as "null". Error lines are also kept in
 * memory until takeErrors() hands them over for reporting.
 */
public class MyLog {

    private static final List<String> errors = new ArrayList<String>();

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        synchronized (errors) {
            errors.add(tag + ": " + msg);
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * Returns the error lines logged since the last call and forgets them.
     */
    public static List<String> takeErrors() {
        synchronized (errors) {
            List<String> taken = new ArrayList<String>(errors);
            errors.clear();
            return taken;
        }
    }
}
