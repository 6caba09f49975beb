package com.velnemex.util.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that shrinks its text size so a single line fits the available width, never growing
 * past the initial size.
 */
public class FontFitTextView extends TextView {

    private Paint mTestPaint;
    private float defaultTextSize;

    public FontFitTextView(Context context) {
        super(context);
        initialize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        mTestPaint = new Paint();
        // A separate paint is used for measuring so trial sizes do not change the visible text.
        mTestPaint.set(this.getPaint());

        //max size defaults to the initially specified text size
        defaultTextSize = getTextSize();
    }

    /* Re size the fonts so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int textWidth) {
        if ((textWidth > 0) && (!text.isEmpty())) {

            int padding = getPaddingLeft() + getPaddingRight();
            // Width left for text after horizontal padding.
            float trustedTextWidth = textWidth - padding;

            // Too little room to search below the 2 px floor.
            if (trustedTextWidth <= 2) {
                return;
            }

            // Get the text view's paint object
            mTestPaint.set(this.getPaint());

            // Set the text size to the default
            mTestPaint.setTextSize(defaultTextSize);

            // Measure using the default size
            float textFitsWidth = mTestPaint.measureText(text);
            if (textFitsWidth <= trustedTextWidth) {
                // Restores the full size when the text fits, undoing an earlier shrink.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
                return;
            }

            // Start lower bound at a known good value
            float lowerBound = 2.0f;

            // Upper bound is the default not the rendered size,
            // this is to allow for the case where the string had changed
            float upperBound = defaultTextSize;

            // Tunable based on accuracy requested
            final float threshold = 0.5f; 

            // Binary search between the bounds
            while ((upperBound - lowerBound) > threshold) { 

                final float size = (lowerBound + upperBound) / 2; 

                mTestPaint.setTextSize(size);
                textFitsWidth = mTestPaint.measureText(text);
                if (textFitsWidth >= trustedTextWidth) {
                    upperBound = size; // Text too big, constrain upperBound 
                } else {
                    lowerBound = size; // Text is smaller, constrain lowerBound
                }
            }

            // The lower bound is used because it is the size known to fit.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerBound);
        }

    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Fitting uses the width offered by the parent, and the view then claims all of it.
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = this.getMeasuredHeight();
        refitText(this.getText().toString(), parentWidth);
        this.setMeasuredDimension(parentWidth, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        // getWidth is 0 before first layout, so refitting then waits for onMeasure or
        // onSizeChanged.
        refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            refitText(this.getText().toString(), w);
        }

    }
}
