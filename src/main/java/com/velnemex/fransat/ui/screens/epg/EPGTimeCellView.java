/*
 * Draws one cell of the time header. It has three labels for the interval's start, midpoint and
 * end, in 24-hour HH:mm, plus a vertical current-time line with a shadow. The line is placed where
 * now falls inside the interval and hidden otherwise. setTime stores the interval that onLayout
 * later uses to place the line.
 */
package com.velnemex.fransat.ui.screens.epg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EPGTimeCellView extends FrameLayout {
    /**
     * Interval start and length in seconds, written by setTime and read by onLayout.
     */
    private long mTime;
    private long mDuration;

    public EPGTimeCellView(Context context) {
        super(context);

        View.inflate(context, R.layout.view_epg_time_cell, this);

        FontManager fontManager = FontManager.getInstance();
        fontManager.setFont(this, R.id.textViewTimeMajor, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        fontManager.setFont(this, R.id.textViewTimeMajor2, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        fontManager.setFont(this, R.id.textViewTimeMinor, FontManager.FONT_HELVETICA_NEUE_REGULAR);
    }

    @SuppressLint("SimpleDateFormat")
    public void setTime(long time, long duration) {
        TextView textView1 = (TextView) findViewById(R.id.textViewTimeMajor);
        TextView textView2 = (TextView) findViewById(R.id.textViewTimeMajor2);
        TextView textView3 = (TextView) findViewById(R.id.textViewTimeMinor);

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH':'mm");
        textView1.setText(timeFormat.format(new Date(time * 1000)));
        // Midpoint is start plus half the duration (integer division), so a 3600 s cell shows
        // start, start plus 30 min and start plus 60 min; the second major label takes the end.
        textView3.setText(timeFormat.format(new Date((time + (duration / 2)) * 1000)));
        textView2.setText(timeFormat.format(new Date((time + duration) * 1000)));

        mTime = time;
        mDuration = duration;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        View timeLine = findViewById(R.id.viewTimeLine);
        View timeLineShadow = findViewById(R.id.viewTimeLineShadow);

        long width = r - l;
        // Times are scaled to pixels at width/mDuration px per second, and only differences from
        // time1 are used. Example: width 300, duration 3600 and now 900 s after start give an
        // offset near 75 px.
        int time1 = (int) (mTime * width / mDuration);
        int time2 = (int) ((mTime + mDuration) * width / mDuration);

        int timeNow = (int) (TimeHelper.now() * width / mDuration);

        // An unspecified spec lets the line report its natural width, which is then used to centre
        // it.
        timeLine.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int timeLineWidth = timeLine.getMeasuredWidth();
        @SuppressWarnings("unused")
        int timeLineHeight = timeLine.getMeasuredHeight();

        // Shown when now lies in the cell or within about one line width beyond either edge, so a
        // line at a boundary is still drawn.
        if (timeNow >= time1 - timeLineWidth / 2 * 2 && timeNow <= time2 + timeLineWidth / 2 * 2) {
            timeLine.setVisibility(View.VISIBLE);
            timeLineShadow.setVisibility(View.VISIBLE);

            // Centred on now's offset from the cell start, spanning the full cell height in
            // cell-local coordinates.
            timeLine.layout((timeNow - time1) - timeLineWidth / 2, 0, (timeNow - time1) + timeLineWidth / 2, b - t);

            // The shadow is the same rectangle shifted 5 px right.
            int timeLineShadowXOffset = 5;
            timeLineShadow.layout((timeNow - time1 + timeLineShadowXOffset) - timeLineWidth / 2, 0, (timeNow - time1 + timeLineShadowXOffset) + timeLineWidth / 2, b - t);
        } else {
            timeLine.setVisibility(View.GONE);
            timeLineShadow.setVisibility(View.GONE);
        }
    }
}
