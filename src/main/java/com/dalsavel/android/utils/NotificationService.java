/*
 * Posts local notifications now or after a delay. delayNotification sets a wall-clock alarm whose
 * PendingIntent starts this IntentService. onHandleIntent then reads the id, title and body extras
 * back and calls addNotification. addNotification builds the notification so that a tap brings
 * DalsavelActivity forward. The notification id doubles as the alarm's request code, so different
 * ids keep their schedules apart.
 */
package com.dalsavel.android.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.ketchapp.donttouchthespikes.R;
import com.dalsavel.android.DalsavelActivity;

import java.util.Calendar;
import java.util.Date;

public class NotificationService extends IntentService {

    private static final String TAG = "NotificationService";

    public NotificationService() {
        super("NotificationService");
    }

    public static void addNotification(Context c, int id, String aTitle, String aText) {
        Log.i(TAG, "addNotification " + id + " - " + aTitle + ", " + aText);

        Notification.Builder builder = new Notification.Builder(c)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.icon));
        }

        // A null or empty title falls back to a fixed app title; a null or empty text just leaves
        // the body out.
        if (aTitle != null && aTitle.length() > 0) {
            builder.setContentTitle(aTitle);
        } else {
            builder.setContentTitle("ColorSwitch");
        }
        if (aText != null && aText.length() > 0) {
            builder.setContentText(aText);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info);
        Intent intent = new Intent(c, DalsavelActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running DalsavelActivity instead of starting another
        // on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and the same intent for every notification, so all of them share one
        // PendingIntent to the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // build() exists from API 16; older releases use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nm.notify(id, builder.build());
        } else {
            nm.notify(id, builder.getNotification());
        }
    }

    /**
     * Removes only a notification already posted; an alarm set by delayNotification still fires
     * later.
     */
    public static void cancelNotification(Context c, int id) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    public static void delayNotification(Activity a, int id, String aTitle, String aText, double aTime) {
        Log.i(TAG, "programNotification " + id + " - " + aTitle + ", in " + aTime + " seconds");
        Intent intent = new Intent(a, NotificationService.class).putExtra("id", id).putExtra("title", aTitle).putExtra("body", aText);
        // The same id gives the same PendingIntent, so scheduling it again replaces the earlier
        // alarm and its extras instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(a, id /*request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // aTime is in seconds: 1.5 becomes 1500 ms, and fractions of a millisecond are cut
            // off.
            long delayMS = (long) (aTime * 1000);
            long triggerTime = calendar.getTimeInMillis() + delayMS;
            AlarmManager alarmMgr = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP counts in wall-clock time and wakes the device when it fires.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } catch (Exception e) {
            // Any failure while scheduling is logged here and not thrown to the caller.
            Log.e(TAG, "Notification error", e);
        }
    }

    public static void delayNotification(Activity a, String aTitle, String aText, double aTime) {
        delayNotification(a, 1, aTitle, aText, aTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing id defaults to 0; this runs on the service's worker thread, not the main
        // thread.
        int id = intent.getIntExtra("id", 0);
        Log.i(TAG, "onHandleIntent " + id);
        addNotification(this, id, intent.getStringExtra("title"), intent.getStringExtra("body"));
    }
}
