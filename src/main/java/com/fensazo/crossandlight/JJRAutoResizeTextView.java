package com.fensazo.crossandlight;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view of the Info and Help screens: when its text doesn't fit its bounds, the text size
 * shrinks until it does, down to MIN_TEXT_SIZE.
 */
public class JJRAutoResizeTextView extends TextView {
    // Smallest text size, in pixels, that the text shrinks to
    private static final float MIN_TEXT_SIZE = 8;

    public JJRAutoResizeTextView(Context context) {
        super(context);
    }

    public JJRAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JJRAutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0 || getText().length() == 0) return;

        TextPaint paint = new TextPaint(getPaint());
        float size = getTextSize();
        while (size > MIN_TEXT_SIZE && textHeight(paint, size, width) > height) size--;
        if (size != getTextSize()) setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, MIN_TEXT_SIZE));
    }

    // Height of the text laid out at the given size and width
    private int textHeight(TextPaint paint, float size, int width) {
        paint.setTextSize(size);
        return new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true).getHeight();
    }
}
