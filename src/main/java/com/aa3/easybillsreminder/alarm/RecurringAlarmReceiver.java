/*
 * Hands each daily recurring alarm broadcast to RecurringAlarmService as queued background work.
 */
package com.aa3.easybillsreminder.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.aa3.easybillsreminder.support.EasyConstants;

public class RecurringAlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent();

        // A new empty Intent is queued under the fixed recurring job id.
        JobIntentService.enqueueWork(context, RecurringAlarmService.class, EasyConstants.RECURRING_ALARM_JOB_ID, i);
    }
}
