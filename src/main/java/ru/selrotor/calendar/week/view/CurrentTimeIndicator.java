/*
 * Draws a horizontal "now" line across the view at the height that matches the current time of
 * day, with a rounded badge at its centre showing the time as HH:mm over a soft drop shadow. A
 * self-repeating runnable reads the clock every 20 seconds, recomputes the line's fractional
 * offset and the badge rectangle, and requests a redraw; it is started when the view is attached
 * and removed on detach. onSizeChanged sets the padded bounds that computeOffset measures against,
 * and onDraw only renders the values those two leave behind. The public calendar also feeds the
 * getters at the end.
 */
package ru.selrotor.calendar.week.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.calendar.week.AppColors;
import ru.selrotor.utils.DateTime;

public class CurrentTimeIndicator extends View {
    AppColors appColors;
    Paint paint;
    int lineWidth;
    float offset;

    RectF rectText;
    Rect rectRoot;
    TextPaint paintText;

    public Calendar calendar;

    SimpleDateFormat formatTime;

    String time;

    /**
     * Reschedules itself after each run, so after one post it keeps updating every 20 000 ms until
     * the callbacks are removed on detach.
     */
    Runnable ticker = new Runnable() {
        @Override
        public void run() {
            computeOffset();
            postDelayed(this, 20 * 1000);
        }
    };

    public CurrentTimeIndicator(Context context) {
        super(context);
        init(null);
    }

    public CurrentTimeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CurrentTimeIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The layout editor has no SPApplication instance, so a standalone AppColors is built
        // there; at run time the shared one from the application context is used.
        if (isInEditMode()) {
            appColors = new AppColors(getContext());
        } else {
            appColors = ((SPApplication) getContext().getApplicationContext()).getAppColors();
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        lineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);

        calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
        formatTime = new SimpleDateFormat("HH:mm", DateTime.getLocale());

        rectRoot = new Rect();
        rectText = new RectF();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(appColors.current);
        paint.setStrokeWidth(2);

        paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        int paddingText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);

        // Index 0 is the text size and index 2 the badge padding of the CurrentTimeLine styleable;
        // XML values replace the 20dp and 3dp defaults only when they are present.
        if (null != attrs) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CurrentTimeLine);
            textSize = a.getDimensionPixelSize(0, textSize);
            paddingText = a.getDimensionPixelSize(2, paddingText);
            a.recycle();
        }

        paintText.setColor(Color.WHITE);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTextSize(textSize);
    }

    private void computeOffset() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        time = formatTime.format(calendar.getTime());

        // Minutes since midnight divided by the 1440 minutes of a day gives a fraction from 0 up
        // to just under 1; for 13:30 it is 810 / 1440 = 0.5625, so in a 1000px-tall area the line
        // sits 562.5px below the top.
        offset = ((float) calendar.get(Calendar.HOUR_OF_DAY) * 60 + (float) calendar.get(Calendar.MINUTE)) / 1440;

        int h = rectRoot.bottom - rectRoot.top;

        // The badge is 20% wider than the text and textSize / 0.9 tall, centred on the line both
        // ways; with 40px text it spans about 22px above and below the line.
        float w = 1.2f * paintText.measureText(time);
        rectText.top = rectRoot.top + h * offset - paintText.getTextSize() / 1.8f;
        rectText.bottom = rectRoot.top + h * offset + paintText.getTextSize() / 1.8f;
        rectText.left = (rectRoot.left + rectRoot.right - w) / 2;
        rectText.right = (rectRoot.left + rectRoot.right + w) / 2;

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // View Bounds
        getDrawingRect(rectRoot);
        // Only vertical padding is removed, so the line runs the full drawing width while the day
        // maps onto the padded height.
        rectRoot.top += getPaddingTop();
        rectRoot.bottom -= getPaddingBottom();

        // Gives rectText a starting value before computeOffset recomputes it from the new
        // rectRoot.
        rectText.set(rectRoot);

        // Recomputes at once so the line matches the new height instead of waiting up to 20
        // seconds for the next tick.
        computeOffset();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The first pass draws the line and badge in translucent grey shifted right and down by
        // 1.5 stroke widths (3px with the 2px stroke) to form a shadow; restore undoes the shift
        // before the coloured pass is drawn over it.
        paint.setColor(0xAA999999);
        canvas.save();
        canvas.translate(1.5f * paint.getStrokeWidth(), 1.5f * paint.getStrokeWidth());
        canvas.drawLine(rectRoot.left, rectRoot.top + (rectRoot.bottom - rectRoot.top) * offset,
                rectRoot.right, rectRoot.top + (rectRoot.bottom - rectRoot.top) * offset, paint);
        canvas.drawRoundRect(rectText, paintText.getTextSize() / 3, paintText.getTextSize() / 3, paint);
        canvas.restore();

        paint.setColor(appColors.current);
        canvas.drawLine(rectRoot.left, rectRoot.top + (rectRoot.bottom - rectRoot.top) * offset,
                rectRoot.right, rectRoot.top + (rectRoot.bottom - rectRoot.top) * offset, paint);
        canvas.drawRoundRect(rectText, paintText.getTextSize() / 3, paintText.getTextSize() / 3, paint);
        // The baseline is the badge centre plus 0.4 of the text size, which places the glyphs
        // roughly in the middle of the badge.
        canvas.drawText(formatTime.format(calendar.getTime()), (rectText.left + rectText.right) / 2,
                (rectText.bottom + rectText.top + 0.8f * paintText.getTextSize()) / 2, paintText);
    }

    @Override
    protected void onAttachedToWindow() {
        // Posting runs the first update on the next message-loop pass, after which the ticker
        // keeps rescheduling itself.
        post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callbacks stops the 20-second loop so no updates are queued while the view
        // is detached.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    /**
     * These read the calendar as last set by computeOffset, so they can trail the real clock by up
     * to one 20-second tick.
     */
    public long getCurrentTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public int getCurrentHourOfDay() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getCurrentMinute() {
        return calendar.get(Calendar.MINUTE);
    }
}
