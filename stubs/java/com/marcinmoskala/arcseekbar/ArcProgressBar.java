// Stand-in for an arc progress view (the arcseekbar library has no ArcProgressBar): a half ring whose
// filled part shows progress (0-100), each part painted with its gradient's colours.
package com.marcinmoskala.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgressBar extends View {
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] backgroundColors = {0xFFCCCCCC, 0xFFCCCCCC};
    private int[] colors = {0xFF00C29A, 0xFF00C29A};
    private int progress;

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint p : new Paint[]{background, foreground}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(12 * context.getResources().getDisplayMetrics().density);
        }
    }

    public void setProgressBackgroundGradient(int... colors) { backgroundColors = colors; invalidate(); }
    public void setProgressGradient(int... colors) { this.colors = colors; invalidate(); }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = Math.max(0, Math.min(100, progress)); invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        float inset = background.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight() * 2) - 2 * inset;
        RectF oval = new RectF((getWidth() - size) / 2, inset, (getWidth() + size) / 2, inset + size);
        background.setShader(new SweepGradient(oval.centerX(), oval.centerY(), backgroundColors, null));
        foreground.setShader(new SweepGradient(oval.centerX(), oval.centerY(), colors, null));
        canvas.drawArc(oval, 180, 180, false, background);
        canvas.drawArc(oval, 180, 180f * progress / 100, false, foreground);
    }
}
