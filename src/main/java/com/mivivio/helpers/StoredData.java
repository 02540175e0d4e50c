/*
 * Persists user data and three ticket lists (tickets, a queue and history) as Gson JSON strings in
 * the app's private SharedPreferences file. getInstance creates one shared instance, but every
 * cached value lives in a static field, so all callers see the same copies. Each getX reloads its
 * key from preferences into that field; when the key is missing, it first stores an empty value.
 * Each static setX only replaces the cached field, and the matching commitX serializes that field
 * back with a synchronous commit. To persist a change, call setX or mutate the list getX returned,
 * then call commitX.
 */
package com.mivivio.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mivivio.models.Ticket;
import com.mivivio.models.UserData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class StoredData {
    public static final String KEY_TICKETS_LIST = "ticketsList";
    public static final String KEY_TICKETS_QUEUE = "ticketsQueue";
    public static final String KEY_TICKETS_HISTORY_LIST = "ticketsHistoryList";
    public static final String KEY_USER_DATA = "userData";
    private static final String TAG = StoredData.class.getSimpleName();
    private static StoredData instance;
    private static SharedPreferences sharedPrefs;
    private static UserData userData;
    private static Gson gson;
    private static List<Ticket> ticketsList;
    private static List<Ticket> ticketsQueue;
    private static List<Ticket> ticketHistoryList;
    private static Context context;

    /**
     * Gson is created only with the first instance. Later calls reuse both, but each call
     * overwrites context, so the most recent caller's Context is used for preference access.
     */
    public static StoredData getInstance(Context c) {
        if (instance == null) {
            instance = new StoredData();
            gson = new Gson();
        }

        context = c;
        return instance;
    }

    /**
     * Replaces only the instance reference; the static data, Gson and context remain, so cached
     * lists and user data survive a reset.
     */
    public void reset() {
        instance = new StoredData();
    }

    /**
     * When the key is absent or blank, a default UserData is created and persisted at once, so the
     * next call finds a stored value.
     */
    public UserData getUserData() {
        sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String json = sharedPrefs.getString(KEY_USER_DATA, "");
        if (!TextUtils.isEmpty(json)) {
            userData = gson.fromJson(json, UserData.class);
        } else {
            userData = new UserData();
            commitUserData();
        }
        return userData;
    }

    /**
     * Updates only the cache; nothing is stored until commitUserData runs.
     */
    public static void setUserData(UserData data) {
        StoredData.userData = data;
    }

    /**
     * Serializes whatever the static userData field holds, so getUserData or setUserData must have
     * filled it first. commit() writes synchronously before returning.
     */
    public void commitUserData() {
        sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String json = gson.toJson(userData);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_USER_DATA, json);
        editor.commit();
    }

    /**
     * Uses the sharedPrefs that an earlier get or commit call on this class assigned, so one of
     * those must run first. Afterwards, the next getUserData recreates and stores a default.
     */
    public void removeUserData() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove(KEY_USER_DATA);
        editor.commit();
    }

    /**
     * Returns the cached static list itself, so changes made to it are saved by commitTickets
     * without calling setTickets.
     */
    public List<Ticket> getTickets() {
        sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String json = sharedPrefs.getString(KEY_TICKETS_LIST, "");
        if (!TextUtils.isEmpty(json)) {
            ticketsList = gson.fromJson(json, new TypeToken<List<Ticket>>() {
            }.getType());
        } else {
            ticketsList = new ArrayList<Ticket>();
            commitTickets();
        }

        // Stored JSON "null" parses to null; this check ensures callers receive a list.
        if(ticketsList == null){
            ticketsList = new ArrayList<>();
        }

        return ticketsList;
    }

    public static void setTickets(List<Ticket> tickets) {
        StoredData.ticketsList = tickets;
    }

    public void commitTickets() {
        sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String json = gson.toJson(ticketsList);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_TICKETS_LIST, json);
        editor.commit();
    }

    public void removeTickets() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove(KEY_TICKETS_LIST);
        editor.commit();
    }

    public List<Ticket> getTicketsQueue() {
        sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String json = sharedPrefs.getString(KEY_TICKETS_QUEUE, "");
        if (!TextUtils.isEmpty(json)) {
            ticketsQueue = gson.fromJson(json, new TypeToken<List<Ticket>>() {
            }.getType());
        } else {
            ticketsQueue = new ArrayList<Ticket>();
            commitTicketsQueue();
        }
        // Stored JSON "null", written when the queue was committed while null, parses to null.
        if (ticketsQueue == null) {
            ticketsQueue = new ArrayList<>();
        }
        MyLog.e(TAG, "getTicketsQueue size: " + String.valueOf(ticketsQueue.size()));
        return ticketsQueue;
    }

    /**
     * Reloads from preferences on every call instead of using the cached queue.
     */
    public int getTicketsQueueSize() {
        return getTicketsQueue().size();
    }

    /**
     * The size is read right after assignment, so passing null throws a NullPointerException here,
     * after the field has already been set.
     */
    public static void setTicketsQueue(List<Ticket> tickets) {
        StoredData.ticketsQueue = tickets;
        MyLog.e(TAG, "setTicketsQueue new size: " + String.valueOf(ticketsQueue.size()));
    }

    public void commitTicketsQueue() {
        sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String json = gson.toJson(ticketsQueue);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_TICKETS_QUEUE, json);
        editor.commit();
    }

    /**
     * Same precondition as removeUserData: sharedPrefs must have been assigned by an earlier get
     * or commit call.
     */
    public void removeTicketsQueue() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove(KEY_TICKETS_QUEUE);
        editor.commit();
    }

    /**
     * Follows the same load-or-create pattern as getTickets, for the history key.
     */
    public List<Ticket> getTicketHistory() {
        sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String json = sharedPrefs.getString(KEY_TICKETS_HISTORY_LIST, "");
        if (!TextUtils.isEmpty(json)) {
            ticketHistoryList = gson.fromJson(json, new TypeToken<List<Ticket>>() {
            }.getType());
        } else {
            ticketHistoryList = new ArrayList<Ticket>();
            commitTicketHistory();
        }
        // Stored JSON "null" parses to null, as for the queue.
        if (ticketHistoryList == null) {
            ticketHistoryList = new ArrayList<>();
        }
        return ticketHistoryList;
    }

    public static void setTicketHistory(List<Ticket> tickets) {
        StoredData.ticketHistoryList = tickets;
    }

    public void commitTicketHistory() {
        sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String json = gson.toJson(ticketHistoryList);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_TICKETS_HISTORY_LIST, json);
        editor.commit();
    }

    /**
     * Only the stored key is removed. The next getTicketHistory finds it missing, stores an empty
     * list and returns that.
     */
    public void removeTicketHistory() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove(KEY_TICKETS_HISTORY_LIST);
        editor.commit();
    }
}
