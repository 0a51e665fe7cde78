/*
 * On each notification alarm, builds the due notifications from the database unless the user has
 * turned them off.
 */
package com.aa3.easybillsreminder.alarm;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHelper;
import com.aa3.easybillsreminder.support.EasyBillsHelper;

public class NotificationAlarmService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {

        //Check if notifications are enabled
        if(EasyBillsHelper.GetSharedPreferencesBoolean("notificationsEnabled", true, this)) {

            // An unset "notificationsEnabled" preference reads as true, so notifications are on by
            // default.
            DatabaseHelper.CreateNotifications(this);
        }
    }
}
