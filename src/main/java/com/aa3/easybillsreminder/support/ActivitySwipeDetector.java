/*
 * Turns one touch gesture on a view into one of four swipe callbacks on an ISwipeInterface.
 * onTouch stores the press position on ACTION_DOWN and compares it with the release position on
 * ACTION_UP. It then calls one of the onXxxSwipe methods, each of which logs and forwards to the
 * matching interface method. The press coordinates live in fields between the two calls, so one
 * detector follows one gesture at a time.
 */
package com.aa3.easybillsreminder.support;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ActivitySwipeDetector implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";

    private ISwipeInterface activity;
    /**
     * Threshold in pixels, since getX and getY report pixels; a move must be strictly longer, so a
     * move of exactly 100 does not count.
     */
    static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;

    public ActivitySwipeDetector(ISwipeInterface activity){
        this.activity = activity;
    }

    public void onRightToLeftSwipe(View v){
        Log.i(logTag, "RightToLeftSwipe!");
        activity.right2left(v);
    }
    public void onLeftToRightSwipe(View v){
        Log.i(logTag, "LeftToRightSwipe!");
        activity.left2right(v);

    }
    public void onTopToBottomSwipe(View v){
        Log.i(logTag, "onTopToBottomSwipe!");
        activity.top2bottom(v);
    }

    public void onBottomToTopSwipe(View v){
        Log.i(logTag, "onBottomToTopSwipe!");
        activity.bottom2top(v);
    }

    /**
     * Horizontal is tested first, so a diagonal move past the threshold on both axes reports only
     * the horizontal swipe. Example: press at (300, 200) and release at (150, 260) give deltaX
     * 150, a right-to-left swipe. Any action other than DOWN and UP ends at return false.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Returning true claims the gesture, which is what lets the later ACTION_UP reach
                // this listener.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are start minus end, so a negative value means the finger moved right or
                // down.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if(deltaX < 0)
                    {
                        this.onLeftToRightSwipe(v);
                        return true;
                    }
                    if(deltaX > 0)
                    {
                        this.onRightToLeftSwipe(v);
                        return true;
                    }
                } else {
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                }

                // swipe vertical?
                if(Math.abs(deltaY) > MIN_DISTANCE) {
                    // top or down
                    if(deltaY < 0)
                    {
                        this.onTopToBottomSwipe(v);
                        return true;
                    }
                    if(deltaY > 0)
                    {
                        this.onBottomToTopSwipe(v);
                        return true;
                    }
                } else {
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
                    // Reached only when neither axis passed the threshold, so a short tap becomes
                    // a click, and the method then returns false.
                    v.performClick();
                }
            }
        }
        return false;
    }
}
