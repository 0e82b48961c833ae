/*
 * A custom view that draws one day cell of the month calendar. It draws a thin border, the day
 * number as two digits centered at the top, and a day-load indicator on a faint tinted background
 * below it. setCalendarDay stores the day and picks text and indicator colors from its day type.
 * onSizeChanged lays out the indicator: a narrow vertical bar when there is room, otherwise a
 * horizontal strip. onMeasure falls back to a height that init computes from the text size,
 * indicator height and paddings.
 */
package ru.selrotor.calendar.month;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.Calendar;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPFontManager;
import ru.selrotor.cache.data.CalendarDay;
import ru.selrotor.calendar.week.AppColors;
import ru.selrotor.ui.widgets.DayLoadIndicator;
import ru.selrotor.utils.DateTime;

public class SP_MonthCalendarCell extends View {
	private static final String LOG_TAG = SP_MonthCalendarCell.class
			.getSimpleName();

	/**
	 * Null until setCalendarDay or setCalendar is called, except in edit mode; onDraw skips text
	 * and indicator while null, but getDayKey needs it set.
	 */
	private CalendarDay calendarDay;

	private AppColors appColors;

	/**
	 * rect is the content area inside the padding, rectDayLoad the indicator area and rectBorder
	 * the whole drawing rect; all are recomputed in onSizeChanged.
	 */
	private Rect rect;
	private Rect rectDayLoad;
	private Rect rectBorder;

	private Paint paint, paintBorder;
	private TextPaint paintText;

	/**
	 * The text size and indicator height start in dp and init converts them to pixels; width and
	 * padding are used as pixel counts as they stand.
	 */
	private int textSizeDayOfMonth = 18;
	private int dayLoadIndicatorHeight = 40;
	private int dayLoadIndicatorWidth = 15;
	private int dayLoadIndicatorPadding = 5;
	// 0: vertical indicator, 1: horizontal indicator
	private int dayLoadIndicatorOrientation;

	/**
	 * A 0..1 factor applied to the text alpha (255) and the indicator alpha (30); for example 0.5
	 * gives 127 and 15.
	 */
	private float contentAlpha = 1f;

	public SP_MonthCalendarCell(Context context) {
		super(context);
		init(null);
	}

	public SP_MonthCalendarCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SP_MonthCalendarCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		rect = new Rect();
		rectDayLoad = new Rect();
		rectBorder = new Rect();

		paint = new Paint();
		paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// In the layout editor a sample day with a few dayLoad entries is used, so the preview
		// shows an indicator.
		if (isInEditMode()) {
			appColors = new AppColors(getContext());
			this.calendarDay = new CalendarDay(19700101);
			calendarDay.dayLoad[6] = 3;
			calendarDay.dayLoad[7] = 2;
			calendarDay.dayLoad[8] = 2;
		} else {
			appColors = AppColors.get(getContext());
			SPFontManager.setTypeFaceForPaint(getContext(), paint);
		}

		Resources r = getResources();
		DisplayMetrics displayMetrics = r.getDisplayMetrics();

