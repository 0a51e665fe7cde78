/*
 * Schedules two daily repeating AlarmManager broadcasts, one to RecurringAlarmReceiver and one to
 * NotificationAlarmReceiver. Each schedule first asks for an existing PendingIntent with
 * FLAG_NO_CREATE, which returns null when none is registered. That null result decides whether a
 * new alarm is set.
 */
package com.aa3.easybillsreminder.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmHelper {

    /**
     * The ordinals serve as PendingIntent request codes, NOTIFICATION 0 and RECURRING 1.
     * Reordering the enum changes the codes, so PendingIntents already registered under the old
     * codes would no longer be found.
     */
    private enum ALARM_CODE {NOTIFICATION,RECURRING };

    public static void SetRecurringAlarm(Context context){

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, RecurringAlarmReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_CODE.RECURRING.ordinal(), intent, PendingIntent.FLAG_NO_CREATE);

        // The recurring alarm is only created when none exists, so calling this at every start
        // does not reset its schedule.
        if(pendingIntent == null) {

            pendingIntent = PendingIntent.getBroadcast(context, ALARM_CODE.RECURRING.ordinal(), intent, 0);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // The first trigger is 00:01 of the current day. If that time has already passed,
            // AlarmManager fires at once and then every day after that.
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    public static void SetNotificationAlarm(Context context, int hour, int minute, boolean enable) {

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NotificationAlarmReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_CODE.NOTIFICATION.ordinal(), intent, PendingIntent.FLAG_NO_CREATE);

        // With enable true the same PendingIntent is rescheduled, so setRepeating replaces the old
        // time with the new hour and minute. With enable false an alarm is still created when none
        // exists, and an existing one is left unchanged.
        if(enable || pendingIntent == null) {

            pendingIntent = PendingIntent.getBroadcast(context, ALARM_CODE.NOTIFICATION.ordinal(), intent, 0);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }
}
