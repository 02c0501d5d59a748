/*
 * Lays out children left to right in rows that wrap, like words in a line of text. onMeasure
 * measures each visible child, starts a new row when the next child would pass the content width,
 * and saves the rows. onLayout walks the children again with the same wrapping test. It uses the
 * saved row heights for vertical gravity and the saved row widths to push a right- or end-aligned
 * child to the far edge. Rows are centred vertically when the minimum height is larger than their
 * total, and right-to-left layouts are mirrored.
 */
package com.cyvanor.canasta.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvanor.canasta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RowLayout extends LinearLayout {
    private final int horizontalSpacing;
    private final int verticalSpacing;
    /**
     * Read only before Jelly Bean; later versions use the view's own minimum height.
     */
    private int minHeight;
    /**
     * Rows from the last measure pass. onLayout takes the first row without checking, and
     * onMeasure always stores at least one.
     */
    private List<Row> rows = Collections.emptyList();

    public RowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any attribute left out counts as 0 pixels.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RowLayout);
        horizontalSpacing   = a.getDimensionPixelSize(R.styleable.RowLayout_horizontalSpacing, 0);
        verticalSpacing     = a.getDimensionPixelSize(R.styleable.RowLayout_verticalSpacing, 0);
        minHeight           = a.getDimensionPixelSize(R.styleable.RowLayout_minRowHeight, 0);
        a.recycle();
    }

    /**
     * MATCH_PARENT takes the full content size exactly. WRAP_CONTENT may use up to that size, or
     * is unbounded when the parent is unbounded. A fixed size is used exactly.
     */
    private int childMeasureSpec(int childDimension, int parentDimension, int parentMode) {
        if (childDimension == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(parentDimension, MeasureSpec.EXACTLY);
        } else if (childDimension == LayoutParams.WRAP_CONTENT) {
            int mode = parentMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST;
            return MeasureSpec.makeMeasureSpec(parentDimension, mode);
        } else {
            return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
        }
    }

    /**
     * GONE children take no space; onLayout skips them too, so both passes see the same children.
     */
    private List<View> getLayoutChildren() {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            children.add(child);
        }
        return children;
    }

    protected int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }

    public int getMinHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return super.getMinimumHeight();
        return minHeight;
    }

    protected int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean isLtr = androidx.core.view.ViewCompat.getLayoutDirection(this) == 0;
        // The right end of the content, counted from the leading edge. x is counted from the same
        // edge, so one wrap test serves both directions.
        final int width = getMeasuredWidth() - (isLtr ? getPaddingRight() : getPaddingLeft());

        int totalHeight = 0;
        for (Row row : rows) {
            totalHeight += row.getHeight();
        }

        int x = isLtr ? getPaddingLeft() : getPaddingRight();
        // Sums row heights only, without spacing. Example: a minimum height of 200 and rows
        // totalling 60 start at y = 70, unless the top padding is larger.
        int y = Math.max(getPaddingTop(), (getMinHeight() - totalHeight)/2);
        Iterator<Row> rowIterator = rows.iterator();
        Row row = rowIterator.next();
        // Free space after the row's children. The first right- or end-gravity child in the row
        // jumps by this amount, and the children after it follow.
        int rowRemained = width - x - row.width;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // Can't fit on this line
            if (x + childWidth > width) {
                // x already includes the spacing after the previous child. When the measured width
                // equals the spec size, this matches Row.wouldOverflow.
                x = isLtr ? getPaddingLeft() : getPaddingRight();
                y += row.height + verticalSpacing;
                // If layout wraps more often than measuring did, the last row stays in use.
                if (rowIterator.hasNext()) {
                    row = rowIterator.next();
                }
                rowRemained = width - x - row.width;
            }

            int childTop = y;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // -1 means no gravity was set on the child.
            if (lp.gravity != -1) {
                if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
                    childTop += (row.height - childHeight) / 2;
                }
                if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                    childTop += row.height - childHeight;
                }
                if ((isLtr && (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
                    || (lp.gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END) {
                    x += rowRemained;
                    // Setting this to zero limits the jump to once per row.
                    rowRemained = 0;
                }
            }
            if (isLtr) {
                child.layout(x, childTop, x + childWidth, childTop + childHeight);
            } else {
                // In right-to-left mode x is the distance from the right edge, so the child's box
                // is mirrored.
                child.layout(getMeasuredWidth() - x - childWidth, childTop, getMeasuredWidth() - x, childTop + childHeight);
            }
            x += childWidth + horizontalSpacing;
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Content size inside the padding; rows are limited to this width.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getHorizontalPadding();
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getVerticalPadding();

        List<Row> tmpRows = new ArrayList<>();
        Row currentRow = new Row(widthSize, widthMode);
        tmpRows.add(currentRow);

        for (View child : getLayoutChildren()) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int childWidthSpec = childMeasureSpec(lp.width, widthSize, widthMode);
            final int childHeightSpec = childMeasureSpec(lp.height, heightSize, heightMode);
            child.measure(childWidthSpec, childHeightSpec);

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            if (currentRow.wouldOverflow(childWidth)) {
                currentRow = new Row(widthSize, widthMode);
                tmpRows.add(currentRow);
            }

            currentRow.addChild(childWidth, childHeight);
        }

        int width = 0;
        int height = 0;
        for (int i = 0; i < tmpRows.size(); i++) {
            Row row = tmpRows.get(i);
            height += row.getHeight();
            // Spacing goes only between rows, not after the last one.
            if (i < tmpRows.size() - 1) {
                height += verticalSpacing;
            }
            width = Math.max(width, row.getWidth());
        }
        // The minimum height is compared with the height including padding.
        height = Math.max(height + getVerticalPadding(), getMinHeight());
        // An exact spec keeps its own size. Otherwise the widest row plus padding is used; for
        // example, rows of 180 and 240 with 16 of padding give 256.
        setMeasuredDimension(
            (widthMode == MeasureSpec.EXACTLY)
                ? MeasureSpec.getSize(widthMeasureSpec)
                : width + getHorizontalPadding(),

            (heightMode == MeasureSpec.EXACTLY)
                ? MeasureSpec.getSize(heightMeasureSpec)
                : height);

        // Stored for onLayout, which relies on this pass having run.
        rows = Collections.unmodifiableList(tmpRows);
    }

    private final class Row {
        private final int maxWidth;
        private final int measureMode;

        private int height;
        private int width;

        public Row(int maxWidth, int measureMode) {
            this.maxWidth = maxWidth;
            this.measureMode = measureMode;
        }

        private int widthWithChild(int childWidth) {
            // The first child adds no spacing. With spacing 8, a row 100 wide plus a child 50 wide
            // becomes 158.
            return (width == 0) ? childWidth : width + horizontalSpacing + childWidth;
        }

        public void addChild(int childWidth, int childHeight) {
            width = widthWithChild(childWidth);
            height = Math.max(height, childHeight);
        }

        public int getHeight() { return height; }
        public int getWidth() { return width; }

        public boolean wouldOverflow(int childWidth) {
            // With an unbounded width a row never wraps, so every child goes on a single row.
            return (measureMode != MeasureSpec.UNSPECIFIED)
                && widthWithChild(childWidth) > maxWidth;
        }
    }
}
