/*
 * Draws an analog clock face (minute and hour ticks, the numbers 12 and 1 to 11, the app name, two
 * hands) and lets the user drag the selected hand to set the time kept in a Calendar. init turns
 * dp sizes into pixels, reads styled attributes, builds the Calendar and Paint. onSizeChanged
 * fixes the center and radius and fills the coordinate arrays through calculatePonts, and onDraw
 * draws from those arrays and the Calendar. A touch goes through onTouchEvent to check, which
 * picks a hand, then to calcAngle, which snaps the angle, writes the Calendar, tracks AM/PM and
 * day crossings, and notifies the listener.
 */
package ru.selrotor.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPFontManager;
import ru.selrotor.utils.DateTime;

public class Clock
        extends View {
	private static final String LOG_TAG = Clock.class.getSimpleName();
	
	/**
	 * Selected hand: ARROW_MINUTE or ARROW_HOUR is drawn red on top and moved by dragging;
	 * ARROW_NONE draws both hands black with no tip dot.
	 */
	public static final int ARROW_NONE = 0, ARROW_MINUTE = 1, ARROW_HOUR = 2;

	/**
	 * ante meridiem
	 */
	public static final int AM = 0;

	/**
	 * post meridiem
	 */
	public static final int PM = 1;


	/**
	 * When false, taps still switch the selected hand through check, but calcAngle is skipped, so
	 * dragging leaves the time unchanged.
	 */
	private boolean isEditable = true;
	
	String appName;
	
	/**
	 * Set from the measured size in onSizeChanged; until then they are zero, so the points
	 * computed in init all sit at the origin.
	 */
	private int centerX = 0, centerY = 0;
	
	/**
	 * Half the smaller side minus 5 pixels; ticks span 0.9 to 1.0 of it, the minute tip is at 0.8
	 * and the hour tip at 0.6.
	 */
	int radius;

	/**
	 * The one source of the shown time; the hands are drawn from its HOUR (0 to 11) and MINUTE
	 * fields.
	 */
	private Calendar calendar;


	/**
	 * Kept apart from the Calendar's own AM_PM field; calcAngle flips it when the hour passes
	 * twelve.
	 */
	private int ampm = AM;

	private int textColor  = Color.BLACK;

	private int strokeColor  = Color.BLACK;

	private int textSize = 30;

	/**
	 * Tick widths in dp, turned into pixels in init and replaced by attribute values when
	 * attributes are given.
	 */
	private int stroke1m = 1, stroke5m = 2, stroke10m = 3;

	private final int[] hoursAM = new int[] {12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
	private final int[] hoursPM = new int[] {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};

	private int[] hours;

	private float X, Y = 0;

	/** lines for the 60 one-minute ticks */
	private float[] points1m;

	/** lines for the 12 five-minute ticks */
	private float[] points5m;

	/** lines for the 12 hour ticks */
	private float[] points10m;

	/** points to draw text near circle*/
	private float[] textPos;

	/**
	 * Size of the dots at the center and at the selected tip; it is set only from attributes, so
	 * it stays 0 when the view is built without an AttributeSet.
	 */
	private int pointRadius;
	/**
	 * Scratch tip coordinates: drawHourArrow and drawMinuteArrow write them and onDraw reads them
	 * on the very next line.
	 */
	float x;
	float y;

	/**
	 * Subtracted so that angle 0 points to twelve, not three; with screen y growing downward,
	 * larger angles turn clockwise.
	 */
	final double pi2 = Math.PI/2;
	/**
	 * One hour mark is 30 degrees and one minute mark is 6 degrees.
	 */
	final double hourRadians = Math.toRadians(30);
	final double minuteRadians = Math.toRadians(6);
	private int arrow = ARROW_HOUR;
	private Paint paint;
	
	/** минуты */
	private double angleMin  = - (Math.PI/6);
	
	/** часы */
	private double angleHour  = - (Math.PI/6) * 5;
	
	private OnTimeChangeListener listener;

	ArrayList<Double> Hours = new ArrayList<Double>();
	ArrayList<Double> Minutes = new ArrayList<Double>();

	/**
	 * onTimeChanged follows every drag step with hour 0 to 11; onAmPmChange fires when the hour
	 * goes between 11 and 0 in one direction, and onDayChange fires (with -1 or 1) in the other,
	 * depending on the current half.
	 */
	public interface OnTimeChangeListener {
		int AM = 0;
		int PM = 1;

		void onTimeChanged(int normalHours, int minute);
		void onAmPmChange(int newAmPm);
		void onDayChange(int dayDifference, int normalHours, int minute);
	}

	public Clock(Context context) {
		super(context);
		init(null);
	}

	public Clock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public Clock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	SimpleDateFormat formatter = new SimpleDateFormat("hh:mm HH:mm");
	
	/**
	 * The hand that is not selected is drawn first in black, then the selected one in red on top,
	 * so the selected hand stays visible where they overlap.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setStyle(Paint.Style.FILL);
		
		paint.setStrokeWidth(stroke1m);
		paint.setColor(strokeColor);
		
		canvas.drawLines(points1m, paint);
		
		paint.setStrokeWidth(stroke10m);
		canvas.drawLines(points10m, paint);
		
		paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(textColor);
		
		hours = hoursAM;
		
		// draw numbers
		for (int i = 0; i < 12; i++) {
			// textPos holds x,y pairs; index 0 is the top (12) and indices go clockwise.
			canvas.drawText("" + hours[i], textPos[i*2], textPos[i*2 + 1], paint);
		}
		// App name sits a third of the radius below the center.
		canvas.drawText(appName, centerX, centerY + radius / 3, paint);

		paint.setColor(Color.RED);



		paint.setStrokeWidth(5f);
		if (arrow == ARROW_MINUTE) {
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(10f);
			// drawHourArrow only sets x and y; the drawLine after it uses them, so each call must
			// stay just before its drawLine.
			drawHourArrow(canvas, paint);
			canvas.drawLine(centerX, centerY, x, y, paint);

			paint.setColor(Color.RED);
			paint.setStrokeWidth(7f);
			drawMinuteArrow(canvas, paint);
			canvas.drawLine(centerX, centerY, x, y, paint);
			
			// The center dot is drawn 1.5 times larger while the minute hand is selected.
			canvas.drawCircle(centerX, centerY, (float)(pointRadius * 1.5), paint);
			canvas.drawCircle(x, y, pointRadius, paint);
		} else if(arrow == ARROW_HOUR) {
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(7f);
			drawMinuteArrow(canvas, paint);
			canvas.drawLine(centerX, centerY, x, y, paint);
			
			paint.setColor(Color.RED);
			paint.setStrokeWidth(10f);
			drawHourArrow(canvas, paint);
			canvas.drawLine(centerX, centerY, x, y, paint);
			
			canvas.drawCircle(centerX, centerY, pointRadius, paint);
			canvas.drawCircle(x, y, pointRadius, paint);
		} else if(arrow == ARROW_NONE) {
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(7f);
			drawMinuteArrow(canvas, paint);
			canvas.drawLine(centerX, centerY, x, y, paint);
			
			paint.setStrokeWidth(10f);
			drawHourArrow(canvas, paint);
			canvas.drawLine(centerX, centerY, x, y, paint);
			
			canvas.drawCircle(centerX, centerY, pointRadius, paint);
		}
		
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3f);


	}
	
	
	/**
	 * Example: 3:30 gives 90 + 30*6/12 - 90 = 15 degrees, so the tip sits halfway from 3 toward 4;
	 * 12 o'clock is HOUR 0.
	 */
	private void drawHourArrow(Canvas canvas, Paint paint) {
		int minute = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR);

		double positionRadians = hourRadians * hour + minuteRadians * minute / 12 - pi2;
		x = (float)(centerX + Math.cos(positionRadians) * radius * 0.6);
		y = (float)(centerY + Math.sin(positionRadians) * radius * 0.6);
	}

	/**
	 * Example: minute 15 gives 90 - 90 = 0 radians, so the tip points right, at 3.
	 */
	private void drawMinuteArrow(Canvas canvas, Paint paint) {
		int minute = calendar.get(Calendar.MINUTE);
		
		double positionRadians = minuteRadians * minute - pi2;
		x = (float)(centerX + Math.cos(positionRadians) * radius * 0.8);
		y = (float)(centerY + Math.sin(positionRadians) * radius * 0.8);
	}
	
	/**
	 * Sizes are scaled from dp first, then attribute values replace them; calculatePonts runs here
	 * with radius 0 so that the arrays exist before the first layout.
	 */
	private void init(AttributeSet attrs) {
		
		appName = getResources().getString(R.string.app_name);
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Example: 30 dp on a density-2 screen gives 60 pixels.
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, displayMetrics);
		stroke10m = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, stroke10m, displayMetrics);
		stroke5m = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, stroke5m, displayMetrics);
		stroke1m = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, stroke1m, displayMetrics);
		
		if (attrs != null) {
			TypedArray a =
					getContext().obtainStyledAttributes(
							attrs,
							R.styleable.Clock);
			textSize = a.getDimensionPixelSize(
					R.styleable.Clock_text_size,
					textSize);
			textColor = a.getColor(
					R.styleable.Clock_text_color,
					textColor);
			// strokeColor reads the same text_color attribute as textColor, so both follow it.
			strokeColor = a.getColor(
					R.styleable.Clock_text_color,
					strokeColor);
			// The fallbacks 3, 2, 1 and 4 are raw pixels, not the dp-converted values.
			stroke10m = a.getDimensionPixelSize(
					R.styleable.Clock_stroke_color_10m,
					3);
			stroke5m = a.getDimensionPixelSize(
					R.styleable.Clock_stroke_color_5m,
					2);
			stroke1m = a.getDimensionPixelSize(
					R.styleable.Clock_stroke_color_1m,
					1);
			pointRadius = a.getDimensionPixelSize(
					R.styleable.Clock_point_radius,
					4);
			a.recycle();
		}
		
		calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		calculatePonts();

		hours = hoursAM;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// If setting the typeface throws, the paint keeps its default typeface.
		try {
            SPFontManager.setTypeFaceForPaint(getContext(), paint);
        } catch (Exception e) { }
		
        paint.setTextSize(textSize);
        
        // Minutes gets 60 angles 0 to 354 degrees; Hours gets 12 angles -90 to 240 degrees.
        for (int i = 0; i < 60; i++){
			Minutes.add(Math.toRadians(i * 6));
		}
		for (int i = 0; i < 12; i++){
			Hours.add(Math.toRadians(i * 30 - 90));
		}
		
	}

	/**
	 * Returns true only for a tap on the center square while a hand is selected, which toggles
	 * hour and minute; a tap near a tip selects that hand and returns false, so onTouchEvent goes
	 * on to move it. Each hit square reaches 10% of the view height from its point.
	 */
	private boolean check(float X, float Y){
		boolean tf = false;



		float areaSize = (float)(getMeasuredHeight() * 0.1);
		int minute = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR);

		float xm = (float)(centerX + Math.cos( minuteRadians * minute - pi2) * radius * 0.8);
		float ym = (float)(centerY + Math.sin( minuteRadians * minute - pi2) * radius * 0.8);

		float xh = (float)(centerX + Math.cos(hourRadians * hour - pi2) * radius * 0.6);
		float yh = (float)(centerY + Math.sin(hourRadians * hour - pi2) * radius * 0.6);

		RectF MinuteR = new RectF(xm - areaSize, ym - areaSize, xm + areaSize, ym + areaSize);
		RectF HourR = new RectF(xh - areaSize, yh - areaSize, xh + areaSize, yh + areaSize);
		RectF CenterR = new RectF(centerX - areaSize, centerY - areaSize, centerX + areaSize, centerY + areaSize);

		// With ARROW_NONE a center tap matches neither branch and falls through to the tip tests.
		if (CenterR.contains(X, Y) && (this.arrow == ARROW_HOUR)) {
			setArrowType(ARROW_MINUTE);
			tf = true;
		} else if(CenterR.contains(X, Y) && (this.arrow == ARROW_MINUTE)) {
			setArrowType(ARROW_HOUR);
			tf = true;
		}else if(MinuteR.contains(X, Y)){
			setArrowType(ARROW_MINUTE);
		} else if (HourR.contains(X, Y)){
			setArrowType(ARROW_HOUR);
		}

		return tf;
	}

	/**
	 * A consumed ACTION_DOWN makes the view receive the rest of the gesture; a center tap that
	 * toggled the hand returns false, so no drag follows. Parents are told not to intercept, so a
	 * scrolling container does not take the drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;

		X = event.getX();
		Y = event.getY();
		
		getParent().requestDisallowInterceptTouchEvent(true);
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!check(X, Y)) {
					if (isEditable) calcAngle(X, Y);
					consumed = true;
				}
			break;
			case MotionEvent.ACTION_MOVE:
				if (isEditable) calcAngle(X, Y);
			break;
		}
		return consumed;
	}

	double angleHOUR = 0, angleMIN = 0;

	/**
	 * getAngle gives 0 to 2π clockwise from twelve. Minute example: a touch at 44 degrees leaves
	 * delta 2, below 3, so it snaps to 42, minute 7; at 358 degrees it snaps to 360, minute 60,
	 * which becomes 0.
	 */
	private void calcAngle(double X, double Y){
		if (arrow == ARROW_MINUTE) {
			double delta;

			lastAngleMin = angleMin;
			
			angleMin = getAngle(X - centerX, Y - centerY);


			delta = angleMin % Math.toRadians(6);



			// Кратко алгоритм: при движении стрелки через 12, часы растут (или убывают, в зависимости от направления вращения)

			if (delta < Math.toRadians(3)) {
				angleMin = angleMin - delta;
			} else {
				angleMin = angleMin + Math.toRadians(6) - delta;
			}
			
			lastMin = calendar.get(Calendar.MINUTE);
			int minutes = (int) Math.round(Math.toDegrees(angleMin)/6);
			EMP.d("clock", minutes + " - minute");
			if(minutes == 60) minutes = 0;
			lastHour = calendar.get(Calendar.HOUR);
			int hours = calendar.get(Calendar.HOUR);
			// Moving from above 45 minutes to below 15 means the hand passed twelve clockwise, so
			// the hour goes up; the reverse lowers it.
			if (lastMin > 45 && minutes < 15) {
				hours = hours+1;
			} else if (lastMin < 15 && minutes > 45) {
				hours = hours-1;
			}
			// здесь часы могут быть <0 или 12, их надо поправить
			if(hours == 12) hours = 0;

			calendar.set(Calendar.HOUR, hours);
			calendar.set(Calendar.MINUTE, minutes);

			// Stored less a quarter turn, the same convention setTime uses.
			angleMin = angleMin - pi2;
		} else if (arrow == ARROW_HOUR) {
			double delta;

			angleHour = getAngle(X - centerX, Y - centerY);

			// Example: a touch at 100 degrees leaves delta 10, so the angle becomes 90 and the
			// hour becomes round(90 / 30) = 3.
			delta = angleHour % Math.toRadians(30); // 1 angle = 1 hour = 0,523598776 radians

			if (delta < Math.toRadians(30)) {
				angleHour = angleHour - delta;
			}
			else {
				angleHour = angleHour + Math.toRadians(30) - delta;
			}
			
			lastAngleHour = angleHOUR;
			angleHOUR = Math.toDegrees(angleHour);

			lastHour = calendar.get(Calendar.HOUR);
			int hours = (int) Math.round(Math.toDegrees(angleHour)/30);
			EMP.d("clock", "hour = " + hours);
			if (hours == 12) hours=0;

			// Only HOUR is written; the minute stays as it was.
			if (lastHour != hours) {
				calendar.set(Calendar.HOUR, hours);
			}
			angleHour = angleHour - pi2;
		}
		EMP.d(LOG_TAG, "calcAngle(). hour angle = "+Math.toDegrees(angleHour)+". minute angle = "+Math.toDegrees(angleMin)+". time ="+calendar.get(Calendar.HOUR)+":"+calendar.get(Calendar.MINUTE));
		invalidate();

		// A move of the hour from above 9 to below 3 counts as passing twelve clockwise, below 3
		// to above 9 as counterclockwise. Example: PM with lastHour 11 and hour 0 switches to AM
		// and calls onDayChange(1); AM with the same move switches to PM and calls onAmPmChange.
		int hour = calendar.get(Calendar.HOUR);
		if (ampm == AM && hour < 3 && lastHour > 9) {
			ampm = PM;
			if (listener != null) listener.onAmPmChange(ampm);
		} else if (ampm == AM && hour > 9 && lastHour < 3) {
			ampm = PM;
			if (listener != null) listener.onDayChange(-1, calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE)); // -1 = предыдущий день
		} else if (ampm == PM && hour > 9 && lastHour < 3) {
			ampm = AM;
			if (listener != null) listener.onAmPmChange(ampm);
		} else if (ampm == PM && hour < 3 && lastHour > 9) {
			ampm = AM;
			if (listener != null) listener.onDayChange(1, calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE)); // 1 = следующий день
		}
		// Called after any AM/PM callback, with the Calendar's hour 0 to 11.
		if (listener != null) {
			EMP.d("clock", calendar.get(Calendar.HOUR)+"");
			listener.onTimeChanged(calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE));
		}
	}
	
	/**
	 * Cycles minute and hour; ARROW_NONE goes to hour.
	 */
	public void switchArrowType() {
		if (arrow == ARROW_MINUTE) {
			arrow = ARROW_HOUR;
		} else if (arrow == ARROW_HOUR) {
			arrow = ARROW_MINUTE;
		} else {
			arrow = ARROW_HOUR;
		}
		
		invalidate();
	}
	
	public void setArrowType(int arrowType) {
		arrow = arrowType;
		invalidate();
	}
	
	public int getArrowType() {
		return arrow;
	}
	
	/**
	 * calculate all points for drawing
	 */
	private void calculatePonts() {
		float rMin1m = radius * 1.0f; // радиус для отриосовки 1-минутной град
		float rInn1m = radius * 0.95f; // внутренний радиусб для 1м делений
		
		float rInn5m = radius * 0.9f; // внутренний радиус для 5м делений
		float rMin5m = radius * 1.0f; // внешний радиус для 5м делений
		
		float rInn10m = radius * 0.9f; // внутренний радиус для 10м делений
		float rMin10m = radius * 1.0f; // внешний радиус дял 10м делений
		
		// Numbers sit 1.5 text sizes inside the rim so they clear the ticks.
		float rInn = (int) (radius - 1.5*textSize);

		points1m = new float[60*4];

		double r;
		for (int i = 0; i < 60; i++) {
			r = Math.toRadians(i*6 - 90);

			points1m[i*4] = (float)(rMin1m*Math.cos(r)) + centerX;
			points1m[i*4 + 1] = (float)(rMin1m*Math.sin(r)) + centerY;
			points1m[i*4 + 2] = (float)(rInn1m*Math.cos(r)) + centerX;
			points1m[i*4 + 3] = (float)(rInn1m*Math.sin(r)) + centerY;
		}

		points10m = new float[12*4];

		for (int i = 0; i < 12; i++) {
			r = Math.toRadians(i*30 - 90);

			points10m[i*4] = (float)(rMin10m*Math.cos(r)) + centerX;
			points10m[i*4 + 1] = (float)(rMin10m*Math.sin(r)) + centerY;
			points10m[i*4 + 2] = (float)(rInn10m*Math.cos(r)) + centerX;
			points10m[i*4 + 3] = (float)(rInn10m*Math.sin(r)) + centerY;
		}
		points5m = new float[12*4];
		textPos = new float[24];

		for (int i = 0; i < 12; i++) {
			r = Math.toRadians(i*30 - 90);

			points5m[i*4] = (float)(rMin5m*Math.cos(r)) + centerX;
			points5m[i*4 + 1] = (float)(rMin5m*Math.sin(r)) + centerY;
			points5m[i*4 + 2] = (float)(rInn5m*Math.cos(r)) + centerX;
			points5m[i*4 + 3] = (float)(rInn5m*Math.sin(r)) + centerY;

			textPos[i*2] = (float)(rInn*Math.cos(r)) + centerX;
			// Moved down a third of the text size so that the glyphs look centered on the point,
			// not on their baseline.
			textPos[i*2 + 1] = (float)(rInn*Math.sin(r)) + centerY + textSize/3;
		}
	}


	double lastAngleMin = 0, lastAngleHour = 0;

	/**
	 * Turns the vector a quarter turn and measures its angle in [0, 2π). Example: a touch straight
	 * above the center (0, -r) becomes (r, 0) and gives 0; one to the right gives about π/2; one
	 * below gives π; one to the left gives about 3π/2.
	 */
	public double getAngle(double x1, double y1){
		// для правильного расчета угла по модулю
		double x = Math.cos(pi2)*x1 - Math.sin(pi2) * y1;
		double y = Math.sin(pi2)*x1 + Math.cos(pi2) * y1;


		double tg = 0;
		if (x == 0 && y == 0) tg = 0;
		else if (x == 0 && y < 0) tg = (Math.PI/2) * 3;
		else if (x == 0 && y > 0) tg = Math.PI/2;
		else if (x < 0) tg = Math.atan(y/x) + Math.PI;
		else if (y < 0) tg = Math.atan(y/x) + (Math.PI * 2);
		else if (y >= 0) tg = Math.atan(y/x);

		return tg;
	}

	int lastMin = 0, lastHour = 0;

	/**
	 * set AM or PM
	 * 
	 * @param ampm
	 *            {@link Calendar#AM} or {@link Calendar#PM}
	 */
	public void setAmPm(int ampm) {
		EMP.d(LOG_TAG, "setAmPm("+ampm+");");
		calendar.set(Calendar.AM_PM, ampm);
		this.ampm = ampm;
		invalidate();
	}

	public int getAmPm() {
		return ampm;
	}
	
	/** 
	 * устанавливает указанное время
	 * @param hour час
	 * @param minute минуты
	 */
	public void setTime(int hour, int minute) {
		EMP.d("Clock", "setTime(hour = "+hour+" minute = "+minute+")");
		calendar.set(Calendar.AM_PM, ampm);
		calendar.set(Calendar.HOUR, hour);
		calendar.set(Calendar.MINUTE, minute);
		
		angleHour = Math.toRadians(calendar.get(Calendar.HOUR) * 30 - 90);
		angleMin = Math.toRadians(calendar.get(Calendar.MINUTE) * 6 - 90);
		invalidate();
	}
	
	/** 
	 * устанавливает указанный час
	 * @param hour час
	 */
	public void setHour(int hour) {
		calendar.set(Calendar.HOUR, hour);
		
		angleHour = Math.toRadians(calendar.get(Calendar.HOUR) * 30 - 90);
		invalidate();
	}
	
	/** 
	 * устанавливает указанные минуты
	 * @param minute минуты
	 */
	public void setMinute(int minute) {
		calendar.set(Calendar.MINUTE, minute);
		
		angleMin = Math.toRadians(calendar.get(Calendar.MINUTE) * 6 - 90);
		invalidate();
	}
	
	/**
	 * The instant in milliseconds is kept, so the hour and minute shown become that zone's wall
	 * time.
	 */
	public void setTimeZone(TimeZone timeZone) {
		EMP.d(LOG_TAG, "setTimeZone("+timeZone.getID()+");");
		long t = calendar.getTimeInMillis();
		calendar = Calendar.getInstance(timeZone, DateTime.getLocale());
		calendar.setTimeInMillis(t);
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	public void setEditable(boolean editable) {
		isEditable = editable;
	}

	/**
	 * set {@link OnTimeChangeListener} which will called
	 * on every action
	 * 
	 * @param listener
	 */
	public void setOnTimeChangelistener(OnTimeChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * remove {@link OnTimeChangeListener}
	 */
	public void removeOnTimeChangelistener(OnTimeChangeListener listener) {
		this.listener = null;
	}
	
	boolean firstDraw;
	
	/**
	 * Example: 400 by 300 gives center (200, 150) and radius 145.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = getMeasuredWidth() / 2;
		centerY = getMeasuredHeight() / 2;
		if (centerX >= centerY) {
			radius = centerY - 5;
		} else {
			radius = centerX - 5;
		}
		calculatePonts();
	}

	
}
