/*
 * Draws one password-entry cell: a filled dot or one digit, with an underline at the bottom at all
 * times. drawCircle, drawNumber and undraw set the flags and the mode and then redraw; onDraw
 * reads them, and isPassworded reports whether the cell currently shows an entry.
 */
package ru.selrotor.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ru.bossnote.R;

public class CustomPasswordView extends View {

    public enum Mode {
        NUMBER, CIRCLE
    }

    private Rect rect = new Rect();

    private Paint circlePaint;
    private Paint textPaint;
    private boolean drawCircle = false;
    private boolean drawInt = false;
    private int number;
    private Mode mode = Mode.CIRCLE;

    private int textSize = 80;

    public CustomPasswordView(Context context) {
        super(context);
        construct(context);
    }

    public CustomPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public CustomPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context);
    }

    private void construct(Context context) {
        circlePaint = new Paint();
        circlePaint.setColor(context.getResources().getColor(R.color.note_cell_note_text));
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setStrokeWidth(15);

        textPaint = new Paint();
        textPaint.setColor(context.getResources().getColor(R.color.note_cell_note_text));
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Positions come from the canvas clip bounds, not from getWidth or getHeight.
        canvas.getClipBounds(rect);

        if (mode == Mode.CIRCLE) {
            // The dot radius is a sixth of the width; a 120-pixel cell gives 20.
            if (drawCircle) canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), rect.width()/6, circlePaint);
        } else {
            if (drawInt) {
                // Default left-aligned text is moved left by a quarter and down by half the text
                // size to roughly center one digit; 80 gives 20 and 40.
                canvas.drawText(String.valueOf(number), rect.centerX()-(textSize/4), rect.centerY()+(textSize/2), textPaint);
            }
        }
        // The underline covers the middle three quarters of the width, 2 pixels above the bottom,
        // with circlePaint's 15-pixel stroke.
        canvas.drawLine(rect.left+(rect.width()/8), rect.bottom-2, rect.right-(rect.width()/8), rect.bottom-2, circlePaint);
        super.onDraw(canvas);
    }

    public void drawCircle() {
        mode = Mode.CIRCLE;
        drawCircle = true;
        drawInt = false;
        invalidate();
    }

    /**
     * Only the mode changes; the flags stay, so a dot set before stays hidden in NUMBER mode.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        invalidate();
    }

    public void drawNumber(int i) {
        mode = Mode.NUMBER;
        drawCircle = false;
        drawInt = true;
        number = i;
        invalidate();
    }

    public void undraw() {
        drawCircle = false;
        drawInt = false;
        invalidate();
    }

    /**
     * True once a dot or digit has been drawn and not cleared by undraw.
     */
    public boolean isPassworded() {
        return drawCircle || drawInt;
    }
}
