package com.aa3.easybillsreminder;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab strip above a ViewPager: one tab per page title; a tap selects the page and a swipe moves
 * the selected tab.
 */
public class SlidingTabLayout extends TabLayout {

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Evenly: every tab gets the same share of the width. Otherwise each tab is as wide as its
     * title and the strip scrolls.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        setTabMode(distributeEvenly ? MODE_FIXED : MODE_SCROLLABLE);
    }

    public void setViewPager(ViewPager viewPager) {
        setupWithViewPager(viewPager);
    }
}