		// For example, 18 dp at density 2 becomes 36 px.
		textSizeDayOfMonth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, textSizeDayOfMonth, displayMetrics);
		dayLoadIndicatorHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dayLoadIndicatorHeight,
				displayMetrics);

		if (attrs != null) {
			try {
				// Styled attributes at indexes 0..3 override the defaults; any exception is logged
				// and the values read so far are kept.
				TypedArray a = getContext().obtainStyledAttributes(attrs,
						R.styleable.MonthCalendarDayCell);
				textSizeDayOfMonth = a.getDimensionPixelSize(
						0,
						textSizeDayOfMonth);
				dayLoadIndicatorHeight = a
						.getDimensionPixelSize(
								1,
								dayLoadIndicatorHeight);
				dayLoadIndicatorWidth = a
						.getDimensionPixelSize(
								2,
								dayLoadIndicatorWidth);
				dayLoadIndicatorPadding = a
						.getDimensionPixelSize(
								3,
								dayLoadIndicatorPadding);
				a.recycle();
			} catch (Exception e) {
				EMP.e(LOG_TAG, e.getLocalizedMessage() + "");
			}
		}
		// With no attributes, no padding and density 2 this is 36 + 80 + 15 = 131 px.
		desiredHeight = textSizeDayOfMonth + dayLoadIndicatorHeight
				+ dayLoadIndicatorPadding * 3 + getPaddingTop()
				+ getPaddingBottom();

		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		paintText.setTextSize(textSizeDayOfMonth);
		paintText.setTextAlign(Paint.Align.CENTER);

		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setColor(0xFFBBBBBB);
		paintBorder.setStrokeWidth(1f);
	}

	public void setCalendarDay(CalendarDay calendarDay) {
		this.calendarDay = calendarDay;

		updateDayInfo();
		invalidate();
	};

	/**
	 * Builds a fresh CalendarDay from the calendar's day key instead of taking one in.
	 */
	public void setCalendar(Calendar calendar) {		
		setCalendarDay(new CalendarDay(DateTime.getDayKey(calendar)));
	};

	public int getDayKey() {
		return calendarDay.dayKey;
	};

	int desiredHeight;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// background

		if (getBackground() != null) {
			getBackground().draw(canvas);
		}

		// draw border
		canvas.drawRect(rectBorder, paintBorder);

		// draw day of month
		if (calendarDay != null) {
			// Alpha is set on every draw, after updateDayInfo's setColor, because setColor
			// replaces a paint's alpha.
			paintText.setAlpha((int) (255 * contentAlpha));
			// The text is centered on x, with its baseline one text size below the content top.
			canvas.drawText(
					get2digit(calendarDay.dayOfMonth),
					(rect.right + rect.left) / 2,
					rect.top + textSizeDayOfMonth,
					paintText
					);

			paint.setAlpha((int) (30 * contentAlpha));

			if (dayLoadIndicatorOrientation == 0) {
				// draw indicator background
				EMP.d(LOG_TAG, "rect:" + rectDayLoad.toShortString());
				// The vertical bar's background is widened by the padding on each side.
				canvas.drawRect(rectDayLoad.left - dayLoadIndicatorPadding,
						rectDayLoad.top, rectDayLoad.right
								+ dayLoadIndicatorPadding, rectDayLoad.bottom,
						paint);

				DayLoadIndicator.drawVerticalDayLoad(canvas, paint,
						calendarDay.dayLoad, rectDayLoad);
			} else {
				// draw indicator background
				canvas.drawRect(rectDayLoad.left, rectDayLoad.top,
						rectDayLoad.right, rectDayLoad.bottom, paint);

				DayLoadIndicator.drawDayLoad(canvas, paint, calendarDay.dayLoad,
						rectDayLoad);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		getRect(rect);
		getRect(rectDayLoad);
		getDrawingRect(rectBorder);

		// Space left below the number is compared with the indicator height; for example, with
		// height 100, no padding, text 36 and padding 5: 100 - 41 = 59 < 80, so the indicator
		// becomes horizontal.
		if ((rect.bottom - (rect.top + textSizeDayOfMonth + dayLoadIndicatorPadding)) < dayLoadIndicatorHeight) {
			dayLoadIndicatorOrientation = 1;

			rectDayLoad.top = rect.top + textSizeDayOfMonth
					+ dayLoadIndicatorPadding;
			rectDayLoad.bottom = rect.bottom;
			rectDayLoad.left += dayLoadIndicatorPadding;
			rectDayLoad.right -= dayLoadIndicatorPadding;

		} else {
			dayLoadIndicatorOrientation = 0;

			rectDayLoad.top = rect.top + textSizeDayOfMonth
					+ dayLoadIndicatorPadding;
			rectDayLoad.bottom = rect.bottom - dayLoadIndicatorPadding;

			// Centers the bar on the content: content 0..50 and width 15 give dc 25, left 18,
			// right 33.
			int dc = (rectDayLoad.right + rectDayLoad.left) / 2;

			rectDayLoad.left = dc - dayLoadIndicatorWidth / 2;
			rectDayLoad.right = rectDayLoad.left + dayLoadIndicatorWidth;

		}
	}

	public void setContentAlpha(float contentAlpha) {
		this.contentAlpha = contentAlpha;
		invalidate();
	}

	private void updateDayInfo() {
		// Day types other than these three keep the previous colors.
		switch (calendarDay.dayType) {
		case TODAY:
			paint.setColor(appColors.today);
			paintText.setColor(appColors.today);
			break;
		case WEEKDAY:
			paint.setColor(appColors.weekday);
			paintText.setColor(appColors.weekday);
			break;
		case WEEKEND:
			paint.setColor(appColors.weekend);
			paintText.setColor(appColors.weekend);
			break;
		}
	}

	private void getRect(Rect outRect) {
		getDrawingRect(outRect);

		outRect.left += getPaddingLeft();
		outRect.top += getPaddingTop();
		outRect.right -= getPaddingRight();
		outRect.bottom -= getPaddingBottom();
	}

	private String get2digit(int i) {
		// For example, 7 becomes "07" and 12 stays "12".
		return i < 10 ? "0" + i : i + "";
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// Measure Width
		if (widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			width = Math.min(50, widthSize);
		} else {
			// Be whatever you want
			width = 50;
		}

		// Measure Height
		if (heightMode == MeasureSpec.EXACTLY) {
			// Must be this size
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			height = Math.min(desiredHeight, heightSize);
		} else {
			// Be whatever you want
			height = desiredHeight;
		}

		// MUST CALL THIS
		setMeasuredDimension(width, height);
	}

	/**
	 * Overrides the height computed in init; it is read at the next measure pass, and this method
	 * does not request one itself.
	 */
	public void setDesiredHeight(int desiredHeight) {
		this.desiredHeight = desiredHeight;
	}
}
