/*
 * An image view that is always as tall as it is wide.
 */
package com.zenlerel.audio;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public SquareImageView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The parent class measures first, then its measured width is reused as the height; e.g.
        // 240×180 becomes 240×240, whatever height the spec asked for.
        setMeasuredDimension(width, width);
    }
}
