/*
 * Daily word reminders. The on flag, the "H:mm" times and the count of words not yet mastered
 * ("due", set by the page) live in one SharedPreferences file. Each time gets a daily repeating
 * alarm whose broadcast comes back to this receiver, which posts a notification with the count;
 * tapping it opens MainActivity on the "review" route.
 */
package com.evralin.vocabmaster;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderScheduler extends BroadcastReceiver {

  private static final String CHANNEL_ID = "vocab-reminder";
  private static final int NOTIFICATION_ID = 1;

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("reminders", Context.MODE_PRIVATE);
  }

  static boolean enabled(Context ctx) { return prefs(ctx).getBoolean("on", false); }

  /** 保存开关与时间（null 清空），开则全部重排，关则取消全部提醒 */
  static void setEnabled(Context ctx, boolean on, List<String> times) {
    // The alarms of the old list are cancelled first, so a changed list leaves no stale alarm.
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    for (String t : times(ctx)) am.cancel(alarmIntent(ctx, minuteOfDay(t)));
    prefs(ctx).edit().putBoolean("on", on)
        .putString("times", times == null ? "" : String.join(",", times)).apply();
    if (on) scheduleAll(ctx);
  }

  /** 每个时间点设一个每日重复的闹钟，从下一次到点开始 */
  static void scheduleAll(Context ctx) {
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    for (String t : times(ctx)) {
      int minute = minuteOfDay(t);
      Calendar c = Calendar.getInstance();
      c.set(Calendar.HOUR_OF_DAY, minute / 60);
      c.set(Calendar.MINUTE, minute % 60);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
      // The same time always gives the same PendingIntent, so setting it again replaces it.
      am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
          alarmIntent(ctx, minute));
    }
  }

  private static List<String> times(Context ctx) {
    List<String> out = new ArrayList<>();
    for (String t : prefs(ctx).getString("times", "").split(",")) if (!t.isEmpty()) out.add(t);
    return out;
  }

  private static int minuteOfDay(String time) {
    String[] hm = time.split(":");
    return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
  }

  private static PendingIntent alarmIntent(Context ctx, int minuteOfDay) {
    return PendingIntent.getBroadcast(ctx, minuteOfDay, new Intent(ctx, ReminderScheduler.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** 闹钟到点：通知还有多少个单词未掌握 */
  @Override
  public void onReceive(Context ctx, Intent intent) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(
        CHANNEL_ID, "单词提醒", NotificationManager.IMPORTANCE_DEFAULT));
    // A running activity gets the route through onNewIntent; otherwise it starts on ?route=review.
    Intent open = new Intent(ctx, MainActivity.class).putExtra("route", "review")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent tap = PendingIntent.getActivity(ctx, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    int due = prefs(ctx).getInt("due", 0);
    Notification n = new Notification.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentTitle("该背单词啦")
        .setContentText("还有 " + due + " 个单词未掌握，去复习吧")
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build();
    nm.notify(NOTIFICATION_ID, n);
  }
}
