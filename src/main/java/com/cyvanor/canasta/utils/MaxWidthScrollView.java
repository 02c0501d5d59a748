/*
 * Limits a ScrollView's width to a maximum set in a style attribute, and leaves narrower widths
 * and the parent's measure mode unchanged.
 */
package com.cyvanor.canasta.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.cyvanor.canasta.R;

/**
 * A ScrollView whose width is limited by an attribute.
 */
public class MaxWidthScrollView extends ScrollView
{
    private final int maxWidth;

    public MaxWidthScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Gets the width limit from the style
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthScrollView);
        // When the attribute is missing the default is Integer.MAX_VALUE, so there is no limit.
        maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthScrollView_maxScrollWidth, Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Zero or negative disables the limit. For example, with a maximum of 800 an offered 1200
        // becomes 800 in the same mode, while 600 stays 600.
        if ((maxWidth > 0) && (maxWidth < width))
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
