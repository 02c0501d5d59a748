/*
 * Measures and draws a text table through CanvasPainter. measureColumns finds the widest label,
 * the widest value and the most values in any row. onMeasure turns these into a size and shrinks
 * the text when the offered width is smaller. drawTable places each row at a fixed row height.
 * Assigning rows triggers nothing by itself; the next layout and draw passes read it.
 */
package com.cyvanor.canasta.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.cyvanor.canasta.utils.CanvasPainter;

/**
 * The statistics table built from HandStats.buildRows(): a null row is a gap, a row of one cell a
 * section title, and any other row a label followed by one value per column (the seat names in
 * the header row, whose label is empty).
 */
public class StatsView extends View {
	public String[][] rows;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int gap;
	private final float textSize;

	public StatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// scaledDensity makes the text and the gap follow the user's font scale. At scaledDensity
		// 2 the text is 32 px and the gap 16 px.
		float density = getResources().getDisplayMetrics().scaledDensity;
		textSize = 16 * density;
		paint.setTextSize(textSize);
		gap = (int) (8 * density);
	}

	public void setTypeface(Typeface typeface) {
		paint.setTypeface(typeface);
		requestLayout();
		invalidate();
	}

	private int getRowHeight() {
		// The row height is the font's line spacing plus half a gap, so it follows any shrink of
		// the text size.
		return (int) paint.getFontSpacing() + gap / 2;
	}

	// widths[0] is the widest label, widths[1] the widest value, widths[2] the most values in a row
	private int[] measureColumns() {
		int[] widths = new int[3];
		if (rows != null)
			for (String[] row : rows) {
				if (row == null || row.length < 2)
					continue;
				widths[0] = Math.max(widths[0], (int) paint.measureText(row[0]));
				for (int i = 1; i < row.length; i++)
					widths[1] = Math.max(widths[1], (int) paint.measureText(row[i]));
				// Rows with fewer values than the maximum simply leave their rightmost columns
				// empty.
				widths[2] = Math.max(widths[2], row.length - 1);
			}
		return widths;
	}

	public int getPreferredWidth() {
		int[] widths = measureColumns();
		// The width is the labels, plus each column's value width and gap, plus a gap on both
		// sides. For a 100 px label, 40 px values, 4 columns and a 16 px gap: 100 + 4 * 56 + 32 =
		// 356.
		return widths[0] + widths[2] * (widths[1] + gap) + 2 * gap;
	}

	public int getContentHeight() {
		// The extra gap covers the half-gap top margin, because drawing starts at gap / 2, and
		// leaves room below the last row.
		return rows == null ? 0 : rows.length * getRowHeight() + gap;
	}

	public void drawTable(CanvasPainter p, int width) {
		if (rows == null)
			return;
		p.paint.setTypeface(paint.getTypeface());
		p.paint.setTextSize(paint.getTextSize());
		p.setColor(0xFF000000);
		int[] widths = measureColumns();
		// The columns share the width left after the labels and margins equally. Tracing 356 px
		// with a 100 px label and a 16 px gap gives (356 - 100 - 32) / 4 = 56. With no value rows
		// the division is skipped.
		int columnWidth = widths[2] == 0 ? 0 : (width - widths[0] - 2 * gap) / widths[2];
		int y = gap / 2;
		for (String[] row : rows) {
			if (row != null && row.length == 1) {
				// A one-cell row is placed at the middle x of the given width.
				p.drawText(row[0], width / 2, y, 0x11);
			} else if (row != null) {
				p.drawText(row[0], gap, y, 0x10);
				// Each value is placed at the centre of its own column. With the numbers above,
				// the first value sits at 16 + 100 + 28 = 144 and the second at 200.
				for (int i = 1; i < row.length; i++)
					p.drawText(row[i], gap + widths[0] + columnWidth * (i - 1) + columnWidth / 2, y, 0x11);
			}
			// y advances for null rows as well, so a gap row is a blank row of the same height.
			y += getRowHeight();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The base size is restored first, so a shrink from an earlier pass does not build up
		// across passes.
		paint.setTextSize(textSize);
		// gaps is the part of the preferred width that is not text. If 356 px is preferred with 4
		// columns, gaps is 96, and a 300 px limit scales the text by (300 - 96) / (356 - 96),
		// about 0.78.
		int width = resolveSize(getPreferredWidth(), widthMeasureSpec), gaps = (measureColumns()[2] + 2) * gap;
		// A table wider than the room gets smaller text, so that its columns do not overlap
		if (width < getPreferredWidth())
			paint.setTextSize(textSize * (width - gaps) / (getPreferredWidth() - gaps));
		// The height is computed after any shrink, because getContentHeight reads the font spacing
		// from the same paint.
		setMeasuredDimension(width, resolveSize(getContentHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// drawTable copies this paint's typeface and size into the painter's paint, so the view
		// draws with the size chosen in onMeasure.
		drawTable(new CanvasPainter(canvas, paint), getWidth());
	}
}
