/*
 * Reads the stored notification array, copies every object entry whose id differs into a new
 * array, and writes that array back to the preferences as a string.
 */
package com.obvorix.localnotification.plugin.library;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
    // Removes the stored scheduled notification whose id (its trigger time) is the given one.
    public void removeNotification(Context context, long id)
    {
        JSONArray arr = NotificationAlarmReceiver.getNotificationJSON(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            // Entries that are not objects are dropped as well, and an entry without an id reads
            // as 0.
            if (obj != null && obj.optLong("id") != id)
                kept.put(obj);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", 0).edit();
        editor.putString("NJDASH_LOCAL_NOTIFICATIONS", kept.toString());
        editor.commit();
    }
}
