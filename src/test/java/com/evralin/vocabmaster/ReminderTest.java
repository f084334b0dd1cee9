/*
 * Tests daily reminders set through the bridge, reading alarms from the AlarmManager shadow and
 * comparing their trigger times with next(), which follows the same today-or-tomorrow rule as
 * ReminderScheduler.scheduleAll. Covers replacing and clearing the list, rescheduling at launch,
 * and the notification a fired alarm posts.
 */
package com.evralin.vocabmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppHarness {

  @Before
  public void start() { launch(null); }

  @Test
  public void remindersAreSetDailyReplacedAndCleared() {
    // 7:3 is not among the expected triggers, so the bridge must drop it, though minuteOfDay would
    // read it as 7*60+3 = 423, that is 07:03.
    assertEquals("ok:on", bridge.setReminders("{\"on\":true,\"times\":[\"07:30\",\"21:00\",\"7:3\"]}"));
    assertEquals(Set.of(next(7, 30), next(21, 0)), triggers());
    for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
      assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
    }
    // Setting again cancels the old times' alarms first, so only 08:00 remains.
    bridge.setReminders("{\"on\":true,\"times\":[\"08:00\"]}");
    assertEquals(Set.of(next(8, 0)), triggers());
    assertEquals("ok", bridge.clearReminders());
    assertEquals(Set.of(), triggers());
  }

  @Test
  public void launchSetsTheRemindersAgainWhileOn() {
    bridge.setReminders("{\"on\":true,\"times\":[\"08:00\"]}");
    close();
    // The system drops every alarm, as it does at a reboot.
    AlarmManager am = activity.getSystemService(AlarmManager.class);
    // Cancelling through each alarm's PendingIntent empties the shadow, so only the relaunch can
    // bring 08:00 back from the stored on flag and times.
    for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) am.cancel(a.operation);
    assertEquals(Set.of(), triggers());
    launch(null);
    assertEquals(Set.of(next(8, 0)), triggers());
  }

  @Test
  public void alarmShowsTheDueCountAndItsTapOpensTheReviewRoute() {
    bridge.setReminders("{\"on\":true,\"times\":[\"07:30\"]}");
    assertEquals("ok", bridge.setDueCount(12));
    // The alarm's broadcast reaches ReminderScheduler.onReceive, which reads the due count set
    // above into the notification text.
    alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
    idle();
    List<Notification> shown =
        shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    assertEquals(1, shown.size());
    assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("12"));
    Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("review", tap.getStringExtra("route"));
    // Handing the tap intent to the running activity must make the page navigate to review through
    // a vocab:navigate event.
    controller.newIntent(tap);
    idle();
    assertEquals("window.dispatchEvent(new CustomEvent('vocab:navigate',{detail:{route:'review'}}))",
        shadowOf(web).getLastEvaluatedJavascript());
  }

  private ShadowAlarmManager alarms() {
    return shadowOf(activity.getSystemService(AlarmManager.class));
  }

  private Set<Long> triggers() {
    Set<Long> out = new HashSet<>();
    for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) out.add(a.triggerAtTime);
    return out;
  }

  /** The next time the clock shows hour:minute. */
  private static long next(int hour, int minute) {
    // For example at 22:00, next(21, 0) is 21:00 tomorrow; a time equal to now also moves to
    // tomorrow.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
    return c.getTimeInMillis();
  }
}
