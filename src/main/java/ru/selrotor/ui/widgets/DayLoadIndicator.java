/*
 * A View that paints a day's load as a row of buckets whose opacity grows with each value, and can
 * overlay an event's time span. setSource chooses the drawing: SOURCE_CALENDAR fills the view with
 * buckets, while SOURCE_EVENT_EDIT draws hour labels, a load strip, the event bar with an optional
 * start or end marker, and a current-time line on today's day. addEvent, updateEvent, setDayLoad
 * and setCalendarDay replace the shared state and invalidate, and onSizeChanged derives the sizes
 * the drawing reads. Static helpers let other views draw load arrays with their own paint.
 */
package ru.selrotor.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.cache.data.CalendarDay;
import ru.selrotor.calendar.week.AppColors;
import ru.selrotor.note.event.EventInfo;
import ru.selrotor.utils.DateTime;

public class DayLoadIndicator
extends View {
	
	/**
	 * START or END adds a red bar at that edge of the event; other values add none. The fallback
	 * drawing also skips the event span for TYPE_EMPTY.
	 */
	public static final int TYPE_START = 1;
	public static final int TYPE_END = 2;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_EMPTY = 10;
	
	private static final int maxAlpha = 255;
	
	private int textSize;
	private int eventHeight;
	private int strokeWidth;
	
	/**
	 * Pixel width per bucket, set in onSizeChanged and read only by the fallback drawing.
	 */
	float bucketWidth;
	
	Paint paint;
	int[] load;
	Calendar start;
	Calendar current;
	Calendar end;
	Calendar calendar;
	Rect event;
	Rect rect;
	int type = TYPE_END;	
	
	public static final int SOURCE_CALENDAR = 0;
	public static final int SOURCE_EVENT_EDIT = 1;
	
	Rect dayLoadRect = new Rect();
	float width, height, top, bottom, left, right;
	int dayStepHours;
	private CalendarDay calendarDay;
	private int source = SOURCE_CALENDAR;
	private static final String LOG_TAG = DayLoadIndicator.class.getSimpleName();
	private Rect timeIndicatorRect;
	private Paint paintTimeIndicator;
	private float timeIndicatorPosition;

	
	public DayLoadIndicator(Context context) {
		super(context);
		init(null);
	}

	public DayLoadIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public DayLoadIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}
	
	
	private void init(AttributeSet attrs) {
		
		if (null != attrs) {
			TypedArray attributes = 
					getContext().
					obtainStyledAttributes(attrs, R.styleable.DayLoadIndicator);
			// Indices 0 to 2 of the styleable, with defaults in px; when the view is built without
			// attrs, all three stay 0.
			textSize = attributes.getDimensionPixelSize(0, 14);
			eventHeight = attributes.getDimensionPixelSize(1, 14);
			strokeWidth = attributes.getDimensionPixelSize(2, 2);
			attributes.recycle();
		}
		
		AppColors ac;
		if (isInEditMode()) {
			ac = new AppColors(getContext());
		} else {
			// The application object must be an SPApplication, or this cast throws.
			SPApplication app = (SPApplication) getContext().getApplicationContext();
			ac = app.getAppColors();
		}
			
		calendar = Calendar.getInstance();	
		
		rect = new Rect();		
		rect.top = 3;
		rect.bottom = 15;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);	
		paint.setTextSize(textSize);	
		
		try {
			paint.setColor(Color.BLACK);
			paint.setAlpha(30);
		} catch (Exception e) {
			paint.setColor(Color.BLACK);
			paint.setAlpha(50);
		}
		 
		
		// 96 buckets by default; spread over the 1440-minute scale of the edit view, each covers
		// 15 minutes.
		load = new int[96];
		
		event = new Rect();
		// Today with the hour set to 0 while the minutes keep their current value; end is a
		// separate copy.
		start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		end = (Calendar) start.clone();
		end.add(Calendar.HOUR, 0);
		
		
		current = Calendar.getInstance();
		
		paintTimeIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintTimeIndicator.setColor(ac.current);
		paintTimeIndicator.setStrokeWidth(3);
		paintTimeIndicator.setStyle(Style.FILL_AND_STROKE);
		timeIndicatorRect = new Rect();
	}
	
	private void getRect(Rect rect) {
		this.getDrawingRect(rect);
		rect.left += this.getPaddingLeft();
		rect.top += this.getPaddingTop();
		rect.right -= this.getPaddingRight();
		rect.bottom -= this.getPaddingBottom();
 	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Any source other than the two constants falls through to the inline drawing below.
		if (source == SOURCE_CALENDAR) drawCalendarIndicator(canvas); 
		else if (source == SOURCE_EVENT_EDIT) drawEventEditIndicator(canvas);
		else {
		
		getRect(rect);
		
		paint.setColor(Color.BLACK);
		paint.setAlpha(30);
		paint.setStrokeWidth((int)(getHeight()*0.25));
		canvas.drawLine(0, 0, getWidth(), 0, paint);
		for(int i=0; i<load.length; i++) {
			setPaintAlpha(paint, load[i]);
			canvas.drawRect(rect.left+(i*bucketWidth), rect.top, rect.left+((i+1)*bucketWidth), rect.bottom, paint);
		}
		
		
		if (type != TYPE_EMPTY) {
			// рисуем столбец времени события
			int days = DateTime.daysBetween(start, end, true);
			days *= 24;
			// Integer division: a 500 px view gives 20 px per hour, so 09:30–11:00 spans x 190 to
			// 220. Each whole day between start and end adds 24 hours to the right edge.
			float hourWidth = getWidth() / 24;
			left      = (start.get(Calendar.HOUR_OF_DAY) + (start.get(Calendar.MINUTE) / 60f)) * hourWidth;
			right     = (end.get(Calendar.HOUR_OF_DAY) + (end.get(Calendar.MINUTE) / 60f) + days) * hourWidth;
			top    = getHeight() * 0.4f;
			bottom = getHeight() * 0.9f;
			paint.setColor(Color.BLUE);
			paint.setAlpha(85);
			canvas.drawRect(left, top, right, bottom, paint);
			
			switch (type) {
			// A 4 px red bar marks the chosen edge, drawn after the padded area is tinted red.
			case TYPE_START:
				right = left + 4;
				top = (int) (getHeight() * 0.3);
				bottom = getHeight()*1;
				paint.setColor(Color.RED);
				paint.setAlpha(70);
				canvas.drawRect(rect, paint);
				canvas.drawRect(left, top, right, bottom, paint);
				break;
			case TYPE_END:
				left = right - 4;
				top = getHeight() * 0.3f;
				bottom = getHeight() * 1.0f;
				paint.setColor(Color.RED);
				paint.setAlpha(70);
				canvas.drawRect(rect, paint);
				canvas.drawRect(left, top, right, bottom, paint);
				break;
			} 
		}
		}
	}

	private void drawCalendarIndicator(Canvas canvas) {
		this.getDrawingRect(rect);
		drawDayLoad(canvas, paint, load, rect);
	}
	
	private void drawEventEditIndicator(Canvas canvas) {
		paint.setColor(Color.BLACK);
		paint.setAlpha(70);
		paint.setStrokeWidth(strokeWidth);
		paint.measureText("00:00");
		paint.measureText("23:59");
		
		getRect(rect);
		drawTextMarkers(canvas, paint, rect);
		
    	int rectWidth = rect.right - rect.left;
		
		// The separator sits at textSize*1.25 from the view top, not from rect.top; for example,
		// textSize 30 puts it at y 37.
		canvas.drawLine(rect.left, textSize+(textSize/4), rect.right, textSize+(textSize/4), paint);
				
		// With textSize 30, the event bar starts at 30 + 20 = 50.
		float linePosition = textSize + ((textSize*2)/3);

		// The load strip runs from rect.top+1.5*textSize down to
		// rect.top+1.25*textSize+0.9*eventHeight and spans the same 24-hour width as the labels.
		dayLoadRect.set(rect.left, rect.top+(textSize+(textSize/2)), rect.right, rect.top+(int)(textSize+(textSize/4)+(eventHeight*0.9)));	
		drawDayLoad(canvas, paint, load, dayLoadRect);

		// drawDayLoad leaves the paint's alpha at the last bucket's value, so alpha is set again
		// here.
		paint.setAlpha(100);
		
		dayStepHours = DateTime.daysBetween(start, end, true);
		dayStepHours *= 24;
		
		// A 720 px strip gives 0.5 px per minute, so 09:00–10:30 spans 270 to 315 px from the
		// strip's left. An end on a later day adds 1440 minutes per day and reaches past the
		// strip.
		float minuteWidth = (((float)(dayLoadRect.right - dayLoadRect.left))/1440);
		left      = dayLoadRect.left + ((this.start.get(Calendar.HOUR_OF_DAY) * 60 + (this.start.get(Calendar.MINUTE))) * minuteWidth);
		right     = dayLoadRect.left + ((this.end.get(Calendar.HOUR_OF_DAY) * 60 + (this.end.get(Calendar.MINUTE)) + (dayStepHours * 60)) * minuteWidth);
		top       = linePosition;
		bottom    = linePosition + eventHeight;
		paint.setColor(Color.BLUE);
		canvas.drawRect(left, top, right, bottom, paint);
		
		switch (type) {
		case TYPE_START:
			right = left + 4;
			top = (linePosition - (textSize / 2));
			bottom = (linePosition + eventHeight + (textSize / 2));
			paint.setColor(Color.RED);
			paint.setAlpha(100);
			canvas.drawRect(left, top, right, bottom, paint);
			break;
		case TYPE_END:
			left = right - 4;
			top = (linePosition - (textSize / 2));
			bottom = (linePosition + eventHeight + (textSize / 2));
			paint.setColor(Color.RED);
			paint.setAlpha(100);
			canvas.drawRect(left, top, right, bottom, paint);			
			break;
		}
		
		EMP.d(LOG_TAG, "drawTimeIndicator("+(calendarDay == null ? "null" : calendarDay.dayType)+");");
		if (calendarDay != null) {		
			// Uses integer arithmetic: minutes since midnight times the strip width, divided by
			// 1440. The line runs down the upper half of the view, as set in onSizeChanged.
			if (calendarDay.dayType == CalendarDay.DAY_TYPE.TODAY) {
				calendar.setTimeInMillis(System.currentTimeMillis());
		    	timeIndicatorPosition = dayLoadRect.left + ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + (calendar.get(Calendar.MINUTE))) * (dayLoadRect.right - dayLoadRect.left)/1440);
				EMP.d(LOG_TAG, "drawTimeIndicator("+timeIndicatorPosition+");");
				canvas.drawLine(timeIndicatorPosition, timeIndicatorRect.top, timeIndicatorPosition, timeIndicatorRect.bottom, paintTimeIndicator);
			}
		}
	}
	
	/**
	 * Draws five labels centred at 0, 1/4, 1/2, 3/4 and the full width, with the baseline one text
	 * size below the top. The end labels are centred on the edges, so half of each lies outside
	 * rect. The paint keeps CENTER alignment afterwards.
	 */
	public static void drawTextMarkers(Canvas canvas, Paint paint, Rect rect) {
		float textSize = paint.getTextSize();
    	
    	float rectWidth = rect.right - rect.left;
    	paint.measureText("12:00");
	
		paint.setTextAlign(Align.CENTER);
		canvas.drawText("00:00", rect.left, rect.top+textSize, paint);
		canvas.drawText("06:00", rect.left+(rectWidth/4), rect.top+textSize, paint);
		canvas.drawText("12:00", rect.left+(rectWidth/2), rect.top+textSize, paint);
		canvas.drawText("18:00", rect.left+((3*rectWidth)/4), rect.top+textSize, paint);
		canvas.drawText("23:59", rect.right, rect.top+textSize, paint);
	}
	
	private void drawDayLoad(Canvas canvas, float left, float top, float right, float bottom) {
		float w = (right-left)/(load.length); 
		
		for (int i=0;i<load.length;i++) {
			if (load[i] != 0) {
				setPaintAlpha(paint, load[i]);
				canvas.drawRect(left+(w*i), top, left+(w*(i+1)),bottom,paint);
			}
		}
	}
	
	public static void drawDayLoad(Canvas canvas, Paint paint, int[] load, float left, float top, float right, float bottom) {
		float w = (right-left)/(load.length); 
		
		for (int i=0; i<load.length; i++) {
			if (load[i] != 0) {
				setPaintAlpha(paint, load[i]);
				canvas.drawRect(left+(w*i), top, left+(w*(i+1)), bottom,paint);
			}
		}
	}
	
	/**
	 * Only non-zero buckets are drawn, each a float w wide. Style and stroke width are restored
	 * afterwards; the colour is untouched apart from alpha.
	 */
	public static void drawDayLoad(Canvas canvas, Paint paint, int[] load, Rect rect) {		
		float w = (rect.right - rect.left) / (float) load.length;
		
		float width = paint.getStrokeWidth();
		
		Style style = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		
		for (int i=0; i<load.length; i++) {
			if (load[i] != 0) {
				setPaintAlpha(paint, load[i]);
				canvas.drawRect(rect.left+(w*i), rect.top, rect.left+(w*(i+1)), rect.bottom, paint);
			}
		}
		
		paint.setStyle(style);
		paint.setStrokeWidth(width);
	}
	
	/**
	 * Fills the whole canvas height, then draws a white line one pixel below the top. Colour,
	 * style and stroke width are restored afterwards.
	 */
	public static void drawDayLoad(Canvas canvas, Paint paint, int[] load) {		
		float w = canvas.getWidth() / (float) load.length;
		
		float width = paint.getStrokeWidth();
		int color = paint.getColor();
		
		Style style = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		
		for (int i=0; i<load.length; i++) {
			if (load[i] != 0) {
				setPaintAlpha(paint, load[i]);
				canvas.drawRect(w*i, 0, w*(i+1), canvas.getHeight(), paint);
			}
		}
		
		paint.setColor(0xFFFFFFFF);
		canvas.drawLine(0, 1, canvas.getWidth(), 1, paint);
		
		paint.setColor(color);
		paint.setStyle(style);
		paint.setStrokeWidth(width);
	}
	
	/**
	 * Also returns true for a zero-length array.
	 */
	public static boolean isEmpty(int[] dayLoad) {
		for(int l:dayLoad)
			if (l != 0) return false;
		return true;
	}
	

	public static void drawVerticalDayLoad(Canvas canvas, Paint paint, int[] load) {
		Rect rect = new Rect(0,0, canvas.getWidth(), canvas.getHeight());
		drawVerticalDayLoad(canvas, paint, load, rect);
	}

	
	/**
	 * Buckets stack top to bottom, each w tall. An all-zero array draws nothing and leaves the
	 * paint as it was.
	 */
	public static void drawVerticalDayLoad(Canvas canvas, Paint paint, int[] load, Rect rect) {
		if (!isEmpty(load)) {
			float w = (rect.bottom - rect.top)/(float)(load.length);
			
			
			float width = paint.getStrokeWidth();		
			paint.setStrokeWidth(0f);
			
			Style style = paint.getStyle();
			paint.setStyle(Paint.Style.FILL);
			
			for (int i=0; i<load.length; i++) {
				if (load[i] != 0) {
					setPaintAlpha(paint, load[i]);
					canvas.drawRect(rect.left, rect.top + (w*i), rect.right, rect.top + (w*(i+1)), paint);
				}
			}
			
			paint.setStyle(style);
			paint.setStrokeWidth(width);
		}
	}
 	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		getDrawingRect(timeIndicatorRect);
		// Keeps the upper half: a top of 0 and a bottom of 200 become a bottom of 100.
		timeIndicatorRect.bottom = (timeIndicatorRect.top/2) + (timeIndicatorRect.bottom/2);
		width = w;
		height = h;
		// Integer division: 500 px and 96 buckets give 5 px. calendarDay's array wins when set,
		// and a null or empty load keeps the old value.
		if (calendarDay != null) bucketWidth = w / calendarDay.dayLoad.length;
		else if (load != null && load.length != 0) bucketWidth = w / load.length;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Keeps the caller's Calendar objects, so a later updateEvent writes into them.
	 */
	public void addEvent(Calendar start, Calendar end, Calendar current, int type) {
		this.start = start;
		this.end = end;
		this.current = current;
		this.type = type;
		invalidate();
	}
	
	public void updateEvent(EventInfo event) {
		if (null != event) {
			// Writes into the existing start and end, after which current refers to the same
			// object as start. A null event changes nothing.
			this.start.setTimeInMillis(event.getEventStartMS());
			this.end.setTimeInMillis(event.getEventStartMS()+event.durationMS);
			this.current = start;
			this.type = TYPE_NONE;
			invalidate();
		} 
	}
	
	public void setDayLoad(int[] dayLoadArray) {
		// The array is kept by reference, so later changes to it show on the next redraw.
		load = dayLoadArray;
		this.invalidate();
	}
	
	public void setCalendarDay(CalendarDay calendarDay) {
		this.calendarDay = calendarDay;
		// calendarDay must be non-null; its dayLoad becomes the shared load array.
		this.load = calendarDay.dayLoad;
		this.invalidate();
	}
	
	public CalendarDay getCalendarDay() {
		return this.calendarDay;
	}
	
	public void setSource(int newSource) {
		this.source = newSource;
		invalidate();
	}
	
	public static void setPaintAlpha(Paint p, int load) {
		float alpha = 0;
		// After truncation, loads of 0, 1, 2 and 3 map to alpha 0, 63, 127 and 191, and anything
		// above 3 maps to 255; negative values give 0. Only alpha changes, not the colour.
		if (load > 3) alpha = 255;
		else if (load == 3) alpha = 191.25f;
		else if (load == 2) alpha = 127.5f;
		else if (load == 1) alpha = 63.75f;
		else if (load == 0) alpha = 0;
		p.setAlpha((int)alpha);
	}
}
