package com.obvorix.localnotification.plugin.library;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * NotificationManager for displaying notifications on the android system UI.
 */
public class LocalNotificationManager {

    /**
     * Private constants
     */

    private static final String TAG = LocalNotificationManager.class.getSimpleName();
    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;


    //Default icon for the notification if the user does not specify a drawable
    private static final String DEFAULT_SMALL_ICON_NAME = "ic_launcher";


    // The global ID of the notification displayed by this notification manager. This value is set to
    // ensure that there only can be one notification active at a time. So every time the application
    // tries to show a notification, the previous one is replaced
    public static final int ID_NOTIFICATION = 1;

    // Key to for putting and retrieving the data from the intent.
    private static String Notification_Data_Key = "Notification_Data";


    private static String Has_Notification_Data_fetched_key = "Has_Notification_Data_fetched";

    // Token to ensure the notification data is only passed back once
    private static boolean hasConsumedNewNotification = false;


    private static boolean appInForeground = false;

    /**
     * Create a new notification and displays it, or schedules it when the delay is larger than 30 seconds.
     *
     * @param context context that notification is created in.
     * @param largeIcon name of the large resource icon to use.
     * @param smallIcon name of the small resource icon to use.
     * @param title title of the notification.
     * @param contentText content text of the notification.
     * @param ticker ticker text of the notification.
     * @param data data that user can provide to identify the context of the notification
     */

    public static void createNotification(Context context, String largeIcon, String smallIcon, String title, String contentText, String ticker, String groupHeader, String groupDescription, String expandedHeader, String expandedSummary, String data, long delay) throws ClassNotFoundException
    {
        createNotification(context,largeIcon,smallIcon,title,contentText,ticker, groupHeader , groupDescription , expandedHeader, expandedSummary, data,delay,false);
    }

    public static void createNotification(Context context, String largeIcon, String smallIcon, String title, String contentText, String ticker, String groupHeader, String groupDescription, String expandedHeader, String expandedSummary, String data, long delay, boolean debug) throws ClassNotFoundException
    {
        Resources r = context.getResources();

        if (debug)System.out.println("DRAWABLE ID " + smallIcon);

        if (debug) System.out.println("DRAWABLE ID " + r.getIdentifier(smallIcon, "drawable", context.getPackageName()));

        // Delays over 30 are stored and handed to AlarmManager. The alarm receiver calls back with
        // delay 0, so the notification is then shown right away.
        if ( delay > 30)
        {
            NotificationAlarmReceiver.setNotificationJSON(context, largeIcon, smallIcon, title, contentText, ticker, groupHeader , groupDescription , expandedHeader, expandedSummary, data, delay);
            NotificationAlarmReceiver.setNotificationAlarm(context);

            return;
        }
        final Intent activityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activityIntent.putExtra(Notification_Data_Key, data);
        activityIntent.putExtra(Has_Notification_Data_fetched_key, false);


        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so every new notification
        // replaces the extras of the previous pending intent. Tapping it delivers only the latest
        // data.
        PendingIntent pActivityIntent = PendingIntent.getActivity(
                context,
                REQUEST_CODE_UNITY_ACTIVITY,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(r,
                r.getIdentifier(largeIcon, "drawable", context.getPackageName()));

        // The text is stored before the list is read, so the count and lines below include this
        // notification.
        NotificationDeleteReceiver.setNotification(context,contentText);
        String[] allNotifications=NotificationDeleteReceiver.getAllNotifications(context);


        if (smallIcon.length() == 0) smallIcon = DEFAULT_SMALL_ICON_NAME;

        if (groupHeader.length() == 0)//set default
        {
            groupHeader = r.getString(r.getIdentifier("app_name", "string", context.getPackageName()));

        }
        if (groupDescription.length() == 0)//set default
        {
            // The format gets the stored count. An "s" is appended only when there is more than
            // one, e.g. 3 gives the formatted text followed by "s".
            groupDescription = String.format(r.getString(r.getIdentifier("default_description", "string", context.getPackageName())),allNotifications.length) + ( allNotifications.length> 1 ? "s" : "");
        }
        if (expandedHeader.length() == 0)//set default
        {
            expandedHeader = r.getString(r.getIdentifier("app_name", "string", context.getPackageName()));
        }

        NotificationCompat.Builder notificationBuilder;

        // Channels exist only from Android O onward. Creating a channel with an existing id keeps
        // the user's settings for it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "my_channel_id_01";
            String name = "Info";
            String description = "Channel description";
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 200, 300, 300});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Must equal the channel id created above, or the notification is posted to a channel that
        // does not exist.
        String CHANNEL_ID = "my_channel_id_01";

        Log.v(TAG, "TOTAL MESSAGE COUNT " + allNotifications.length );

