// Stand-in for the coverflow library (not served): the chapter-list pager, moved by code only (the unit
// pager above it leads), so it takes no swipes of its own.
package me.crosswall.lib.coverflow.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeViewPager extends ViewPager {
    public SwipeViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) { return false; }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent ev) { return false; }
}
