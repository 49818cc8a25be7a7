// Stand-in for the coverflow library (not served): scales the pages beside the current one of a pager down.
package me.crosswall.lib.coverflow;

import android.support.v4.view.LinkagePager;
import android.support.v4.view.ViewPager;
import android.view.View;

public class CoverFlow {
    public static final class Builder {
        private LinkagePager pager;
        private float margin;
        private float scale;
        private float spaceSize;

        public Builder withLinkage(LinkagePager pager) { this.pager = pager; return this; }
        public Builder pagerMargin(float margin) { this.margin = margin; return this; }
        public Builder scale(float scale) { this.scale = scale; return this; }
        public Builder spaceSize(float spaceSize) { this.spaceSize = spaceSize; return this; }

        public CoverFlow build() {
            pager.setPageMargin((int) margin);
            pager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override public void transformPage(View page, float position) {
                    float s = 1f - scale * Math.min(1f, Math.abs(position));
                    page.setScaleX(s);
                    page.setScaleY(s);
                    page.setTranslationX(-position * spaceSize);
                }
            });
            return new CoverFlow();
        }
    }
}
