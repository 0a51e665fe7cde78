/*
 * Edits one category: either the one passed in the host activity's intent, or a new one with
 * default icon and colour. The category is held in _category while the user works. onCreateView
 * binds the views, fills them from the category, then attaches listeners that write icon, colour,
 * type and parent straight into _category as the user picks them. Name and note are copied in only
 * when GetCategory is called. Changing the type drops the chosen parent, because the parent picker
 * lists only parents of the current type.
 */
package com.aa3.easybillsreminder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aa3.easybillsreminder.adapter.ParentCategoryListDialogAdapter;
import com.aa3.easybillsreminder.dataaccesslayer.CategoryRepository;
import com.aa3.easybillsreminder.dialog.CategoryListDialog;
import com.aa3.easybillsreminder.dialog.IconListDialog;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.Category.CATEGORY_TYPE;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends BaseFragment implements IconListDialog.IIconListListener, CategoryListDialog.ICategoryListListener {
    /**
     * Category being edited; after SetFieldsValues it is never null, since a default one is
     * created when the intent carries none.
     */
    private Category _category;
    private Context _context;
    private CategoryRepository _categoryRepository;

    private EditText _editTextName;
    private EditText _editTextNote;
    private ImageView _imageViewIcon;
    private ImageView _parentCategoryIcon;
    private ImageView _parentCategoryClear;
    private RadioButton _radioButtonIncome;
    private RadioButton _radioButtonExpense;
    private RadioGroup _radioGroupCategoryType;
    private LinearLayout _linearLayoutParentCategory;
    private TextView _textViewParentCategoryValue;
    private LinearLayout _linearLayoutGroup;
    private View _viewGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        // A null extra means a new category is being added, and SetFieldsValues then builds a
        // default one.
        _category = (Category) getActivity().getIntent().getSerializableExtra("Category");
        _categoryRepository = new CategoryRepository(getActivity());

        CreateFieldsFromView(view);
        // Fields are filled before SetCategoryTypeListener runs; checking a radio button after the
        // listener exists would fire it and clear the parent just loaded.
        SetFieldsValues();
        SetCategoryTypeListener();
        SetIconOnClickListener();
        SetCategorySelectionListListener();
        SetClearParentCategoryListener();

        return view;
    }

    private void SetFieldsValues() {
        if (_category != null) {
            _editTextName.setText(_category.getName());
            _editTextNote.setText(_category.getNote());
        } else {
            _category = new Category();
            // New categories start with the "other payable" icon and colour indices. These are
            // positions in CATEGORY_ICONS and CATEGORY_COLORS, not resource ids.
            _category.setIcon(EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ICON);
            _category.setColor(EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_COLOR);
        }

        // getIcon and getColor are array indices, so a stored index outside the arrays throws
        // here.
        _imageViewIcon.setImageResource(EasyConstants.CATEGORY_ICONS[_category.getIcon()]);
        EasyBillsHelper.SetCircleColor(getContext(), _imageViewIcon, true, EasyConstants.CATEGORY_COLORS[_category.getColor()]);

        Category parentCategory = _category.getParent();

        // Only a category that has a parent shows its name, icon and clear button; otherwise the
        // parent icon is blanked.
        if ((parentCategory != null)) {
            _textViewParentCategoryValue.setText(parentCategory.getName());
            _parentCategoryIcon.setImageResource(EasyConstants.CATEGORY_ICONS[parentCategory.getIcon()]);
            _parentCategoryClear.setVisibility(View.VISIBLE);
        } else
            _parentCategoryIcon.setImageResource(android.R.color.transparent);

        // With no parent the circle is tinted transparent, so nothing is drawn where the parent
        // icon would sit.
        EasyBillsHelper.SetCircleColor(getContext(), _parentCategoryIcon, true, parentCategory != null ? EasyConstants.CATEGORY_COLORS[parentCategory.getColor()] : android.R.color.transparent);

        int visibility;

        // A saved top-level category that already has children cannot be given a parent
        if ((_category.getParent() == null) && (!_category.isNew()) && _categoryRepository.HasChilds(_category.getID()))
            visibility = View.GONE;
        else
            visibility = View.VISIBLE;

        // The parent-group row and its separator view are always hidden or shown together.
        _linearLayoutGroup.setVisibility(visibility);
        _viewGroup.setVisibility(visibility);

        _radioButtonExpense.setChecked(_category.getType() == CATEGORY_TYPE.EXPENSE);
        _radioButtonIncome.setChecked(_category.getType() == CATEGORY_TYPE.INCOME);
    }

    /**
     * Resets the parent in the model and on screen; used by the clear button and on every type
     * change.
     */
    private void ClearParentCategory() {
        _category.setParent(null);
        _parentCategoryIcon.setImageResource(android.R.color.transparent);
        EasyBillsHelper.SetCircleColor(getContext(), _parentCategoryIcon, true, android.R.color.transparent);
        // INVISIBLE rather than GONE keeps the button's space, so the row does not shift when it
        // hides.
        _parentCategoryClear.setVisibility(View.INVISIBLE);
        _textViewParentCategoryValue.setText("");
    }

    private void SetClearParentCategoryListener() {
        _parentCategoryClear.setOnClickListener(v -> ClearParentCategory());
    }

    private void SetIconOnClickListener() {
        // The dialog receives the current icon and colour indices, and reports the user's choice
        // back through onDialogIconSet because this fragment is passed as its listener.
        _imageViewIcon.setOnClickListener(v -> IconListDialog.newInstance(CategoryFragment.this, _category.getIcon(), _category.getColor()).show(getActivity().getSupportFragmentManager(), "iconListDialog"));
    }

    private void SetCategoryTypeListener() {
        _radioGroupCategoryType.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the income button counts as expense.
            _category.setType(checkedId == R.id.radioButtonIncome ? CATEGORY_TYPE.INCOME : CATEGORY_TYPE.EXPENSE);
            // A parent of the old type no longer fits the new type, so it is dropped.
            ClearParentCategory();
        });
    }

    private void CreateFieldsFromView(View view) {
        _editTextName = view.findViewById(R.id.editTextName);
        _editTextNote = view.findViewById(R.id.editTextNote);
        _radioButtonIncome = view.findViewById(R.id.radioButtonIncome);
        _radioButtonExpense = view.findViewById(R.id.radioButtonExpense);
        _radioGroupCategoryType = view.findViewById(R.id.radioGroupCategoryType);
        _imageViewIcon = view.findViewById(R.id.imageViewIcon);
        _linearLayoutParentCategory = view.findViewById(R.id.linearLayoutParentCategory);
        _textViewParentCategoryValue = view.findViewById(R.id.textViewParentCategoryValue);
        _parentCategoryIcon = view.findViewById(R.id.parentCategoryIcon);
        _linearLayoutGroup = view.findViewById(R.id.linearLayoutGroup);
        _viewGroup = view.findViewById(R.id.viewGroup);
        _parentCategoryClear = view.findViewById(R.id.parentCategoryClear);

        _parentCategoryClear.setBackground(ThemeHelper.GetThemeDrawable(getContext(), R.drawable.ic_clear));
    }

    private void SetCategorySelectionListListener() {
        // The context is captured once here and reused by each dialog adapter built on click.
        _context = getContext();

        _linearLayoutParentCategory.setOnClickListener(v -> {
            // Parents are fetched again on every click with the current type, so after a type
            // switch only parents of the new type are offered.
            List<Category> parentCategories = _categoryRepository.GetParentCategories(_category.getType());

            final List<String> categoryNames = new ArrayList<>();

            for (Category c : parentCategories)
                categoryNames.add(c.getName());

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));

            ListAdapter listAdapter = new ParentCategoryListDialogAdapter(_context, parentCategories);
            // which is the row position in the adapter built from parentCategories, so it indexes
            // that same list; tapping the third row selects parentCategories.get(2).
            dialogBuilder.setAdapter(listAdapter, (dialog, which) -> {
                Category selectedCategory = parentCategories.get(which);
                _category.setParent(selectedCategory);
                _textViewParentCategoryValue.setText(selectedCategory.getName());
                _parentCategoryClear.setVisibility(View.VISIBLE);
                _parentCategoryIcon.setImageResource(EasyConstants.CATEGORY_ICONS[selectedCategory.getIcon()]);
                EasyBillsHelper.SetCircleColor(getContext(), _parentCategoryIcon, true, EasyConstants.CATEGORY_COLORS[selectedCategory.getColor()]);
            });

            dialogBuilder.create().show();
        });
    }

    /**
     * Name and note are read from the edit fields at call time; icon, colour, type and parent were
     * already written by the listeners. Returns the same object held by the fragment.
     */
    Category GetCategory() {
        _category.setName(_editTextName.getText().toString());
        _category.setNote(_editTextNote.getText().toString());
        return _category;
    }

    @Override
    public void onCategoryItemSelected(Category category) {
    }

    @Override
    public void onDialogIconSet(int iconIndex, int colorIndex) {
        // The chosen indices are stored first, so the image and circle below read the new values.
        _category.setIcon(iconIndex);
        _category.setColor(colorIndex);
        _imageViewIcon.setImageResource(EasyConstants.CATEGORY_ICONS[_category.getIcon()]);
        EasyBillsHelper.SetCircleColor(getContext(), _imageViewIcon, true, EasyConstants.CATEGORY_COLORS[_category.getColor()]);
    }
}
