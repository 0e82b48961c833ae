/*
 * Draws the view's background only outside a pattern shape: a row of circles along the top and/or
 * bottom edge, joined by a band between their center lines, with everything inside that shape
 * cleared to transparent. A gray copy of the shape shifted up gives a rim above the top circles,
 * and a white copy shifted down gives a rim below the bottom circles. computeAttributes rebuilds
 * the three paths whenever the size or TYPE changes, and onDraw paints them in a fixed order.
 * Sizes come from dip defaults or from NoteCell XML attributes read once in init.
 */
package ru.selrotor.notepad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import ru.bossnote.R;

public class SP_NoteCellBackgroung extends View {
	
	/**
	 * Paint with the CLEAR transfer mode, so whatever it covers becomes fully transparent.
	 */
	private Paint patternPaint;
	/**
	 * Shared by the shadow and the light paths; onDraw sets its color before each of them.
	 */
	private Paint shadowLightPaint; 
	/**
	 * Built by computeAttributes; all three stay null until the first size change, and onDraw
	 * skips a null path.
	 */
	private Path patternPath;
	private Path shadowPath;
	private Path lightPath;
	private TYPE type = TYPE.BOTH;
	/**
	 * These three are written in dip here and converted to pixels by init.
	 */
	private float shadowSize = 2;
	private int radius = 20;
	private int gap = 6;
	private int num = 16;
	
	public SP_NoteCellBackgroung(Context context) {
		super(context);
		init(null);
	}
	public SP_NoteCellBackgroung(Context context, AttributeSet attrs){
		super(context,attrs);
		init(attrs);
	}
	
	public SP_NoteCellBackgroung(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}
	
