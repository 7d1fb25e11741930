/*
 * Sizes and draws the text by its tight glyph bounds from Paint.getTextBounds, instead of by font
 * line metrics and padding, so the view is only as large as the ink. onMeasure and onDraw both
 * refresh the shared textBounds first through updateTextBounds.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewWithoutPaddings extends AppCompatTextView {

    private final Paint textPaint;
    private final Rect textBounds;

    public TextViewWithoutPaddings(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textPaint = new Paint();
        this.textBounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final String text = updateTextBounds();

        final int left = textBounds.left;
        final int top = textBounds.bottom;
        textBounds.offset(-left, -textBounds.top);

        textPaint.setAntiAlias(true);
        textPaint.setColor(getCurrentTextColor());

        // The value named top holds the old bottom. Example: bounds (2, -30, 50, 8) have height 38
        // after the offset, so the baseline lands at 38 - 8 = 30 and x at -2, which puts the
        // top-left ink at (0, 0). super.onDraw is not called, so only this text is drawn.
        canvas.drawText(text, -left, textBounds.bottom - top, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        updateTextBounds();
        // Adds one extra pixel in each direction. Empty text gives a view 1 pixel wide, because
        // updateTextBounds sets the width to zero.
        setMeasuredDimension(textBounds.width() + 1, textBounds.height() + 1);
    }

    private String updateTextBounds() {
        final String text = getText().toString();
        final int textLength = text.length();

        textPaint.setTextSize(getTextSize());
        textPaint.getTextBounds(text, 0, textLength, textBounds);

        if (textLength == 0) {
            textBounds.right = textBounds.left;
        }

        return text;
    }

}
