/*
 * Lists the four callbacks ActivitySwipeDetector calls, one per swipe direction.
 */
package com.aa3.easybillsreminder.support;

import android.view.View;

public interface ISwipeInterface {

    void right2left(View v);
    void left2right(View v);
    void top2bottom(View v);
    void bottom2top(View v);
}
