/*
 * Hands each notification alarm broadcast to NotificationAlarmService as queued background work.
 */
package com.aa3.easybillsreminder.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.aa3.easybillsreminder.support.EasyConstants;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent();

        // A new empty Intent is queued, not the received one, under a fixed job id.
        JobIntentService.enqueueWork(context,NotificationAlarmService.class, EasyConstants.NOTIFICATION_ALARM_JOB_ID, i);
    }
}
