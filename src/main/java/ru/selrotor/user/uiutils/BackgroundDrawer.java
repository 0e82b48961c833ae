/*
 * Paints a dark background with a centered radial gradient, then tiles a PatternDrawer outline
 * over it, either on a scaled copy of a bitmap or on a given canvas. setPatternDrawer must be
 * called first, because both tiling methods use mDrawer directly. Each pass walks the outline
 * along one diagonal row until it leaves the image. The outline is then reset and shifted to the
 * next row's start, and tiling ends once the outline's top plus offsetY exceeds the height.
 */
package ru.selrotor.user.uiutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

public class BackgroundDrawer 
{
	/**
	 * Default start corner of the pattern, used by BitmapHolder.createBgr.
	 */
	public static final int xStart = -120;
	public static final int yStart = -90;
	
	private int mX;
	private int mY;
	
	private PatternDrawer mDrawer=null;
	
	private int offsetX = 62;
	private int fSmallEdge = 62;
	private int offsetY = 62;
	
	private int LIGHT_GRAY = 0xFF424242;
	private int DARK_GRAY = 0xFF2D2D2D;
	
	public BackgroundDrawer(int x, int y)
	{
		mX = x;
		mY = y;
	}
	
	public void setPatternDrawer(int color, int width)
	{
		mDrawer = new PatternDrawer(mX,mY);
		mDrawer.setPaint(color, width);
	}
	
	/**
	 * Scales base to the target size without filtering, then paints the gradient and pattern onto
	 * the scaled bitmap, which is what gets returned.
	 */
	public Bitmap createLinedBitmap(Bitmap base, int width, int height)
	{
		Bitmap bitmap = Bitmap.createScaledBitmap(base, width, height, false);
		
		applyBackground(bitmap, width, height);
		
		boolean end = false;
		int cycle = 0; 
		int offsetYCount = 0;
		
		while(!end)
		{
			int offsetXCount = 0;
			// Each offsetInRow(1) moves the outline 62 right and 62 up, so a row ends when its
			// left point reaches width or its bottom point rises to y 0 or less.
			while(mDrawer.getLeftX() < width && mDrawer.getBottomY() > 0)
			{
				mDrawer.drawOnBitmap(bitmap);
				mDrawer.offsetInRow(1);
				offsetXCount++;;
			}
			
			if(mDrawer.getTopY() + offsetY > height) 
			{
				end = true;
			}
			else
			{
				// For row k, offsetInRow(-2k) followed by offsetInColumn(k) gives a net shift of
				// (20k, 268k) from the start, so row 1 begins 20 right and 268 lower.
				mDrawer.resetPosition();
				offsetYCount++;
				mDrawer.offsetInRow(-2*offsetYCount);
				mDrawer.offsetInColumn(offsetYCount);
			}
			
			cycle++;
		}
		
		return bitmap;
	}
	
	public void createLinedCanvas(Canvas canvas, int width, int height)
	{
		applyBackground(canvas, width, height);
		
		boolean end = false;
		int cycle = 0; 
		int offsetYCount = 0;
		
		while(!end)
		{
			while(mDrawer.getLeftX() < width && mDrawer.getBottomY() > 0)
			{
				mDrawer.drawOnCanvas(canvas);
				mDrawer.offsetInRow(1);
			}
			
			if(mDrawer.getTopY() + offsetY > height) 
			{
				end = true;
			}
			else
			{
				mDrawer.resetPosition();
				offsetYCount++;
				Log.d("ROW OFFSET", ""+(-(Math.abs(offsetYCount)+2)));
				mDrawer.offsetInRow(-2*offsetYCount);
				mDrawer.offsetInColumn(offsetYCount);
			}
			
			cycle++;
		}
		
		// After tiling, the start outline is drawn once more at its initial position.
		mDrawer.resetPosition();
		mDrawer.drawOnCanvas(canvas);
	}
	
	private void applyBackground(Bitmap bitmap, int width, int height)
	{
		// The radius is half the shorter side, so 480x800 gives 240; beyond it, CLAMP keeps the
		// outer dark gray.
		int radius = (width > height) ? height / 2 : width / 2;
		
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(DARK_GRAY);
		
		
		
		RadialGradient radialgradient = new RadialGradient(width / 2, height / 2, radius, 
				LIGHT_GRAY, DARK_GRAY, Shader.TileMode.CLAMP
				);

		Paint mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setShader(radialgradient);
		
		canvas.drawRect(0, 0, width, height, mPaint);
	}
	
	private void applyBackground(Canvas canvas, int width, int height)
	{
		int radius = (width > height) ? height / 2 : width / 2;
		
		canvas.drawColor(DARK_GRAY);
		
		RadialGradient radialgradient = new RadialGradient(width / 2, height / 2, radius, 
				LIGHT_GRAY, DARK_GRAY, Shader.TileMode.CLAMP
				);

		Paint mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setShader(radialgradient);
		
		canvas.drawRect(0, 0, width, height, mPaint);
	}
}
