/*
 * Tests that delayNotification schedules a wake-up alarm and that the alarm's service posts the
 * notification. onHandleIntent is not public, so it is called by reflection with the intent saved
 * in the alarm.
 */
package com.dalsavel.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalsavel.android.utils.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends GameTestBase {
    @Test
    public void aDelayedNotificationIsAnAlarmWhoseServicePostsIt() throws Exception {
        long before = System.currentTimeMillis();
        // A delay of 90.5 seconds should fire 90500 ms after the call; the times taken before and
        // after the call bound it.
        activity.delayNotification("T", "M", 90.5);
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 90500 && alarm.getTriggerAtMs() <= after + 90500);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        // The notification id travels as the id extra; here it is 1, and the post uses the same
        // id.
        assertEquals(1, intent.getIntExtra("id", 0));

        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Method handle = NotificationService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling the service with the alarm's own intent should post the given title and text.
        handle.invoke(service, intent);
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", posted.extras.getString(Notification.EXTRA_TEXT));

        // An empty title extra should fall back to a fixed default title.
        handle.invoke(service, intent.putExtra("title", ""));
        assertEquals("ColorSwitch", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }
}
