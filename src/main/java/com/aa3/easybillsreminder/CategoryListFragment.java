/*
 * Builds the two-tab category browser: a view pager fed by CategoryViewPagerAdapter, a sliding tab
 * strip bound to that pager, and a floating button that opens CategoryActivity to add a category.
 */
package com.aa3.easybillsreminder;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.aa3.easybillsreminder.adapter.CategoryViewPagerAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class CategoryListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_category_list, container, false);

        // Title order sets tab order, payable first and receivable second, and the array length,
        // 2, is passed as the page count.
        final CharSequence[] tabTitles = {getActivity().getString(R.string.payable_categories), getActivity().getString(R.string.receivable_categories)};
        CategoryViewPagerAdapter categoryVewPagerAdapter = new CategoryViewPagerAdapter(getActivity().getSupportFragmentManager(), tabTitles, tabTitles.length);

        ViewPager viewPagerCategory = view.findViewById(R.id.viewPagerCategory);
        viewPagerCategory.setAdapter(categoryVewPagerAdapter);

        SlidingTabLayout slidingTabLayoutCategory = view.findViewById(R.id.slidingTabLayoutCategory);
        slidingTabLayoutCategory.setDistributeEvenly(false);
        slidingTabLayoutCategory.setViewPager(viewPagerCategory);

        FloatingActionButton addCategoryFAB = view.findViewById(R.id.fab);
        // No "Category" extra is attached here, unlike the edit path in
        // CategoryListTabContentFragment, so the screen opens for a new category.
        addCategoryFAB.setOnClickListener(v -> startActivity(new Intent(getActivity(), CategoryActivity.class)));
        return view;
    }
}
