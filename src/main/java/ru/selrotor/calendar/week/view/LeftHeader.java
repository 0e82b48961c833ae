/*
 * Paints the time scale beside a day grid: 97 right-aligned labels, one per quarter hour from the
 * top edge down to the bottom edge. computeTextLayout, run from onSizeChanged, splits the padded
 * height into 96 equal steps and fills a label array plus a flat array of x,y pairs, which onDraw
 * then walks with sizes and colours chosen by position. Full hours use the main style, half hours
 * the smaller secondary style, and the remaining quarters three quarters of that secondary size.
 */
package ru.selrotor.calendar.week.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import ru.bossnote.R;

public class LeftHeader extends View {
    /**
     * Holds two floats per label, x at index i*2 and y at i*2+1, for the 97 labels.
     */
    private float textPositions[];
    private String text[];
    Rect bounds;

    private TextPaint paint;

    private int textSizeMain;
    private int textSizeSecondary;
    private int colorTextMain;
    private int colorTextSecondary;

    public LeftHeader(Context context) {
        super(context);
        this.textPositions = new float[194];
        this.text = new String[97];
        this.bounds = new Rect();

        init(null);
    }

    public LeftHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textPositions = new float[194];
        this.text = new String[97];
        this.bounds = new Rect();
        
        init(attrs);
    }

    public LeftHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.textPositions = new float[194];
        this.text = new String[97];
        this.bounds = new Rect();
        
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        this.textSizeMain = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
        this.textSizeSecondary = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        this.colorTextMain = 0xFF333333;
        this.colorTextSecondary = 0xFF555555;

        if (null != attrs) {
            // Indices 0 and 2 are the main and secondary text sizes, 1 and 3 the main and
            // secondary colours; absent attributes keep the defaults set above.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LeftHeader);

            this.textSizeMain = a.getDimensionPixelSize(0, this.textSizeMain);
            this.textSizeSecondary = a.getDimensionPixelSize(2, this.textSizeSecondary);

            this.colorTextMain = a.getColor(1, this.colorTextMain);
            this.colorTextSecondary = a.getColor(3, this.colorTextSecondary);

            a.recycle();
        }

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorTextMain);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i <= 96; i++) {
            // i % 4 == 0 marks a whole hour; for example i = 6 (01:30) is even but not a multiple
            // of 4, so it gets the secondary size, while i = 5 (01:15) gets 0.75 of it.
            paint.setColor((i % 4 == 0) ? colorTextMain : colorTextSecondary);
            paint.setTextSize((i % 4 == 0) ? textSizeMain : (i % 2 == 0) ? textSizeSecondary : .75f * textSizeSecondary);

            canvas.drawText(
                    text[i],
                    textPositions[i * 2],
                    textPositions[i * 2 + 1] + paint.getTextSize() / 2,
                    paint
            );
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        computeTextLayout();
    }

    private void getRect(Rect bounds) {
        getDrawingRect(bounds);
        bounds.top += getPaddingTop();
        bounds.bottom -= getPaddingBottom();
    }

    private void getTextRect(Rect bounds) {
        getRect(bounds);
    }

    private void computeTextLayout() {
        paint.setTextSize(textSizeMain);
        getTextRect(bounds);
        float pos = bounds.top;

        this.text = new String[97];
        this.textPositions = new float[194];

        // Each step is one quarter hour; a 1920px padded height gives 20px per step, so label 6
        // lands 120px below the top.
        float h = (float) (bounds.bottom - bounds.top) / 96;

        for (int i = 0; i <= 96; i++) {
            final int idx = i * 2;
            // Labels are right-aligned, so x is the right edge inset by 5px.
            this.textPositions[idx] = bounds.right - 5;
            this.textPositions[idx + 1] = pos;
            
            // i = 37 gives hh = 9 and mm = 15, formatted with zero padding as "09:15".
            final int hh = i / 4;
            final int mm = (i % 4) * 15;
            this.text[i] = (hh < 10 ? "0" + hh : hh) + ":" + (mm < 10 ? "0" + mm : mm);
            pos += h;
        }
        
        // The loop's last step would read 24:00, so the bottom label is replaced to stay within
        // the day.
        this.text[96] = "23:59";
    }
}