	/**
	 * Converts the dip defaults to pixels first so that XML attributes, which are already pixels,
	 * replace them. When attrs are given but carry no type, index 3 falls back to 0, which fromInt
	 * maps to NONE rather than the BOTH field default.
	 */
	public void init(AttributeSet attrs){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, metrics);
		gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gap, metrics);
		shadowSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shadowSize, metrics);
		if(attrs != null){
			// NoteCell attributes by index: radius, gap, num, type
			TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.NoteCell);
			radius = styledAttributes.getDimensionPixelSize(0, radius);
			gap = styledAttributes.getDimensionPixelSize(1, gap);
			num = styledAttributes.getInt(2, num);
			type = TYPE.fromInt(styledAttributes.getInt(3, 0));
			styledAttributes.recycle();
			
		}
		
		patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A software layer is set so the clearing xfermode and the clipPath in onDraw are drawn by
		// the software renderer.
		ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
		patternPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		shadowLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowLightPaint.setColor(Color.WHITE);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		// An opaque canvas has no alpha to clear into, so a full-size layer is saved first for the
		// CLEAR paint to punch through.
		if (canvas.isOpaque()){
		    canvas.saveLayerAlpha(0f, 0f, canvas.getWidth(), canvas.getHeight(), 0xFF, 4);
		}
		if (getBackground() != null){
			getBackground().draw(canvas);
		}
		// Order matters: the shadow and the light go over the background, and the pattern clear
		// comes last so it erases all three inside the shape.
		if(shadowPath != null){
			shadowLightPaint.setColor(Color.LTGRAY);
			canvas.drawPath(shadowPath, shadowLightPaint);
		}
		if(lightPath != null){
			shadowLightPaint.setColor(Color.WHITE);
			canvas.drawPath(lightPath, shadowLightPaint);
		}
		if(patternPath != null){
			// Clipping to the same path bounds the clear to the pattern area, and save/restore
			// removes the clip afterwards.
			canvas.save();
			canvas.clipPath(patternPath, Region.Op.INTERSECT);
			canvas.drawPath(patternPath, patternPaint);
			canvas.restore();
		}
		
	}
	
	/**
	 * Paths are rebuilt and the view redrawn only when the type actually changes.
	 */
	public void setType(TYPE type){
		if(this.type != type){
			this.type = type;
			computeAttributes();
			invalidate();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The paths depend on width and height, so every new size rebuilds them.
		computeAttributes();
	}
	
	/**
	 * Circles are spaced step = 2*radius + gap apart, starting at gap/2 + radius. For example,
	 * radius 20, gap 6 and width 466 give step 46, num (466-6)/46 = 10, and centers at 23, 69,
	 * ..., 437. Because i is compared with a float, a fractional count adds one more circle: width
	 * 470 gives 10.09 and an 11th circle centered at 483, partly off the view.
	 */
	private void computeAttributes(){
		patternPath = new Path();
		shadowPath = new Path();
		lightPath = new Path();
		Rect r = new Rect();
		getDrawingRect(r);
		int w = r.right - r.left;
		int h = r.bottom - r.top;
		float step = radius*2 + gap;
		float num = (w - gap)/step;
		int pT = getPaddingTop();
		int pB = getPaddingBottom();
		for(int i = 0; i < num; i++){
			switch(type){
				case BOTH:
					// Top circles sit on the top padding and bottom circles on the bottom padding,
					// and the rect joins their center lines. Every shape is CCW, so overlaps add
					// up under the default winding fill instead of cancelling.
					patternPath.addCircle(gap/2 + radius + i*step, radius + pT, radius, Direction.CCW);
					patternPath.addCircle(gap/2 + radius + i*step, h - radius - pB, radius, Direction.CCW);
					patternPath.addRect(0, radius + pT, w, h - radius - pB, Direction.CCW);
					
					// The shadow copy is shifted left by half of shadowSize and up by shadowSize,
					// so a gray sliver shows above the cleared circles; its rect only needs to
					// reach mid-height.
					shadowPath.addCircle(gap/2 + radius + i*step - shadowSize/2, radius + pT - shadowSize, radius, Direction.CCW);
					shadowPath.addRect(0, radius + pT - shadowSize , w, h/2, Direction.CCW);
					
					// The light copy is shifted right and down instead, leaving a white sliver
					// below the bottom circles.
					lightPath.addCircle(gap/2 + radius + i*step + shadowSize/2, h - radius - pB + shadowSize, radius, Direction.CCW);
					lightPath.addRect(0, h/2 , w, h - radius - pB + shadowSize, Direction.CCW);
					break;
				case TOP:
					patternPath.addCircle(gap/2 + radius + i*step, radius + pT, radius, Direction.CCW);
					patternPath.addRect(0, radius + pT, w, h, Direction.CCW);
					
					shadowPath.addCircle(gap/2 + radius + i*step - shadowSize/2, radius + pT - shadowSize, radius, Direction.CCW);
					shadowPath.addRect(0, radius + pT - shadowSize , w, h, Direction.CCW);
					break;
				case BOTTOM:
					patternPath.addCircle(gap/2 + radius + i*step, h - radius - pB, radius, Direction.CCW);
					patternPath.addRect(0, 0, w, h - radius - pB, Direction.CCW);
					
					lightPath.addCircle(gap/2 + radius + i*step + shadowSize/2, h - radius - pB + shadowSize, radius, Direction.CCW);
					lightPath.addRect(0, 0 , w, h - radius - pB + shadowSize, Direction.CCW);
					break;
				case NONE:
					// NONE clears the whole view.
					patternPath.addRect(0, 0, w, h, Direction.CCW);
			}
		}
		// This rect is added even when the loop runs zero times (width not above gap), so the band
		// between the circle center lines is always cleared.
		patternPath.addRect(0, radius + pT, w, h - radius - pB, Direction.CCW);
		
	}

	public enum TYPE {
	    TOP, BOTTOM, BOTH, NONE;
	    /**
	     * The XML integers follow a different order than the declaration, so ordinal() cannot
	     * stand in for this; unknown values fall back to NONE.
	     */
	    static TYPE fromInt(int i){
	    	switch (i) {
				case 0:return TYPE.NONE;
				case 1:return TYPE.TOP;
				case 2:return TYPE.BOTTOM;
				case 3:return TYPE.BOTH;
				default: return TYPE.NONE;
			}
	    }
	}
	
}
