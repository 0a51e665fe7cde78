/*
 * Shows the categories screen from the shared tab-list layout, titled "categories", with a cancel
 * icon that simply finishes the activity.
 */
package com.aa3.easybillsreminder;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class CategoryListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_tab_list);

        TextView textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(getResources().getText(R.string.categories));

        ImageView imageViewCancel = findViewById(R.id.imageViewCancel);
        imageViewCancel.setOnClickListener((view) -> finish());
    }
}
