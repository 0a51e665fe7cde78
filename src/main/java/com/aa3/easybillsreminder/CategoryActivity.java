/*
 * Hosts a category form for creating or editing a category and saves it on button press. The title
 * reflects whether a "Category" extra was passed. Saving takes the category from the hosted
 * CategoryFragment and validates it, then either adds it or updates it. An update is refused when
 * the category has children and would either gain a parent or change type.
 */
package com.aa3.easybillsreminder;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.CategoryRepository;
import com.aa3.easybillsreminder.model.Category;

public class CategoryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        TextView textView = findViewById(R.id.textViewTitle);
        // The title reads edit when the intent carries a "Category" extra, and new otherwise.
        textView.setText(getResources().getText(getIntent().
                hasExtra("Category") ? R.string.edit_category : R.string.new_category));

        ImageView imageView = findViewById(R.id.imageViewCancel);
        imageView.setOnClickListener(view -> finish());

        Button button = findViewById(R.id.buttonSave);
        button.setOnClickListener((v) -> SaveCategory());
    }

    public void SaveCategory() {
        // The category comes from the fragment in the layout, so saving needs that fragment to be
        // present with this ID.
        Category category = ((CategoryFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_catgory)).GetCategory();
        CategoryRepository categoryRepository = new CategoryRepository(this);
        BillRepository billRepository = new BillRepository(this);

        // Validate returns a string resource ID shown as the error, and 0 means the category
        // passed.
        int errorCode = category.Validate();
        if (errorCode != 0) {
            Toast.makeText(this, getResources().getString(errorCode), Toast.LENGTH_SHORT).show();
        } else {
            // An ID of 0 marks a category that is not stored yet, so it is added instead of
            // updated.
            if (category.getID() == 0) {
                categoryRepository.Add(category);
                String message = String.format(getResources().getString(R.string.sub_category_created), category.getName());
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                CategoryActivity.this.finish();
            } else { //existing category
                boolean hasChild = categoryRepository.HasChilds(category.getID());
                Category excistingCategory = categoryRepository.Get(category.getID());
                // A category that has children may not be given a parent itself.
                if (hasChild && category.getParent() != null) { //child category
                    Toast.makeText(this, getResources().getString(R.string.category_parent_with_child), Toast.LENGTH_SHORT).show();
                } else if (hasChild && category.getType() != excistingCategory.getType()) { //parent category with childs
                    Toast.makeText(this, getResources().getString(R.string.category_parent_with_child_change_type), Toast.LENGTH_SHORT).show();
                } else {
                    // A type change on a category without children first calls
                    // RemoveParentCategory for its ID, then saves.
                    if (category.getType() != excistingCategory.getType())
                        categoryRepository.RemoveParentCategory(category.getID());

                    categoryRepository.Update(category);
                    String message = String.format(getResources().getString(R.string.sub_category_updated), category.getName());
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                    CategoryActivity.this.finish();
                }
            }
        }
    }
}
