/*
 * Passes text given to setText through DigitLocalizer.localizeDigits first. Turning it into a
 * plain String drops any spans, so styled text loses its styling.
 */
package com.cyvanor.canasta.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewConvertDigits extends TextView {
    public TextViewConvertDigits(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(DigitLocalizer.localizeDigits(text.toString()), type);
    }
}
