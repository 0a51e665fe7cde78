package com.aa3.easybillsreminder;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.aa3.easybillsreminder.adapter.HelpAdapter;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Help pages: one group per EasyConstants.HELP_PAGE, each showing a page from the app's assets.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_help);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Titles follow the HELP_PAGE order; each page is assets/help_<page name in lower case>.html
        String[] titles = getResources().getStringArray(R.array.help_titles);
        List<String> helpTitles = new ArrayList<>();
        HashMap<String, List<String>> helpPages = new HashMap<>();
        for (EasyConstants.HELP_PAGE page : EasyConstants.HELP_PAGE.values()) {
            String title = titles[page.ordinal()];
            helpTitles.add(title);
            helpPages.put(title, Collections.singletonList("file:///android_asset/help_" + page.name().toLowerCase() + ".html"));
        }

        ExpandableListView expandableListView = findViewById(R.id.expandableListViewHelp);
        expandableListView.setAdapter(new HelpAdapter(this, helpTitles, helpPages));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
