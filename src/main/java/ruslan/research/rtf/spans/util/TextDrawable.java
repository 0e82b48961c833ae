/*
 * Draws a single line of text with an anti-aliased paint, 15 scaled pixels by default. Its
 * intrinsic width is the measured text width rounded up, and its height is the font's span from
 * ascent to descent, so whatever hosts it can size itself around the text.
 */
package ruslan.research.rtf.spans.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws one line of text; its intrinsic size is the size of that text.
 */
public class TextDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";

    public TextDrawable(Context ct) {
        paint.setTextSize(ct.getResources().getDisplayMetrics().scaledDensity * 15);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
        invalidateSelf();
    }

    public void setText(CharSequence text) {
        // Null becomes empty text, so measuring and drawing never see null.
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(paint.measureText(text, 0, text.length()));
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Ascent is negative, so this difference is the full height; for example, ascent -14 and
        // descent 4 give 18.
        return fm.descent - fm.ascent;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The baseline is moved down by the ascent, so the tops of the glyphs sit on the top edge
        // of the bounds.
        canvas.drawText(text, 0, text.length(), b.left, b.top - paint.getFontMetricsInt().ascent, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
