/*
 * Draws the drawer arrow icon and, while visible, a green anti-aliased dot over its top-right
 * corner. setDotVisible invalidates only when the flag actually changes.
 */
package com.zenlerel.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

import com.zenlerel.opus.R;

public class BadgeDrawable extends DrawerArrowDrawable
{
    // Whether we'll be drawing a dot.
    private boolean visible = true;

    // The paint containing the style of the dot.
    private Paint mPaint = new Paint();

    public BadgeDrawable(Context context) {
        super(context);
        mPaint.setColor(ContextCompat.getColor(context, R.color.green_color));
        mPaint.setAntiAlias(true);
    }

    public void setDotVisible(boolean newVisibility) {
        if (visible != newVisibility) {
            visible = newVisibility;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (visible) {
            final Rect bounds = getBounds();
            // For 100×100 bounds the dot is centred at (90, 10) with radius 20, so it reaches past
            // the top and right edges.
            float cx = 0.9f * bounds.width();
            float cy = 0.1f * bounds.height();
            float radius = bounds.width() * 0.2f;
            canvas.drawCircle(cx, cy, radius, mPaint);
        }
    }
}
