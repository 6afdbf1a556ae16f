package com.norlavex.support.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text until it fits the view's width, never below 8sp. The
 * size set in the layout is the largest it uses, so shorter text grows back to it. The sign-in
 * screen's verify-code button uses it for its countdown text.
 */
public class EglsAutoScaleMinSizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;

    private float minTextSize;

    public EglsAutoScaleMinSizeTextView(Context context) {
        this(context, null);
    }

    public EglsAutoScaleMinSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EglsAutoScaleMinSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText(w);
        }
    }

    /**
     * Steps the size down one pixel at a time from maxTextSize while the text is wider than the
     * room between the paddings. Does nothing before the view has a width (the TextView
     * constructor sets the text before maxTextSize is known).
     */
    private void fitText(int viewWidth) {
        if (viewWidth <= 0) {
            return;
        }
        int availableWidth = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size - 1 >= minTextSize && paint.measureText(text) > availableWidth) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
