/*
 * Drives AlarmReceiver through its static calls and Android broadcasts, reading the results from
 * Robolectric's alarm and notification shadows and from the preferences file where the receiver
 * keeps pending ids. The keys read here show that layout: IDS_size counts the pending ids, IDS_0
 * onwards hold them, and MyTitle followed by an id holds that notification's title. Broadcasts and
 * PendingIntent sends run on the main looper, so each is followed by deliver().
 */
package com.solvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ZalleZo.ads.R;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** Jobs 5, 6 and 7: schedule, fire, cancel, and re-arm after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static final long MINUTE = 60 * 1000;
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Creating the game activity first registers it as UnityPlayer.currentActivity, as in the
        // running game, before any static call.
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * This is the same preferences file the receiver writes, named by its MY_PREFERENCES constant.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(AlarmReceiver.MY_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void deliver() {
        // Runs the broadcasts and PendingIntent deliveries queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScheduledAlarmPostsTheNotificationWhoseTapOpensTheGame() throws Exception {
        long now = System.currentTimeMillis();
        // The last argument is in minutes: 5 gives an exact alarm whose trigger falls between 5
        // minutes and 5 minutes plus 5 seconds after now, the slack covering the time spent before
        // scheduling.
        AlarmReceiver.setNotification(7, "Title", "Content", 5);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, scheduled.get(0).getWindowLengthMs());
        long delay = scheduled.get(0).getTriggerAtMs() - now;
        assertTrue(delay >= 5 * MINUTE && delay < 5 * MINUTE + 5000);

        // Firing posts the notification under the given id and removes that id from the pending
        // list, leaving a size of 0; tapping the notification then opens the game activity.
        scheduled.get(0).operation.send();
        deliver();
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
        assertEquals(0, prefs().getInt("IDS_size", -1));

        posted.contentIntent.send();
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSameIdAgainReplacesTheEarlierAlarm() {
        AlarmReceiver.setNotification(7, "First", "Content", 5);
        // Scheduling id 7 a second time replaces both the alarm and the stored entry rather than
        // adding new ones, so one alarm and one pending id remain and the title is the newer one.
        AlarmReceiver.setNotification(7, "Second", "Content", 10);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, prefs().getInt("IDS_size", -1));
        assertEquals("Second", prefs().getString("MyTitle7", null));
    }

    @Test
    public void cancelRemovesThePendingAlarmAndAnUnknownIdDoesNothing() {
        AlarmReceiver.setNotification(7, "Title", "Content", 5);
        // Cancelling the unknown id 8 leaves the alarm in place; cancelling 7 removes both the
        // alarm and its pending entry.
        AlarmReceiver.CancelNotification(8);
        assertEquals(1, alarms.getScheduledAlarms().size());
        AlarmReceiver.CancelNotification(7);
        assertEquals(0, alarms.getScheduledAlarms().size());

        // A cancelled id is neither re-armed nor shown after a reboot.
        assertEquals(0, prefs().getInt("IDS_size", -1));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        deliver();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootReArmsFutureAlarmsAndShowsPastDueOnes() {
        AlarmReceiver.setNotification(7, "Later", "Content", 30);
        // A negative delay puts this alarm 5 minutes in the past; later is the 30-minute trigger,
        // the largest one scheduled.
        AlarmReceiver.setNotification(8, "Missed", "Content", -5);
        long later = alarms.getScheduledAlarms().stream().mapToLong(ScheduledAlarm::getTriggerAtMs).max().getAsLong();
        // A reboot loses every alarm.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Clearing every alarm mimics what a reboot does before the boot broadcast arrives.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarmManager.cancel(alarm.operation);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        deliver();
        // After boot only the future alarm is re-armed, at its original stored time. The past-due
        // one is posted at once and dropped from the pending list, which leaves id 7 alone at
        // IDS_0.
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(later, scheduled.get(0).getTriggerAtMs());
        assertEquals("Missed", shadowOf(notifications).getNotification(8).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(notifications).getNotification(7));
        assertEquals(1, prefs().getInt("IDS_size", -1));
        assertEquals(7, prefs().getInt("IDS_0", -1));
    }

    @Test
    public void anIntentWithoutAnIdPostsNothing() {
        // A broadcast sent straight to the receiver with no id extra posts nothing.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        deliver();
        assertEquals(0, shadowOf(notifications).size());
    }
}
