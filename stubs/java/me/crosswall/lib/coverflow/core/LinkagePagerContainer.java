// Stand-in for the coverflow library (not served): the frame around a LinkagePager, which is its child.
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.support.v4.view.LinkagePager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LinkagePagerContainer extends FrameLayout {
    public LinkagePagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public LinkagePager getViewPager() { return (LinkagePager) getChildAt(0); }
}