        // With several stored texts, one grouped inbox notification lists each text as a line
        // instead of posting separate notifications.
        if (allNotifications.length > 1)//GROUP NOTIFICATION
        {
            {

                if (expandedSummary.length() == 0)//set default
                {
                    expandedSummary = String.format(r.getString(r.getIdentifier("default_description", "string", context.getPackageName())),allNotifications.length) + ( allNotifications.length> 1 ? "s" : "");
                }

                notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(groupHeader)
                        .setContentText(groupDescription)
                        .setSmallIcon(r.getIdentifier(smallIcon, "drawable", context.getPackageName()))
                        .setTicker(ticker);

                notificationBuilder.setLargeIcon(largeIconBitmap);



                NotificationCompat.InboxStyle s = new NotificationCompat.InboxStyle();
                for(int i=0;i<allNotifications.length;i++)
                {
                    s = s.addLine(allNotifications[i]);

                }
                notificationBuilder.setStyle(s.setBigContentTitle(expandedHeader)
                        .setSummaryText(expandedSummary));
            }
        }
        else//SINGLE NOTIFICATION
        {

            if (expandedSummary.length() == 0)//set default
            {
                expandedSummary = r.getString(r.getIdentifier("app_name", "string", context.getPackageName()));
            }


            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(contentText)

                    .setSmallIcon(r.getIdentifier(smallIcon, "drawable", context.getPackageName()))
                    .setTicker(ticker);
            notificationBuilder.setLargeIcon(largeIconBitmap);
            NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
            // In this branch the list holds one entry, the text stored above for this
            // notification.
            s.bigText(allNotifications[0]);

            notificationBuilder.setStyle(s.setBigContentTitle(title).setSummaryText(expandedSummary));
        }


        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        Notification n = notificationBuilder.build();
        // Set after build() so the system calls NotificationDeleteReceiver when the user swipes
        // the notification away.
        n.deleteIntent = getDeleteIntent(context);

        n.contentIntent = pActivityIntent;


        // The fixed id makes each new notification replace the one shown before.
        notificationManager.notify(ID_NOTIFICATION, n);

        // Reset so that the next launch from a notification can return its data once again.
        hasConsumedNewNotification = false;
        return;
    }

    // Retrieve a pending intent for a broadcast receiver that should be
    // called when the user deletes the notification pushed by this notification
    // manager from the notification panel manually.
    private static PendingIntent getDeleteIntent(Context context)
    {
        Intent intent = new Intent(context, NotificationDeleteReceiver.class);
        // The fixed request code makes every call return the same pending intent.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 234324243, intent, 0);
    }

    public static void clearAllNotificationsFromDrawer(Context context)
    {
        // The stored texts are cleared as well, so the next notification starts a new group count.
        NotificationDeleteReceiver.deleteAllNotifications(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
    public static void clearAllNotifications(Context context)
    {
        Log.v(TAG, "clearAllNotifications" );
        NotificationAlarmReceiver.cancelAllAlarms(context);
        // Pending alarms are cancelled first so that none fire after the drawer is cleared.
        clearAllNotificationsFromDrawer(context);
    }
    /**
     * Gets the Notification Data of the notification that launched the activity. The data
     * is stored in the activity's intent and is returned only once.
     */
    public static String getNotificationData(Activity activity) {
        String data = null;
        Intent launchingIntent = activity.getIntent();
        // An activity relaunched from the recents list still carries the old notification extras
        boolean fromHistory = launchingIntent != null && ((launchingIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);



        // Returns null when there is no intent, when the app was relaunched from recents, or when
        // the data has already been returned.
        if(launchingIntent!=null && !fromHistory)
        {
        /*
        1. if there is a data object
        2. if we have already fetched the object before
        3. if it isn't the one opened by returning to the app through the recents list
        */
            if (!hasConsumedNewNotification && !fromHistory  && launchingIntent.getExtras()!=null && launchingIntent.getExtras().containsKey(Notification_Data_Key) && launchingIntent.getExtras().containsKey(Has_Notification_Data_fetched_key) && !launchingIntent.getExtras().getBoolean(Has_Notification_Data_fetched_key)) {
                // We want to return only once the data associated with a notification. In this respect, we set
                // the flag to true, so we can ensure that an upcoming call to this function does not provide
                // the same notification data again.
                hasConsumedNewNotification = true;
                data = launchingIntent.getExtras().getString(Notification_Data_Key);

                launchingIntent.putExtra(Has_Notification_Data_fetched_key, true);


            }
        }

        return data;
    }
    public static void setAppStarted()
    {
        appInForeground = true;
    }
    public static void setAppPaused()
    {
        appInForeground = false;
    }
    public static boolean IsApplicationInForeground()
    {
        return appInForeground;
    }
}
