/*
 * Draws the header of one calendar day: month, year, date, day of week and a Roman-numeral week of
 * month in a text area, plus a load strip placed above or below it. setDayKey restarts a
 * CursorLoader for that day, and onLoadFinished turns the row into a CalendarDay that
 * setCalendarDay converts into texts and colours before invalidating. onSizeChanged runs
 * computeAttributes, which fills the position arrays and rectangles that onDraw reads. init must
 * run first and casts the context to FragmentActivity, so the view can only be created inside one.
 */
package ru.selrotor.calendar.week.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPFontManager;
import ru.selrotor.cache.Cache;
import ru.selrotor.cache.data.CalendarDay;
import ru.selrotor.calendar.week.AppColors;
import ru.selrotor.settings.Settings;
import ru.selrotor.ui.widgets.DayLoadIndicator;
import ru.selrotor.utils.DateTime;

public class TopHeader extends View implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Indices into the six-slot parallel arrays texts, textSizes, textColors, textAlign and
	 * textPositions. The TODAY slot is filled and laid out but never drawn by drawText.
	 */
	private static final int					YEAR							= 1;
	private static final int					MONTH							= 0;
	private static final int					DATE							= 2;
	private static final int					TODAY							= 3;
	private static final int					DAY_OF_WEEK						= 4;
	private static final int					WEEK							= 5;
	
	private static final String					LOG_TAG							= TopHeader.class.getSimpleName();
	
	/**
	 * Values of dateFormatType: SHORT uses "EEE" weekday names, and FULL uses "EEEE" and appends
	 * the week label to the numeral.
	 */
	public static final int						FULL_FORMAT						= 2;
	public static final int						SHORT_FORMAT					= 1;
	
	/**
	 * TOP and BOTTOM are dayLoadPosition values for the strip relative to the text area; WITH_TEXT
	 * and SINGLE are dayLoadType values, where WITH_TEXT adds hour labels, ticks and a
	 * current-time line.
	 */
	public static final int						BOTTOM							= 2;
	public static final int						TOP								= 1;
	public static final int						WITH_TEXT						= 2;
	public static final int						SINGLE							= 1;
	
	private Calendar							calendar;
	private AppColors							appColors;
	
	private TextPaint							paintText;
	private Paint								paintDayLoad;
	
	private SimpleDateFormat					formatMonth;
	private SimpleDateFormat					formatDayOfWeek;
	
	private Rect								rectDayLoad;
	private Rect								rectDayLoadText;
	
	/**
	 * Holds an x and a baseline y per text slot, written by computeAttributes; until the first
	 * size change every entry is zero.
	 */
	private float[][]							textPositions;
	private String[]							texts;
	private int[]								textSizes;
	private int[]								textColors;
	private Align[]								textAlign;
	
	private CalendarDay							calendarDay;
	/**
	 * Zero means no day was requested, and the attach and detach hooks then leave the loader
	 * alone.
	 */
	private int									dayKey;
	
	private int									dateFormatType					= SHORT_FORMAT;
	/**
	 * Defaults are raw pixels; XML attributes replace them with dimension values already converted
	 * to pixels.
	 */
	private int									dayLoadHeight					= 20;
	private int									dayLoadPadding					= 10;
	private int									dayLoadPosition					= TOP;
	private int									dayLoadType						= SINGLE;
	private int									dayLoadTextSize					= 10;
	
	// text around the specific positions
	private String[]							dayLoadTextMarkers				= new String[0];
	/**
	 * One [X, Y] pair per marker, rebuilt by computeAttributes so its length matches
	 * dayLoadTextMarkers.
	 */
	private float[][]							dayLoadTextMarkersPosition		= new float[0][2];
	/**
	 * Column indices into the two-element position arrays.
	 */
	private static final int					X								= 0;
	private static final int					Y								= 1;
	
	private Paint								paintTimeIndicator;
	/**
	 * Recomputed on every draw of a TODAY day from the current clock.
	 */
	private float								timeIndicatorPosition;
	private Rect									timeIndicatorRect;
	
	private Settings							settings;
	
	private LoaderManager						loaderManager;
	
	public TopHeader(Context context)
	{
		super(context);
		init(null);
	}
	
	public TopHeader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}
	
	public TopHeader(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	
	private void init(AttributeSet attrs)
	{
		calendar = Calendar.getInstance();
		
		paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paintText.setStrokeWidth(1);
		
		paintDayLoad = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintDayLoad.setStrokeWidth(1);
		paintDayLoad.setColor(Color.BLUE);
		
		rectDayLoad = new Rect();
		
		texts = new String[6];
		textSizes = new int[6];
		textColors = new int[6];
		textAlign = new Align[6];
		textPositions = new float[6][2];
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Default values
		textSizes[0] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
		textSizes[1] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
		textSizes[2] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
		textSizes[3] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
		textSizes[4] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
		textSizes[5] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
		
		if (attrs != null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TopHeader);
			textSizes[0] = a.getDimensionPixelSize(R.styleable.TopHeader_textMonthSize,
					textSizes[MONTH]);
			textSizes[1] = a.getDimensionPixelSize(R.styleable.TopHeader_textYearSize,
					textSizes[YEAR]);
			textSizes[2] = a.getDimensionPixelSize(R.styleable.TopHeader_textDateSize,
					textSizes[DATE]);
			textSizes[3] = a.getDimensionPixelSize(R.styleable.TopHeader_textTodaySize,
					textSizes[TODAY]);
			textSizes[4] = a.getDimensionPixelSize(R.styleable.TopHeader_textDaySize,
					textSizes[DAY_OF_WEEK]);
			textSizes[5] = a.getDimensionPixelSize(R.styleable.TopHeader_textWeekSize, textSizes[WEEK]);
			
			dayLoadHeight = a.getDimensionPixelSize(R.styleable.TopHeader_dayLoadHeight, dayLoadHeight);
			dayLoadPadding = a.getDimensionPixelSize(R.styleable.TopHeader_dayLoadHeight, dayLoadHeight);
			// Any stored value other than 1 selects the second option; the same mapping applies to
			// the type and date format below.
			dayLoadPosition = a.getInt(R.styleable.TopHeader_dayLoadPosition, dayLoadPosition) == 1 ? TOP : BOTTOM;
			dayLoadType = a.getInt(R.styleable.TopHeader_dayLoadType, dayLoadType) == 1 ? SINGLE : WITH_TEXT;
			dayLoadTextSize = a.getDimensionPixelSize(R.styleable.TopHeader_dayLoadTextSize, dayLoadTextSize);
			
			dateFormatType = a.getInt(R.styleable.TopHeader_dateFormat, SHORT_FORMAT) == SHORT_FORMAT ? SHORT_FORMAT
					: FULL_FORMAT;
			
			a.recycle();
		}
		
		// Runtime takes the typeface and shared colours from the application object and uses
		// "LLLL", the standalone month name. The layout editor builds a fresh AppColors and uses
		// "MMMM".
		if (!isInEditMode())
		{
			SPFontManager.setTypeFaceForPaint(getContext(), paintText);
			formatMonth = new SimpleDateFormat("LLLL", DateTime.getLocale());
			appColors = ((SPApplication) getContext().getApplicationContext()).getAppColors();
		}
		else
		{
			appColors = new AppColors(getContext());
			formatMonth = new SimpleDateFormat("MMMM", DateTime.getLocale());
		}
		
		
		// Built after the attributes are read, so the dateFormat attribute decides between short
		// and full weekday names.
		formatDayOfWeek = new SimpleDateFormat(dateFormatType == SHORT_FORMAT ? "EEE" : "EEEE",
				DateTime.getLocale());
		
		textAlign[MONTH] = Align.LEFT;
		textAlign[YEAR] = Align.LEFT;
		textAlign[DATE] = Align.CENTER;
		textAlign[TODAY] = Align.CENTER;
		textAlign[WEEK] = Align.RIGHT;
		textAlign[DAY_OF_WEEK] = Align.RIGHT;
		
		textColors[MONTH] = 0xFF3353CA;
		textColors[YEAR] = 0xFF9A9A9A;
		textColors[DATE] = 0xFF3353CA;
		textColors[TODAY] = Color.BLACK;
		textColors[WEEK] = 0xFFBABABA;
		textColors[DAY_OF_WEEK] = 0xFF3353CA;
		
		// Placeholders shown until setCalendarDay supplies real values.
		texts[MONTH] = "00";
		texts[YEAR] = "0000";
		texts[DATE] = "00";
		texts[TODAY] = "00";
		texts[WEEK] = "00";
		texts[DAY_OF_WEEK] = "00";
		
		// Nine labels three hours apart, ending at "23:59". Index (9-1)/2 = 4, "12:00", counts as
		// a major label together with the first and last.
		if (dayLoadType == WITH_TEXT)
		{
			dayLoadTextMarkers = new String[] { "00:00", "03:00", "06:00", "09:00", "12:00", "15:00", "18:00",
					"21:00", "23:59" };
		}
		
		paintTimeIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Both branches above assign appColors, so it is non-null here.
		paintTimeIndicator.setColor(appColors.current);
		paintTimeIndicator.setStrokeWidth(3);
		paintTimeIndicator.setStyle(Style.FILL_AND_STROKE);
		
		timeIndicatorRect = new Rect();
		
		// Throws ClassCastException if the context is not a FragmentActivity.
		loaderManager = ((FragmentActivity) getContext()).getSupportLoaderManager();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Text first, so the load strip is painted over any overlap.
		drawText(canvas);
		drawDayLoad(canvas);
	}
	
	private void drawText(Canvas canvas)
	{
		for (int i = 0; i < texts.length; i++)
		{
			if (i == TODAY)
				continue;
			paintText.setTextSize(textSizes[i]);
			paintText.setColor(textColors[i]);
			paintText.setTextAlign(textAlign[i]);
			
			// Null slots are drawn as empty strings.
			canvas.drawText(texts[i] != null ? texts[i] : "", textPositions[i][X], textPositions[i][Y], paintText);
		}
	}
	
	private void drawDayLoad(Canvas canvas)
	{
		// All 24 entries start at zero. Edit mode fills a few so the designer preview shows bars,
		// and with no day loaded the empty array is drawn.
		int[] dayLoad = new int[24];
		if (isInEditMode())
		{
			dayLoad[10] = 3;
			dayLoad[11] = 3;
			dayLoad[12] = 2;
			dayLoad[13] = 1;
			dayLoad[18] = 2;
			DayLoadIndicator.drawDayLoad(canvas, paintDayLoad, dayLoad, rectDayLoad);
		}
		else if (calendarDay != null)
		{
			if (dayLoadType == SINGLE)
			{
				// SINGLE style: a 4px line at alpha 80 of 255 is drawn 3px above the strip, then
				// the bars with the same paint.
				paintDayLoad.setAlpha(80);
				paintDayLoad.setStrokeWidth(4);
				canvas.drawLine(rectDayLoad.left, rectDayLoad.top - 3, rectDayLoad.right, rectDayLoad.top - 3,
						paintDayLoad);
				DayLoadIndicator.drawDayLoad(canvas, paintDayLoad, calendarDay.dayLoad, rectDayLoad);
			}
			else if (dayLoadType == WITH_TEXT)
			{
				// This reuses paintText, which works because drawText resets size, colour and
				// alignment for every slot.
				paintText.setTextSize(dayLoadTextSize);
				paintText.setColor(0xFFBABABA);
				
				DayLoadIndicator.drawDayLoad(canvas, paintDayLoad, calendarDay.dayLoad, rectDayLoad);
				drawTextMarkers(canvas, paintText, rectDayLoadText);
			}
		}
		else
		{
			DayLoadIndicator.drawDayLoad(canvas, paintDayLoad, dayLoad, rectDayLoad);
		}
	}
	
	/**
	 * Needs computeAttributes to have run in WITH_TEXT mode so that every marker has a position.
	 * The last index is read directly, so an empty marker array would throw.
	 */
	public void drawTextMarkers(Canvas canvas, Paint paint, Rect rect)
	{
		paint.setTextAlign(Align.CENTER);
		
		for (int i = 0; i < dayLoadTextMarkers.length; i++)
		{
			paint.setStrokeWidth(1);
			// The first, middle and last labels use the full size and the others 70%. With
			// dayLoadTextSize 10, "03:00" is drawn at 7.
			paint.setTextSize((i == 0 || i == (dayLoadTextMarkers.length - 1) / 2 || i == dayLoadTextMarkers.length - 1) ? dayLoadTextSize
					: 0.7f * dayLoadTextSize);
			canvas.drawText(dayLoadTextMarkers[i], dayLoadTextMarkersPosition[i][X],
					dayLoadTextMarkersPosition[i][Y], paint);
			
			paint.setStrokeWidth(2);
			// A 2px vertical guide at each marker, running from 5px above the strip top to 5px
			// above its bottom.
			canvas.drawLine(dayLoadTextMarkersPosition[i][X], rectDayLoad.top - 5,
					dayLoadTextMarkersPosition[i][X], rectDayLoad.bottom - 5, paint);
		}
		
		// The span from the first to the last marker is split into 96 quarter-hour steps. A 480px
		// span gives 5px steps, and ticks run from offset 0 to 475.
		float indicatorsInc = (dayLoadTextMarkersPosition[dayLoadTextMarkersPosition.length - 1][X] - dayLoadTextMarkersPosition[0][X]) / 96;
		paint.setStrokeWidth(1);
		
		for (int i = 0; i < 96; i++)
		{
			canvas.drawLine(dayLoadTextMarkersPosition[0][X] + i * indicatorsInc, rectDayLoad.top - 3,
					dayLoadTextMarkersPosition[0][X] + i * indicatorsInc, rectDayLoad.top + 5,
					paint);
		}
		
		canvas.drawLine(dayLoadTextMarkersPosition[0][X], rectDayLoad.top - 1,
				dayLoadTextMarkersPosition[dayLoadTextMarkersPosition.length - 1][X],
				rectDayLoad.top - 1, paint);
		// The current-time line is drawn only for a day whose type is TODAY.
		if (calendarDay != null && calendarDay.dayType == CalendarDay.DAY_TYPE.TODAY)
		{
			calendar.setTimeInMillis(System.currentTimeMillis());
			
			// Minutes since midnight are scaled to the strip width in int arithmetic. At 15:30
			// with width 480, 930 * 480 / 1440 = 310px from the left.
			timeIndicatorPosition = rectDayLoad.left
					+ (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))
					* (rectDayLoad.right - rectDayLoad.left) / 1440;
			
			// timeIndicatorRect is set only in the WITH_TEXT branch of computeAttributes, which is
			// the only mode that reaches this method.
			canvas.drawLine(timeIndicatorPosition, timeIndicatorRect.top, timeIndicatorPosition,
					timeIndicatorRect.bottom, paintTimeIndicator);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Layout is recomputed from the new drawing rect before the superclass is notified.
		computeAttributes();
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void computeAttributes()
	{
		Rect tmpRect = new Rect();
		
		// In WITH_TEXT mode the strip rect from getDayLoadRect is split: its top band becomes the
		// label row, and the bars move below it.
		getDayLoadRect(rectDayLoad);
		
		if (dayLoadType == WITH_TEXT)
		{
			rectDayLoadText = new Rect(rectDayLoad);
			// Example: a strip from 0 to 20 with label size 10 leaves labels in 0..10 and bars in
			// 13..20.
			rectDayLoad.top += dayLoadTextSize + 3;
			rectDayLoadText.bottom = rectDayLoadText.top + dayLoadTextSize;
			
			// Both operands are ints, so the step is truncated before it becomes a float. A width
			// of 100 over 8 gaps gives 12, placing the last marker at left + 96.
			float increment = ((rectDayLoadText.right - rectDayLoadText.left) / (dayLoadTextMarkers.length - 1));
			
			dayLoadTextMarkersPosition = new float[dayLoadTextMarkers.length][2];
			for (int i = 0; i < dayLoadTextMarkers.length; i++)
			{
				dayLoadTextMarkersPosition[i][X] = rectDayLoadText.left + i * increment;
				// Major labels get a baseline at the label row's top, and the others sit half a
				// text size lower.
				dayLoadTextMarkersPosition[i][Y] = (i == 0 || i == (dayLoadTextMarkers.length - 1) / 2 || i == dayLoadTextMarkers.length - 1) ? 0
						: dayLoadTextSize / 2;
				dayLoadTextMarkersPosition[i][Y] += rectDayLoadText.top;
			}
			
			// The current-time line reaches half a text size above the bars and a quarter below
			// them.
			timeIndicatorRect.set(rectDayLoad);
			timeIndicatorRect.top -= dayLoadTextSize / 2;
			timeIndicatorRect.bottom += dayLoadTextSize / 4;
		}
		
		getTextRect(tmpRect);
		
		// month
		textPositions[MONTH][X] = tmpRect.left;
		// Month baseline sits one text size below the top and year sits on the bottom edge. Date
		// and today are centred, and day of week and week use the right edge, matching textAlign.
		textPositions[MONTH][Y] = tmpRect.top + textSizes[MONTH];
		
		// year
		textPositions[YEAR][X] = tmpRect.left;
		textPositions[YEAR][Y] = tmpRect.bottom;
		
		// date
		paintText.setTextSize(textSizes[DATE]);
		textPositions[DATE][X] = (tmpRect.right + tmpRect.left) / 2;
		textPositions[DATE][Y] = tmpRect.top + textSizes[DATE];
		
		// Today
		paintText.setTextSize(textSizes[TODAY]);
		textPositions[TODAY][X] = (tmpRect.right + tmpRect.left) / 2;
		textPositions[TODAY][Y] = tmpRect.bottom;
		
		// day of week
		textPositions[DAY_OF_WEEK][X] = (tmpRect.right);
		textPositions[DAY_OF_WEEK][Y] = tmpRect.top + textSizes[DAY_OF_WEEK];
		
		// week
		textPositions[WEEK][X] = (tmpRect.right);
		textPositions[WEEK][Y] = tmpRect.bottom;
	}
	
	/**
	 * The argument must not be null because its dayKey is read immediately. The shared calendar is
	 * moved to that day and every text slot is derived from it.
	 */
	public void setCalendarDay(CalendarDay calendarDay)
	{
		this.calendarDay = calendarDay;
		
		DateTime.setDayKey(calendar, calendarDay.dayKey);
		
		texts[MONTH] = formatMonth.format(calendar.getTime());
		texts[YEAR] = String.valueOf(calendar.get(Calendar.YEAR));
		texts[DATE] = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		texts[TODAY] = getResources().getString(R.string.today);
		texts[DAY_OF_WEEK] = formatDayOfWeek.format(calendar.getTime());
		texts[WEEK] = getWeekNumber(calendar.get(Calendar.WEEK_OF_MONTH));
		if (dateFormatType == FULL_FORMAT)
			texts[WEEK] = texts[WEEK] + " " + getResources().getString(R.string.calendar_week_header_top_week);
		
		// Colours are updated before invalidate so the next draw uses them.
		updateDayInfo();
		invalidate();
	}
	
	/**
	 * The loader id depends on dayKey, so the old day's loader is destroyed before the field
	 * changes. The new one is then started, and its result arrives in onLoadFinished.
	 */
	public void setDayKey(int dayKey)
	{
		loaderManager.destroyLoader(getDayLoaderID());
		this.dayKey = dayKey;
		Bundle args = new Bundle();
		args.putInt("dayKey", dayKey);
		loaderManager.initLoader(getDayLoaderID(), args, this);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Detaching destroyed the loader, so it is started again when the view returns to a
		// window.
		if (loaderManager != null && dayKey != 0)
		{
			Bundle args = new Bundle();
			args.putInt("dayKey", dayKey);
			loaderManager.initLoader(getDayLoaderID(), args, this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		if (loaderManager != null && dayKey != 0)
			loaderManager.destroyLoader(getDayLoaderID());
		super.onDetachedFromWindow();
	}
	
	/**
	 * Reloads the current day synchronously by its key. This requires a prior setCalendarDay.
	 */
	public void update()
	{
		setCalendarDay(CalendarDay.getDayByKey(getContext(), calendarDay.dayKey));
	}
	
	public int getDayLoaderID()
	{
		// Each day key gets its own id, so key 5 gives 300000005.
		return 300000000 + dayKey;
	}
	
	public CalendarDay getCalendarDay()
	{
		return calendarDay;
	}
	
	/**
	 * Only TODAY, WEEKDAY and WEEKEND change colours, and only for the strip, month, date and day
	 * of week. Any other type keeps the previous colours.
	 */
	private void updateDayInfo()
	{
		if (calendarDay != null)
		{
			switch (calendarDay.dayType)
			{
				case TODAY:
					paintDayLoad.setColor(appColors.today);
					textColors[MONTH] = appColors.today;
					textColors[DATE] = appColors.today;
					textColors[DAY_OF_WEEK] = appColors.today;
					break;
				
				case WEEKDAY:
					paintDayLoad.setColor(appColors.weekday);
					textColors[MONTH] = appColors.weekday;
					textColors[DATE] = appColors.weekday;
					textColors[DAY_OF_WEEK] = appColors.weekday;
					break;
				
				case WEEKEND:
					paintDayLoad.setColor(appColors.weekend);
					textColors[MONTH] = appColors.weekend;
					textColors[DATE] = appColors.weekend;
					textColors[DAY_OF_WEEK] = appColors.weekend;
					break;
			}
		}
	}
	
	/**
	 * The drawing rect shrunk by the view's padding on all four sides.
	 */
	private void getRect(Rect rect)
	{
		getDrawingRect(rect);
		rect.left += getPaddingLeft();
		rect.top += getPaddingTop();
		rect.right -= getPaddingRight();
		rect.bottom -= getPaddingBottom();
	}
	
	/**
	 * With TOP the text starts right below the strip height; with BOTTOM both the strip height and
	 * dayLoadPadding are removed from the bottom.
	 */
	private void getTextRect(Rect rect)
	{
		getRect(rect);
		if (dayLoadPosition == TOP)
		{
			rect.top += dayLoadHeight;
		}
		else
		{
			rect.bottom -= dayLoadHeight + dayLoadPadding;
		}
	}
	
	/**
	 * With TOP, bottom becomes the absolute coordinate dayLoadHeight. With BOTTOM the strip is the
	 * last dayLoadHeight pixels above the bottom padding.
	 */
	private void getDayLoadRect(Rect rect)
	{
		getRect(rect);
		
		if (dayLoadPosition == TOP)
		{
			rect.bottom = dayLoadHeight;
		}
		else
		{
			rect.top = rect.bottom - dayLoadHeight;
		}
	}
	
	private String get2digit(int number)
	{
		// Pads one-digit values: 7 gives "07", and 12 stays "12".
		if (number < 10)
			return "0" + number;
		else
			return "" + number;
	}
	
	private String getWeekNumber(int week)
	{
		String result = "";
		switch (week)
		{
			case 1:
				result = "I";
				break;
			case 2:
				result = "II";
				break;
			case 3:
				result = "III";
				break;
			case 4:
				result = "IV";
				break;
			case 5:
				result = "V";
				break;
			case 6:
				result = "VI";
				break;
		}
		return result;
	}
	
	public void setSettings(Settings settings)
	{
		// Only stored; nothing in this class reads it.
		this.settings = settings;
	}
	
	
	// ****************************************************************************************************
	// *
	// *
	// *
	// * *********************** Loader methods
	// *
	// *
	// *
	// ****************************************************************************************************
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Returns null when the bundle is missing or holds no non-zero key. Otherwise it queries
		// the day table for rows matching that key.
		int dayKey = 0;
		if (args != null)
			dayKey = args.getInt("dayKey", 0);
		
		if (dayKey != 0)
			return new CursorLoader(getContext(), Cache.Day.CONTENT_URI, null, "dayKey = ? ",
					new String[] { String.valueOf(dayKey) }, null);
		else
			return null;
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// With no row, a CalendarDay built from the key alone still lets the header show its date.
		if (data == null || data.getCount() == 0)
		{
			setCalendarDay(new CalendarDay(dayKey));
			return;
		}
		
		data.moveToFirst();
		// Only the first row is used. The shared calendar is passed in, and setCalendarDay moves
		// it to the day again.
		CalendarDay calendarDay = new CalendarDay(data, calendar);
		
		setCalendarDay(calendarDay);
	}
}
