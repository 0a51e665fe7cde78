/*
 * Hides a floating action button while its CoordinatorLayout content scrolls down and shows it
 * again when scrolling goes back up. onStartNestedScroll opts in to vertical nested scrolls, so
 * that onNestedScroll then receives each consumed scroll distance.
 */
package com.aa3.easybillsreminder.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {


    /**
     * CoordinatorLayout calls this two-argument signature when the behaviour is named in layout
     * XML; the arguments are not used.
     */
    @SuppressWarnings("UnusedParameters")
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {

    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Opts in only when the axes value is exactly vertical; any other value is left to the
        // superclass.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Positive dyConsumed hides the button, negative shows it, and zero changes nothing; the
        // visibility checks skip the call when the button is already in that state.
        if (dyConsumed > 0) {
            if (child.getVisibility() == View.VISIBLE) {
                child.hide();
            }
        } else if (dyConsumed < 0) {
            if (child.getVisibility() != View.VISIBLE) {
                child.show();
            }
        }
    }
}
