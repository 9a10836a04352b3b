/*
 * Records the canvas's maximum bitmap width and height into TextureLimits during the first draw,
 * then turns drawing off. The constructors enable onDraw, and the limits are only read on
 * hardware-accelerated canvases from Ice Cream Sandwich on.
 */
package com.valvoria.school;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Used to query/save max texture size
 *
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas c)
    {
        super.onDraw(c);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (c.isHardwareAccelerated())
            {
                TextureLimits.maxWidth = c.getMaximumBitmapWidth();
                TextureLimits.maxHeight = c.getMaximumBitmapHeight();
            }
        }

        // Drawing is turned off after the first pass whether or not the limits were recorded.
        setWillNotDraw(true);
    }
}
