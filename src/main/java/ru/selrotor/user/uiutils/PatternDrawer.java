package ru.selrotor.user.uiutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one closed outline of seven points, whose first and last points are equal, anchored at the
 * constructor's x and y. It draws the outline as six line segments on a bitmap or canvas.
 * offsetInRow and offsetInColumn move the outline in place, and resetPosition restores the saved
 * start copy, which lets BackgroundDrawer walk it across a grid. setPaint must run before drawing,
 * because mPaint starts null.
 */
public class PatternDrawer 
{
	private final int fWidth = 88;
	private final int fHeight = 203;
	private final int fSmallEdge = 62;
	
	private Paint mPaint;
	
	private int x;
	private int y;
	
	private List<Point> startPosition;
	private List<Point> points;
	
	public PatternDrawer(int x, int y)
	{	
		this.x = x;
		this.y = y;
		
		this.points = new ArrayList<Point>();
		
		this.points.add(new Point(x,y));
		this.points.add(new Point(x + this.fSmallEdge,y));
		// Point 2 (y - 62) and point 4 (y + 144) are the ones getTopY and getBottomY read; from
		// the default start (-120, -90) these are -152 and 54.
		this.points.add(new Point(x + this.fSmallEdge,y - this.fSmallEdge));
		this.points.add(new Point(this.x + this.fSmallEdge + 144,y - this.fSmallEdge + 144));
		this.points.add(new Point(this.x + this.fSmallEdge + 144,y + 144));
		this.points.add(new Point(x + 144, y + 144));
		this.points.add(new Point(x,y));
		
		// A deep copy, so offsets applied to points never change the start shape.
		this.startPosition = copy(points);
	}
	
	public double getHeight()
	{
		return 291.0/Math.sqrt(2);
	}
	
	public Paint getPaint()
	{
		return mPaint;
	}
	
	public void setPaint(int color, int width)
	{
		mPaint = new Paint();
		mPaint.setColor(color);
		mPaint.setStrokeWidth(width);
	}
	
	public void drawOnBitmap(Bitmap bitmap)
	{	
		Canvas canvas = new Canvas(bitmap);
		
		Point mStart, mEnd;
		
		for(int i=0; i < points.size()-1; i++)
		{
			mStart = points.get(i);
			mEnd = points.get(i+1);
			
			canvas.drawLine(mStart.x, mStart.y, mEnd.x, mEnd.y, mPaint);
		}
	}
	
	public void drawOnCanvas(Canvas canvas)
	{
		Point mStart, mEnd;
		
		for(int i=0; i < points.size()-1; i++)
		{
			mStart = points.get(i);
			mEnd = points.get(i+1);
			
			canvas.drawLine(mStart.x, mStart.y, mEnd.x, mEnd.y, mPaint);
		}
	}
	
	/**
	 * Replaces the list with a fresh deep copy of the start shape, undoing every offset applied so
	 * far.
	 */
	public void resetPosition()
	{
		this.points.clear();
		this.points = copy(this.startPosition);
	}
	
	public int getTopY()
	{
		return this.points.get(2).y;
	}
	
	public int getBottomY()
	{
		return this.points.get(4).y;
	}
	
	public int getLeftX()
	{
		return this.points.get(0).x;
	}
	
	/**
	 * One step moves every point 62 right and 62 up, since screen y decreases upward; a negative
	 * count moves the points left and down.
	 */
	public void offsetInRow(int numOffsets)
	{	
		for(Point p:points)
		{
			p.x+=numOffsets*this.fSmallEdge;
			p.y+=numOffsets*-this.fSmallEdge;
		}
	}
	
	/**
	 * One step moves every point 144 right and 144 down.
	 */
	public void offsetInColumn(int numOffsets)
	{
		for(Point p:points)
		{
			p.x+=numOffsets*144;
			p.y+=numOffsets*144;
		}
	}
	
	private List<Point> copy(List<Point> target)
	{
		List<Point> mList = new ArrayList<Point>();
		
		for(Point p : target)
			mList.add(new Point(p.x,p.y));
		
		return mList;	
	}
	
	/**
	 * Returns a copy of the start shape rather than the current position; getCurrentPoints copies
	 * the moved points instead.
	 */
	public List<Point> getPoints()
	{
		return copy(this.startPosition);
	}
	
	public List<Point> getCurrentPoints()
	{	
		return copy(this.points);
	}
	
}
