/*
 * Schedules notifications for later display by keeping them as a JSON array in shared preferences
 * and setting AlarmManager alarms for them. setNotificationJSON appends one entry holding the
 * notification text, its delay in seconds and its creation time, and uses the computed trigger
 * time in milliseconds as the entry id. setNotificationAlarm then registers one alarm per stored
 * entry. When an alarm fires, onReceive shows the matching entry and removes it, and
 * cancelAllAlarms walks the same list to remove entries and cancel their alarms. All methods share
 * one cached AlarmManager in a static field.
 */
package com.obvorix.localnotification.plugin.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationAlarmReceiver.class.getSimpleName();
    private static AlarmManager alarmManager = null;



    @Override
    public void onReceive(Context context, Intent intent) {




        Log.d(TAG, "INSIDE ALARAM RECIEVER" );
        JSONArray arr = getNotificationJSON(context);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            // An entry matches when its id equals the trigger time carried in the alarm extra,
            // e.g. stamp 1000000 with dl 60 gives id 1060000 on both sides.
            if ( obj.optLong("id") == intent.getExtras().getLong("LOCAL_NOTIFICATION_ID")) {
                try {
                    // A delay of 0 stays at or below the 30 threshold in createNotification, so
                    // the notification is shown now instead of being scheduled again.
                    LocalNotificationManager.createNotification(context, obj.optString("li"),obj.optString("si"),obj.optString("ct"),obj.optString("ctx"),obj.optString("ttx"),obj.optString("gh"),obj.optString("gd"),obj.optString("eh"),obj.optString("es"),obj.optString("data"),0);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                new Util().removeNotification(context,obj.optLong("id"));
            }
        }
    }


    public static void setNotificationAlarm(final Context context)
    {

        JSONArray arr = getNotificationJSON(context);

        if (arr == null)
            return;

        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long timeToTrigger = -1;
        // Each call re-registers every stored entry, not just the newest; because the request code
        // and intent are the same each time, FLAG_UPDATE_CURRENT updates the existing pending
        // intent rather than adding a second one.
        for (int i = 0; i < arr.length() ; i ++) {
            JSONObject obj = arr.optJSONObject(i);

            timeToTrigger = getNextAlarmTime(obj);

            Log.d(TAG, "SETTING ALARM FOR " + timeToTrigger );
            Intent intent = new Intent(context.getApplicationContext(), NotificationAlarmReceiver.class);
            intent.putExtra("LOCAL_NOTIFICATION_ID", timeToTrigger);
            // The cast to int keeps only the low 32 bits of the millisecond time as the request
            // code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), (int) timeToTrigger, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
            // RTC uses wall-clock time and does not wake a sleeping device, so delivery can wait
            // until it wakes.
            alarmManager.set(AlarmManager.RTC, timeToTrigger, pendingIntent);

        }

    }


    /**
     * Adds the dl seconds to the stamp, e.g. stamp 1000000 ms and dl 45 give 1045000 ms; the same
     * entry always yields the same value, which is why it doubles as the id.
     */
    private static long getNextAlarmTime(JSONObject obj)
    {
        long timeToTrigger = -1;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(obj.optLong("stamp"));
        c.add(Calendar.SECOND, (int) obj.optLong("dl"));

        Log.d(TAG, "SETTING ALARM FOR " + c.toString() );
        timeToTrigger = c.getTimeInMillis();
        return timeToTrigger;

    }

    /**
     * Gives an empty array when nothing is stored or the stored text fails to parse.
     */
    public static JSONArray getNotificationJSON(final Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", 0);


        try {
            if (pref.getString("NJDASH_LOCAL_NOTIFICATIONS", null) != null)
                return new JSONArray(pref.getString("NJDASH_LOCAL_NOTIFICATIONS", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }



        return new JSONArray();
    }

    public static JSONObject setNotificationJSON(final Context context, String li, String si
            , String ct, String ctx, String ttx, String gh, String gd, String eh, String es, String data, long delay) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("li", li);
            obj.put("si", si);
            obj.put("ct", ct);
            obj.put("ctx", ctx);
            obj.put("ttx", ttx);
            obj.put("gh", gh);
            obj.put("gd", gd);
            obj.put("eh", eh);
            obj.put("es", es);
            obj.put("data", data);
            obj.put("dl", delay);
            obj.put("stamp", System.currentTimeMillis());
            // Must come after stamp and dl are put, because getNextAlarmTime reads both from the
            // object.
            obj.put("id", getNextAlarmTime(obj));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences pref = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", 0);
        JSONArray arr = null;

        try {
            if (pref.getString("NJDASH_LOCAL_NOTIFICATIONS", null) != null)
                arr =  new JSONArray(pref.getString("NJDASH_LOCAL_NOTIFICATIONS", null));
            else
                arr = new JSONArray();
            arr.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            // Stored text that fails to parse is dropped and replaced by an array holding only the
            // new entry.
            arr = new JSONArray().put(obj);
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("NJDASH_LOCAL_NOTIFICATIONS", arr.toString()); // Storing string
        // commit writes synchronously, so setNotificationAlarm, called right after this, reads the
        // new entry.
        editor.commit(); // commit changes
        return obj;

    }
    public static void cancelAllAlarms(final Context context)
    {
        long timeToTrigger = -1;
        JSONArray arr = getNotificationJSON(context);
        if (arr == null)
            return;

        for (int i = 0; i < arr.length() ; i ++) {
            JSONObject obj = arr.optJSONObject(i);


            timeToTrigger = getNextAlarmTime(obj);

            new Util().removeNotification(context,timeToTrigger);
            removeAlarmForID(context,timeToTrigger);
        }

    }

    /**
     * Builds an intent with the same target class and request code as setNotificationAlarm, so
     * cancel matches the pending intent set there; extras are not part of that match.
     */
    private static void removeAlarmForID(final Context context,long timeToTrigger)
    {
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Log.d(TAG, "CANCELLING ALARM FOR " + timeToTrigger );
        Intent intent = new Intent(context.getApplicationContext(), NotificationAlarmReceiver.class);
        intent.putExtra("LOCAL_NOTIFICATION_ID", timeToTrigger);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), (int) timeToTrigger, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
        alarmManager.cancel(pendingIntent);
    }

}
