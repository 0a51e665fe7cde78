package com.aa3.easybillsreminder.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.aa3.easybillsreminder.CategoryListTabContentFragment;
import com.aa3.easybillsreminder.model.Category;

/**
 * Two category tabs: expense and income.
 */
public class CategoryViewPagerAdapter extends FragmentStatePagerAdapter {
    private CharSequence[] _titles;
    private int _numbOfTabs;

    /**
     * numbOfTabs must not exceed titles.length, because getPageTitle indexes titles by position.
     */
    public CategoryViewPagerAdapter(FragmentManager fm, CharSequence[] titles, int numbOfTabs) {
        super(fm);
        this._titles = titles;
        this._numbOfTabs = numbOfTabs;
    }

    // Return a new fragment when the view pager switch (swipe) from one tab to another
    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the income tab, so a count above 2 repeats it.
        if(position == 0)//if the position is 0 we are returning the First tab
        {
            return new CategoryListTabContentFragment().newInstance(Category.CATEGORY_TYPE.EXPENSE);
        }
        else //As we are having 2 tabs if the position is not 0 it must be 1 so we are returning second tab
        {
            return new CategoryListTabContentFragment().newInstance(Category.CATEGORY_TYPE.INCOME);
        }
    }

    // This method return the titles for the Tabs in the Tab Strip
    @Override
    public CharSequence getPageTitle(int position) {
        return _titles[position];
    }

    // This method return the Number of tabs for the tabs Strip
    @Override
    public int getCount() {
        return _numbOfTabs;
    }
}
