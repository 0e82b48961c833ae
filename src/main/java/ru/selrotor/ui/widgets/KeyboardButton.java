/*
 * Draws a keypad button with a transparent background and adds lines on top of the standard button
 * text. Labels shorter than two characters get a thick underline. Thin vertical separators are
 * drawn at the left and right edges, except on keys whose label places them in the outer columns.
 * Every constructor goes through construct, which builds the one Paint that onDraw reuses,
 * changing its stroke width between the underline and the separators.
 */
package ru.selrotor.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import ru.bossnote.R;

public class KeyboardButton extends Button
{
	/**
	 * Filled from the clip bounds on every draw, so no Rect is allocated per frame.
	 */
	private Rect rect = new Rect();
	private Paint paint;
	
	public KeyboardButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		construct(context);
	}

	public KeyboardButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		construct(context);
	}

	public KeyboardButton(Context context)
	{
		super(context);
		construct(context);
	}
	
	@SuppressLint("NewApi")
	private void construct(Context context)
	{	
		setBackgroundColor(context.getResources().getColor(R.color.transparent));
		
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(9);
		paint.setColor(0x9953658A);
		
		setTextColor(context.getResources().getColor(R.color.note_cell_note_text));
	}
	
	@Override
	protected void onDraw(Canvas c)
	{
		super.onDraw(c);
	
		// Integer division runs before the float conversion, so a clip width of 103 gives a
		// left-edge inset of 25 (103/4) and the underline spans the middle half.
		c.getClipBounds(rect);

		float hor_offset = rect.width() / 5;
		float hor_offset_left_edge = rect.width() / 4;
		
		// underline only single-character keys
		if(getText().toString().length()<2)
		{
			// The stroke width has to be set again here because the previous draw left the shared
			// paint at 2.
			paint.setStrokeWidth(9);
			c.drawLine(rect.left + hor_offset_left_edge,rect.bottom-2, rect.right - hor_offset_left_edge,rect.bottom-2, paint);
		}
		
		paint.setStrokeWidth(2);
		// The inset is a fifth of the height, so a height of 100 draws each separator from
		// bottom-20 to top+20.
		float vert_offset = rect.height() / 5;
		
		// left separator, skipped for the left column
		if(!getText().toString().equals("1") &&
		   !getText().toString().equals("4") &&
		   !getText().toString().equals("7") &&
		   !getText().toString().equals(this.getResources().getString(R.string.cancel)) &&
		   !getText().toString().equals(this.getResources().getString(R.string.delete))
		  )
			c.drawLine(rect.left + 0, rect.bottom - vert_offset, rect.left+0, rect.top + vert_offset, paint);
		
		// right separator, skipped for the right column
		if(!getText().toString().equals("3") &&
		   !getText().toString().equals("6") &&
		   !getText().toString().equals("9") &&
		   !getText().toString().equals(this.getResources().getString(R.string.delete)) &&
		   !getText().toString().equals(this.getResources().getString(R.string.cancel))
		  )   
			c.drawLine(rect.right - 0, rect.bottom - vert_offset, rect.right-0, rect.top + vert_offset, paint);
		
	}
}
