// Stand-in for the coverflow library's linked pager (com.github.crosswall Android-Coverflow is not served):
// a ViewPager that moves its linked pager to the page it settles on.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class LinkagePager extends ViewPager {
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener { }

    private LinkagePager linked;

    public LinkagePager(Context context) { this(context, null); }

    public LinkagePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                if (linked != null && linked.getCurrentItem() != position) linked.setCurrentItem(position);
            }
        });
    }

    public void setLinkagePager(LinkagePager pager) { linked = pager; }
}
