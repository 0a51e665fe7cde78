/*
 * Uses the same layout and cancel behaviour as CategoryListActivity, but titles the screen for
 * selecting a category instead of browsing categories; cancel just finishes the activity.
 */
package com.aa3.easybillsreminder;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class CategoryListTabActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_tab_list);

        TextView textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(getResources().getText(R.string.select_category));

        ImageView imageViewCancel = findViewById(R.id.imageViewCancel);
        imageViewCancel.setOnClickListener((view) -> finish());
    }
}
