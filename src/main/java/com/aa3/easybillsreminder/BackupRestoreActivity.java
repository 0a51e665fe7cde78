package com.aa3.easybillsreminder;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

/**
 * Hosts BackupRestoreActivityFragment, which the layout embeds. The sign-in result and the
 * permission results reach the fragment through the default activity handling.
 */
public class BackupRestoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.backup_restore);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled above.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
