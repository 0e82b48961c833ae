/*
 * Paints a fixed text in white at 20sp, centred both ways in the drawable's bounds, with an
 * optional translucent dark circle behind it sized to the shorter side. Alpha changes go to both
 * paints, so the text and the badge fade together.
 */
package ru.selrotor.camera;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws a short text (the number of photos taken) centred in its bounds, optionally on a round
 * dark badge.
 */
public class TextDrawable extends Drawable {

	private final String text;
	private final boolean withBackground;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextDrawable(Resources res, String text, boolean withBackground) {
		this.text = text;
		this.withBackground = withBackground;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// 20sp is turned into pixels through the display metrics, so the text follows the user's
		// font size setting.
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, res.getDisplayMetrics()));
		backgroundPaint.setColor(0xCC202020);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		if (withBackground) {
			canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, backgroundPaint);
		}
		// Moves the baseline so the middle of the glyphs sits at the centre: with ascent -20 and
		// descent 5, (5 + -20) / 2 = -7.5, so y lies 7.5 px below the centre.
		float y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, b.exactCenterX(), y, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		textPaint.setAlpha(alpha);
		backgroundPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		textPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
