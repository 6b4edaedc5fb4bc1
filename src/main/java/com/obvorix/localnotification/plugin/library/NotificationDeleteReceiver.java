/*
 * Keeps a list of notification texts as one JSON array string under a single key in a private
 * preferences file. setNotification reads the array, appends a text and writes it back,
 * getAllNotifications parses it into a String array, and deleteAllNotifications removes the key.
 * All three must use the same file and key names.
 */
package com.obvorix.localnotification.plugin.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

// Clears the stored notifications whenever a delete intent is received
public class NotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action and extras are ignored, so any broadcast delivered here clears the
        // whole list.
        deleteAllNotifications(context);
    }

    // Delete All Notifications
    public static void deleteAllNotifications(Context context) {
        // get notifications data from preferences where keep track of all notifications
        SharedPreferences pref = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Removing the key rather than storing an empty array makes later reads get null, so
        // getAllNotifications returns null and setNotification starts a new array.
        edit.remove("NJDASH_NOTIFICATIONS");
        // commit writes synchronously and reports success, but the result is only logged.
        boolean commit = edit.commit();
        Log.d(NotificationDeleteReceiver.class.getCanonicalName(), "this COMMIT STATUS" + commit);
    }

    // Get All Notifications from preferences and return them as an Array
    // (null when nothing is stored or the stored data cannot be parsed).
    public static String[] getAllNotifications(Context context) {
        // Stays null unless stored JSON exists and parses, so callers must handle null.
        String[] myStrings = null;
        // get notifications data from preferences where keep track of all notifications
        SharedPreferences pref = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", Context.MODE_PRIVATE);
        String json = pref.getString("NJDASH_NOTIFICATIONS", null);
        JSONArray notificationsArray;
        if (json == null) {
            notificationsArray = new JSONArray();
        } else {
            try {
                notificationsArray = new JSONArray(json);
                myStrings = new String[notificationsArray.length()];
                for (int i = 0; i < notificationsArray.length(); i++) {
                    // For example, stored ["a","b"] yields {"a","b"}, and non-string elements come
                    // back as their text form.
                    myStrings[i] = notificationsArray.getString(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return myStrings;
    }

    public static void setNotification(Context context, String notificationText) {
        // get notifications data from preferences where keep track of all notifications
        SharedPreferences pref = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", Context.MODE_PRIVATE);
        String json = pref.getString("NJDASH_NOTIFICATIONS", null);
        JSONArray notificationsArray;
        if (json == null) {
            notificationsArray = new JSONArray();
        } else {
            try {
                notificationsArray = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
                notificationsArray = new JSONArray();
            }
        }

        // add new notification to json array
        notificationsArray.put(notificationText);

        // save the array to preferences
        SharedPreferences.Editor edit = pref.edit();
        // The whole array is serialized again, so stored ["a"] plus "b" becomes ["a","b"], keeping
        // insertion order and duplicates.
        edit.putString("NJDASH_NOTIFICATIONS", notificationsArray.toString());
        edit.commit();
    }
}
