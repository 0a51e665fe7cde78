package com.aa3.easybillsreminder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.model.Bill;

/**
 * Opened by a tap on a reminder (DatabaseHelper.CreateNotifications) with the int extra "BillId".
 * Shows that bill's screen over the main screen, so Back returns to the bill list. A bill deleted
 * since the reminder was posted only gives a message and the main screen.
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent = new Intent(this, MainActivity.class);
        Bill bill = new BillRepository(this).Get(getIntent().getIntExtra("BillId", 0));

        if (bill == null) {
            Toast.makeText(this, getResources().getText(R.string.bill_not_found), Toast.LENGTH_SHORT).show();
            startActivity(mainIntent);
        } else {
            Intent billIntent = new Intent(this, BillActivity.class);
            billIntent.putExtra("Bill", bill);
            startActivities(new Intent[]{mainIntent, billIntent});
        }

        finish();
    }
}
