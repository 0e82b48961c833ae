/*
 * An overlay view for dragging the time range of a calendar event across a week grid and then
 * writing the result back. startEdit turns an EditingInfo, whose rect holds start and end as
 * fractions of a day, into one pixel RectF per day column in rects. onTouchEvent moves either the
 * whole block or its top or bottom edge in five-minute steps, computeAttributes turns the
 * rectangles back into start and end millis in cellNew, and prepareInfo lays out the time and date
 * markers. Dragging near a screen edge posts repeating runnables that ask the
 * OnScrollRequestListener to scroll the host grid. Lifting the finger arms a delayed save that
 * creates a new event or updates the existing note, while cancel drops the edit and clears the
 * isEditing flags in the cache.
 */
package ru.selrotor.calendar.week.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPFontManager;
import ru.selrotor.cache.Cache;
import ru.selrotor.cache.data.CalendarItem;
import ru.selrotor.calendar.week.AppColors;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entity.note.SPRepeat;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.utils.DateTime;

public class EditCell extends View {
    private static final String LOG_TAG = EditCell.class.getSimpleName();
    public static boolean DEV = false;
    /**
     * Delays in milliseconds between lifting the finger and the automatic save; the short one is
     * used only after an existing note was dragged by more than the touch slop.
     */
    private static final long TIME_OUT_LONG = 1500;
    private static final long TIME_OUT_SHORT = 500;
    private AppColors appColors;
    /**
     * Fill color of the event body, chosen in prepareInfo by whether the edited end time is still
     * ahead of the current time.
     */
    private int colorCellBg;
    /**
     * Hit areas of the save and cancel buttons, placed by prepareInfo at the bottom right corner
     * of the last day rectangle.
     */
    private RectF rectSave;
    private RectF rectCancel;
    /**
     * Full display size in pixels, used only to find the screen bands near the edges that start
     * automatic scrolling.
     */
    int displayWidth;
    int displayHeight;
    /**
     * System touch slop in pixels; movement below it on both axes counts as a tap rather than a
     * drag.
     */
    private int touchSlop;

    /**
     * The edited time range, both as millis and as a RectF whose top and bottom are fractions of a
     * day from 0 to 1, with left 0 and right 1.
     */
    public static class EditingInfo {
        /**
         * Only computeAttributes writes this, on cellNew; the public constructors leave it at
         * zero.
         */
        private int dayKey;
        public String noteID;
        public long itemStartMS;
        public long itemEndMS;
        public RectF rect;

        private EditingInfo() {}

        /**
         * Builds the day-fraction rect from the two times, each rounded to the nearest five
         * minutes in the device's default time zone; noteID stays null, which startEdit treats as
         * a new event.
         */
        public EditingInfo(long startMS, long endMS) {
            noteID = null;
            itemStartMS = startMS;
            itemEndMS = endMS;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(itemStartMS);

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Rounds to the nearest five minutes, for example 37 / 5.0 = 7.4 rounds to 7, giving
            // 35, while 58 gives 11.6, rounded to 12, giving 60.
            minute = Math.round(minute / 5.0f) * 5;
            // A rounded 60 becomes the next full hour, so 10:58 becomes 11:00; 23:58 becomes hour
            // 24 and gives a fraction of exactly 1.
            if (minute == 60) {
                minute = 0;
                hour++;
            }

            rect = new RectF();
            rect.left = 0.0f;
            // The time of day divided by one day in millis, for example 10:35 is 38,100,000 /
            // 86,400,000, about 0.441 of the view height.
            rect.top = (float) TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute);
            rect.top /= TimeUnit.DAYS.toMillis(1);
            rect.right = 1.0f;

            // The end fraction is taken from the end time's own clock time only, so an end on a
            // later day still yields a value between 0 and 1.
            calendar.setTimeInMillis(itemEndMS);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = Math.round(calendar.get(Calendar.MINUTE) / 5.0f) * 5;
            if (minute == 60) {
                minute = 0;
                hour++;
            }

            rect.bottom = (float) TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute);
            rect.bottom /= TimeUnit.DAYS.toMillis(1);
        }


        /**
         * Takes the times and the noteID from a cached calendar item, so editing it starts in MOVE
         * mode instead of as a new event.
         */
        public EditingInfo(CalendarItem calendarItem) {
            this(calendarItem.itemStartMS, calendarItem.itemEndMS);
            this.noteID = calendarItem.noteID;
        }

        @Override
        protected EditingInfo clone() {
            EditingInfo result = new EditingInfo();
            result.dayKey = this.dayKey;
            result.noteID = this.noteID;
            result.itemStartMS = this.itemStartMS;
            result.itemEndMS = this.itemEndMS;
            result.rect = new RectF(this.rect);
            return result;
        }
    }

    /**
     * Editing state machine: DISABLED means no edit is active and touches pass through, NOTHING
     * means editing but the last touch missed every handle, and the rest name the handle or button
     * under the finger.
     */
    private enum EditAction {
        DISABLED, NOTHING, EXTEND_UP, EXTEND_DOWN, MOVE, SAVE_PRESSED, CANCEL_PRESSED
    }

    /**
     * Pixel width of one day column in the host grid, set by the host; it converts between columns
     * and x positions.
     */
    private int dayWidth;
    /**
     * Absolute finger movement summed over one gesture on each axis, compared with touchSlop on
     * release to tell a tap from a drag.
     */
    private float tapX;
    private float tapY;
    private Paint paintStroke;


    /**
     * Size of rectRoot from onMeasure; height always stands for a full 24-hour day.
     */
    float width;
    float height;
    /**
     * Pixel heights of one minute and one hour, derived in onMeasure; five minutes of height is
     * the step for dragging and scrolling.
     */
    float minuteHeight;
    float hourheight;
    /**
     * Smallest allowed height of a single-day rectangle, a quarter hour, kept when one edge is
     * dragged past the other.
     */
    private float minCellHeight;

    private Paint paint;
    /**
     * Drawing area inside the vertical padding; every pixel to time conversion is measured from
     * its top.
     */
    private Rect rectRoot;
    /**
     * Label boxes for the start time, the date and the end time, recomputed by prepareInfo after
     * every change.
     */
    private RectF rectMarkerTop;
    private RectF rectMarkerCenter;
    private RectF rectMarkerBottom;

    /**
     * Raw screen position of the last down event, compared on release to see whether the finger
     * moved beyond the touch slop.
     */
    private float downX;
    private float downY;

    /**
     * Vertical movement gathered but not yet applied, because it is still smaller than one
     * five-minute step.
     */
    float dy;

    /**
     * Formats the date label as day, full month name and year in the locale from DateTime.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", DateTime.getLocale());
    /**
     * Day key of the first day in the host grid, used with DateTime.setDayKey as the reference
     * date for column positions.
     */
    private int firstDayKey;
    /**
     * Column offset of that first day, added to day differences when turning a date into a column.
     */
    private int firstColumn;
    /**
     * Horizontal scroll of the host grid in pixels, subtracted from x positions so rectangles
     * follow the scrolled columns.
     */
    float actualScrollX = 0.0f;
    /**
     * Shared scratch calendar in the DateTime time zone; every method that uses it sets its time
     * first, so no value carries over between calls.
     */
    private Calendar calendar;
    /**
     * Posted by startCountToSave; any new touch event removes it again before it fires.
     */
    private Runnable runnableSave = new Runnable() {
        @Override
        public void run() {
            save();

        }
    };
    /**
     * Hold the negated raw position of the previous event, so adding the current raw position
     * yields the step since that event.
     */
    private float deltaX;
    private float deltaY;
    /**
     * cellOld keeps the range as it was when editing began; cellNew is rewritten from the
     * rectangles after each change.
     */
    private EditingInfo cellOld;
    private EditingInfo cellNew;
    /**
     * Width of a drawn event rectangle, read from resources and separate from the column width
     * dayWidth.
     */
    private float rectWidth;
    /**
     * Width of the left time header; rectangles are clipped to the right of it and edge time
     * labels are drawn against it.
     */
    private float leftHeaderBorder;

    /**
     * Asks the host to scroll up by five minutes of height every 10 ms and moves the rectangles by
     * the same amount, until the listener returns false or stopScrolling removes the callback.
     */
    Runnable scrollUp = new Runnable() {
        @Override
        public void run() {
            // The host receives the step cast to int, so with a step of 8.33 px it scrolls 8 px
            // while the rectangles move by 8.33.
            float scroll = -minuteHeight * 5;

            // пока листается идет обновление изображения прямоугольнику
            if (onScrollRequestListener.onScrollRequest(0, (int) scroll)) {
                offsetDependingOnState(0, scroll);
                postDelayed(this, 10);
            }
        }
    };

    Runnable scrollDown = new Runnable() {
        @Override
        public void run() {
            float scroll = minuteHeight * 5;

            // пока листается идет обновление изображения прямоугольнику
            if (onScrollRequestListener.onScrollRequest(0, (int) scroll)) {
                offsetDependingOnState(0, scroll);
                postDelayed(this, 10);
            }
        }
    };

    /**
     * Horizontal counterparts of the vertical runnables; they also use five minutes of height as
     * the pixel step.
     */
    Runnable scrollLeft = new Runnable() {
        @Override
        public void run() {
            float scroll = -minuteHeight * 5;
            // пока листается идет обновление изображения прямоугольнику
            if (onScrollRequestListener.onScrollRequest((int) scroll, 0)) {
                offsetDependingOnState(scroll, 0);
                postDelayed(this, 10);
            }
        }
    };
    Runnable scrollRight = new Runnable() {
        @Override
        public void run() {
            float scroll = minuteHeight * 5;
            if (onScrollRequestListener.onScrollRequest((int) scroll, 0)) {
                offsetDependingOnState(scroll, 0);
                postDelayed(this, 10);
            }
        }
    };

    /**
     * Reusable buffer that receives this view's position on screen from getLocationOnScreen.
     */
    int[] pos = new int[2];
    GestureDetector gestureDetector;
    private boolean isScrolling = false;
    /**
     * One rectangle per day column the event is drawn in, ordered from the column of the start to
     * the column of the end, in view pixels.
     */
    ArrayList<RectF> rects = new ArrayList<RectF>();
    /**
     * Last handled action, read on release to tell whether the finger actually moved before being
     * lifted.
     */
    int lastAction;

    /**
     * <p>Простой конструктор</p>
     *
     * @param context контекст
     */
    public EditCell(Context context) {
        super(context);
        init(null);
    }

    /**
     * <p>Конструктор через xml</p>
     *
     * @param context контекст
     * @param attrs   атрибуты
     */
    public EditCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    /**
     * <p>Конструктор с параметром пока так</p>
     *
     * @param context  контекст
     * @param attrs    атрибуты
     * @param defStyle какой то стиль
     */
    public EditCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Константы по умолчанию
     */
    private int textSize = 18;
    /**
     * These defaults are given in dp and turned into pixels in init.
     */
    private float textPadding = 3;
    private float cellMargin = 6;
    private float buttonsSize = 26;
    private String textTopTime;
    private String textBottomTime;
    private String textCenterDate;

    /**
     * Starts as DISABLED, so nothing is drawn and touches are not consumed until startEdit.
     */
    private EditAction editAction = EditAction.DISABLED;
    /**
     * Receives scroll requests from the edge-scroll runnables; a true reply keeps that runnable
     * repeating.
     */
    private OnScrollRequestListener onScrollRequestListener;


    // метод инициализации
    private void init(AttributeSet attrs) {
        textTopTime = "";
        textBottomTime = "";
        textCenterDate = "";
        isScrolling = false;
        rectRoot = new Rect();
        rectMarkerTop = new RectF();
        rectMarkerCenter = new RectF();
        rectMarkerBottom = new RectF();
        rectWidth = getResources().getDimension(R.dimen.calendar_week_day_width);
        leftHeaderBorder = getResources().getDimension(R.dimen.calendar_week_header_left_width);

        // Перевод отступов из dp в пиксели
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts each dp default to pixels with the screen density; for example 6 dp on a
        // density of 2 becomes 12 px.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, displayMetrics);
        cellMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellMargin, displayMetrics);
        textPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textPadding, displayMetrics);
        buttonsSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonsSize, displayMetrics);

        if (attrs != null) {
            // A textSize from the DayView styleable overrides the converted default; the default
            // passed here is already in pixels.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DayView);
            this.textSize = a.getDimensionPixelSize(0, textSize);
            a.recycle();
        }

        // In the layout editor there is no SPApplication, so colors are built locally instead of
        // taken from the application.
        if (this.isInEditMode()) {
            this.appColors = new AppColors(this.getContext());  // DEV for gui
        } else {
            this.appColors = ((SPApplication) this.getContext().getApplicationContext()).getAppColors();
        }

        paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStroke.setStrokeWidth(3);
        paintStroke.setStyle(Paint.Style.STROKE);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff0000ff);
        paint.setStrokeWidth(3);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // This alpha lasts only until onDraw sets a new color on the same paint.
        paint.setAlpha(70);


        if (!this.isInEditMode()) {
            SPFontManager.setTypeFaceForPaint(this.getContext(), paint);

        }

        // Uses DateTime's zone and locale so that pixel to time conversion matches the dates shown
        // by the host.
        calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());

        rectSave = new RectF();
        rectCancel = new RectF();

        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // The display size is read once here; later orientation changes do not update it.
        display.getSize(size);

        displayWidth = size.x;
        displayHeight = size.y;

        ViewConfiguration vc = ViewConfiguration.get(this.getContext());
        touchSlop = vc.getScaledTouchSlop();
    }


    /**
     * <p>Вызывается каждый раз когда происходит перерисовка</p>
     * Если editAction = DISABLED, ничего не рисуется
     *
     * @param canvas канвас
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn outside editing, so the overlay stays invisible over the grid.
        if (editAction == EditAction.DISABLED) return;
        // Colors and stroke widths are set again on each draw because the drawing methods change
        // the shared paints.
        paintStroke.setColor(0xff555555);   // color markers
        paint.setColor(colorCellBg);
        paint.setStrokeWidth(2);
        paintStroke.setStrokeWidth(3);

        drawBody(canvas);
        drawMarkers(canvas);
    }

    /**
     * Draws the save and cancel buttons as round buttons with a check mark and a cross, outlined
     * in yellow while that button is pressed.
     */
    private void drawControls(Canvas canvas) {
        paint.setColor(0xffbbbbbb);
        paintStroke.setColor(0xff000000);
        paintStroke.setStrokeWidth(2);

        // A corner radius of half the width and height turns the square button into a circle or an
        // ellipse.
        canvas.drawRoundRect(rectSave, (rectSave.right - rectSave.left) / 2, (rectSave.bottom - rectSave.top) / 2,
                paint);

        if (editAction == EditAction.SAVE_PRESSED)
            paintStroke.setColor(0xffffff00);
        else
            paintStroke.setColor(0xff000000);

        canvas.drawRoundRect(rectSave, (rectSave.right - rectSave.left) / 2, (rectSave.bottom - rectSave.top) / 2,
                paintStroke);
        // Two strokes form the check mark, from the left quarter at mid height down to the bottom
        // center, then up to the right quarter near the top.
        canvas.drawLine(rectSave.left + (rectSave.right - rectSave.left) / 4,
                rectSave.top + (rectSave.bottom - rectSave.top) / 2,
                rectSave.left + (rectSave.right - rectSave.left) / 2,
                rectSave.bottom - (rectSave.bottom - rectSave.top) / 4, paintStroke);
        canvas.drawLine(rectSave.left + (rectSave.right - rectSave.left) / 2,
                rectSave.bottom - (rectSave.bottom - rectSave.top) / 4,
                rectSave.right - (rectSave.right - rectSave.left) / 4,
                rectSave.top + (rectSave.bottom - rectSave.top) / 4, paintStroke);

        canvas.drawRoundRect(rectCancel, (rectCancel.right - rectCancel.left) / 2,
                (rectCancel.bottom - rectCancel.top) / 2, paint);

        if (editAction == EditAction.CANCEL_PRESSED)
            paintStroke.setColor(0xffffff00);
        else
            paintStroke.setColor(0xff000000);

        canvas.drawRoundRect(rectCancel, (rectCancel.right - rectCancel.left) / 2,
                (rectCancel.bottom - rectCancel.top) / 2, paintStroke);
        // Two diagonals between the quarter points form the cancel cross.
        canvas.drawLine(rectCancel.left + (rectCancel.right - rectCancel.left) / 4,
                rectCancel.top + (rectCancel.bottom - rectCancel.top) / 4,
                rectCancel.right - ((rectCancel.right - rectCancel.left) / 4),
                rectCancel.bottom - ((rectCancel.bottom - rectCancel.top) / 4), paintStroke);
        canvas.drawLine(rectCancel.left + (rectCancel.right - rectCancel.left) / 4,
                rectCancel.bottom - ((rectCancel.bottom - rectCancel.top) / 4),
                rectCancel.right - ((rectCancel.right - rectCancel.left) / 4),
                rectCancel.top + ((rectCancel.bottom - rectCancel.top) / 4), paintStroke);
    }

    // Ячейки обрезаются по видимой области справа от левого заголовка
    public void drawBody(Canvas canvas) {
        // Each rectangle is inset by cellMargin on both sides, and its left and right are kept at
        // or right of the header edge, with top and bottom clamped into rectRoot.
        for (RectF rectCell : rects) {
            canvas.drawRect(rectCell.left + cellMargin > rectRoot.left + leftHeaderBorder ? rectCell.left + cellMargin : rectRoot.left
                    + leftHeaderBorder, rectCell.top > rectRoot.top ? rectCell.top : rectRoot.top,
                    rectCell.right - cellMargin > rectRoot.left + leftHeaderBorder ? rectCell.right - cellMargin : rectRoot.left + leftHeaderBorder,
                    rectCell.bottom < rectRoot.bottom ? rectCell.bottom : rectRoot.bottom, paint);
            // Same clipped bounds drawn again with the stroke paint to outline the filled body.
            canvas.drawRect(rectCell.left + cellMargin > rectRoot.left + leftHeaderBorder ? rectCell.left + cellMargin : rectRoot.left
                    + leftHeaderBorder, rectCell.top > rectRoot.top ? rectCell.top : rectRoot.top,
                    rectCell.right - cellMargin > rectRoot.left + leftHeaderBorder ? rectCell.right - cellMargin : rectRoot.left + leftHeaderBorder,
                    rectCell.bottom < rectRoot.bottom ? rectCell.bottom : rectRoot.bottom, paintStroke);
        }
    }


    // метод отрисовки маркеров
    private void drawMarkers(Canvas canvas) {
        // While the top edge is dragged, a red line marks it across the full width and a copy of
        // the start time label is drawn with its right edge on the header border.
        if (editAction == EditAction.EXTEND_UP) {
            paint.setColor(0xffff0000);
            canvas.drawLine(0, rects.get(0).top, rects.get(0).right, rects.get(0).top, paint);
            canvas.save();
            // Shifts the canvas so that the label's right side lands exactly on leftHeaderBorder.
            canvas.translate(-rectMarkerTop.right + leftHeaderBorder, 0);
            canvas.drawRoundRect(rectMarkerTop, (rectMarkerTop.bottom - rectMarkerTop.top) / 3,
                    (rectMarkerTop.bottom - rectMarkerTop.top) / 3, paint);
            paint.setColor(0xffffffff);
            canvas.drawText(textTopTime, rectMarkerTop.right / 2 + rectMarkerTop.left / 2, (rectMarkerTop.bottom + rectMarkerTop.top + paint.getTextSize() - textPadding) / 2, paint);
            canvas.restore();
        }

        // The end time copy at the header is drawn while the bottom is dragged and also whenever
        // the bottom label has moved left of the header.
        if (editAction == EditAction.EXTEND_DOWN || rectMarkerBottom.right < rectRoot.left + leftHeaderBorder) {
            paint.setColor(0xffff0000);
            canvas.drawLine(0, rects.get(rects.size() - 1).bottom, rects.get(rects.size() - 1).right, rects.get(rects.size() - 1).bottom, paint);
            canvas.save();
            canvas.translate(-rectMarkerBottom.right + leftHeaderBorder, 0);
            canvas.drawRoundRect(rectMarkerBottom, 6, 6, paint);
            paint.setColor(0xffffffff);
            canvas.drawText(textBottomTime, rectMarkerBottom.right / 2 + rectMarkerBottom.left / 2, (rectMarkerBottom.bottom + rectMarkerBottom.top + paint.getTextSize() - textPadding) / 2, paint);
            canvas.restore();
        }

        canvas.save();
        // Keeps the start label on screen horizontally by pushing it right of the header or back
        // inside the right edge.
        if (rectMarkerTop.right < rectRoot.left + leftHeaderBorder) {
            canvas.translate(-rectMarkerTop.right + leftHeaderBorder, 0);
        } else if (rectMarkerTop.right > rectRoot.right) {
            canvas.translate(rectRoot.right - rectMarkerTop.right, 0);
        }

        paint.setColor(0xffff0000);
        canvas.drawRoundRect(rectMarkerTop, (rectMarkerTop.bottom - rectMarkerTop.top) / 3,
                (rectMarkerTop.bottom - rectMarkerTop.top) / 3, paint);
        paint.setColor(0xffffffff);
        canvas.drawText(textTopTime, rectMarkerTop.right / 2 + rectMarkerTop.left / 2, (rectMarkerTop.bottom + rectMarkerTop.top + paint.getTextSize() - textPadding) / 2, paint);

        if (editAction == EditAction.EXTEND_UP) {
            paintStroke.setColor(0xffffff00);
            canvas.drawRoundRect(rectMarkerTop, (rectMarkerTop.bottom - rectMarkerTop.top) / 3,
                    (rectMarkerTop.bottom - rectMarkerTop.top) / 3, paintStroke);
        }
        canvas.restore();

        // The date label sits at the center of the first rectangle and is never shifted, unlike
        // the two time labels.
        paint.setColor(0xffff0000);
        canvas.drawRoundRect(rectMarkerCenter, (rectMarkerCenter.bottom - rectMarkerCenter.top) / 4,
                (rectMarkerCenter.bottom - rectMarkerCenter.top) / 4, paint);
        paint.setColor(0xffffffff);
        canvas.drawText(textCenterDate, rectMarkerCenter.right / 2 + rectMarkerCenter.left / 2, (rectMarkerCenter.bottom + rectMarkerCenter.top + paint.getTextSize() - textPadding) / 2, paint);

        // A yellow outline marks the label whose handle is active; the center label stands for
        // moving the whole block.
        if (editAction == EditAction.MOVE) {
            paintStroke.setColor(0xffffff00);
            canvas.drawRoundRect(rectMarkerCenter, (rectMarkerCenter.bottom - rectMarkerCenter.top) / 4,
                    (rectMarkerCenter.bottom - rectMarkerCenter.top) / 4, paintStroke);
        }

        canvas.save();
        if (rectMarkerBottom.right < rectRoot.left + leftHeaderBorder) {
            canvas.translate(-rectMarkerBottom.right + leftHeaderBorder, 0);
        } else if (rectMarkerBottom.right > rectRoot.right) {
            canvas.translate(rectRoot.right - rectMarkerBottom.right, 0);
        }
        paint.setColor(0xffff0000);
        canvas.drawRoundRect(rectMarkerBottom, (rectMarkerBottom.bottom - rectMarkerBottom.top) / 3,
                (rectMarkerBottom.bottom - rectMarkerBottom.top) / 3, paint);
        paint.setColor(0xffffffff);
        canvas.drawText(textBottomTime, rectMarkerBottom.right / 2 + rectMarkerBottom.left / 2, (rectMarkerBottom.bottom + rectMarkerBottom.top + paint.getTextSize() - textPadding) / 2, paint);
        if (editAction == EditAction.EXTEND_DOWN) {
            paintStroke.setColor(0xffffff00);
            canvas.drawRoundRect(rectMarkerBottom, (rectMarkerBottom.bottom - rectMarkerBottom.top) / 3,
                    (rectMarkerBottom.bottom - rectMarkerBottom.top) / 3, paintStroke);
        }
        canvas.restore();
    }

    /**
     * Ends editing without writing anything and clears the rectangles so the next draw shows
     * nothing.
     */
    public void stopEdit() {
        editAction = EditAction.DISABLED;
        rects.clear();
        invalidate();
    }

    /**
     * Begins editing: keeps a copy of the original range, builds one rectangle per day column and
     * lays out the labels. dayWidth, firstDayKey, firstColumn, actualScrollX and the measured
     * height must be set before this call.
     */
    public void startEdit(EditingInfo ei) {
        EMP.d(LOG_TAG, DEV, "startEdit()");
        // Two separate copies, so cellOld stays unchanged and cellNew alone follows the drag.
        this.cellOld = ei.clone();
        this.cellNew = ei.clone();

        // A new event starts with its bottom edge active so it can be stretched at once; an
        // existing note starts in MOVE mode.
        editAction = ei.noteID == null ? EditAction.EXTEND_DOWN : EditAction.MOVE;

        if (ei.noteID != null) {
            // Clears the isEditing flag on every cached cell, then sets it only on the rows of
            // this note, so at most one note is flagged, and notifies Day observers.
            ContentValues cv = new ContentValues();
            cv.put("isEditing", 0);
            getContext().getContentResolver().update(Cache.CalendarCell.CONTENT_URI, cv, null, null);


            ContentValues values = new ContentValues();
            values.put("isEditing", 1);
            getContext().getContentResolver()
                    .update(Cache.CalendarCell.CONTENT_URI, values, "noteID = ?", new String[]{cellOld.noteID});
            getContext().getContentResolver().notifyChange(Cache.Day.CONTENT_URI, null);
        }

        calendar.setTimeInMillis(cellOld.itemStartMS);
        textCenterDate = formatter.format(calendar.getTime());

        // A copy moved to the first shown day by DateTime.setDayKey, so the day difference to the
        // event start can be measured.
        Calendar c = (Calendar) calendar.clone();
        DateTime.setDayKey(c, firstDayKey);

        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);

        EMP.d(LOG_TAG, "se: " + (h > 9 ? h : "0" + h) + ":" + (m > 9 ? m : "0" + m));

        // Left pixel of the start column: the day difference plus firstColumn gives a column
        // index, times dayWidth, minus the scroll, plus the header width.
        float l = this.dayWidth * (-DateTime.daysBetween(calendar, c, false) + this.firstColumn) - actualScrollX + leftHeaderBorder;

        c.setTimeInMillis(cellOld.itemEndMS);
        // Number of day boundaries between start and end, which decides how many extra columns the
        // event needs.
        int days = DateTime.daysBetween(calendar, c, true);

        EMP.d(LOG_TAG, DEV, "days = " + days + " | " + rectRoot.toShortString() + " | " + cellOld.rect.toShortString());
        rects.clear();
        // Each next rectangle sits one column to the right and one full view height higher, so the
        // part of the range after midnight appears at the top of the following column.
        for (int i = 0; i <= days; i++) {
            rects.add(new RectF(rectRoot.left + l + this.dayWidth * i, rectRoot.top + this.height * (cellOld.rect.top - i),
                    rectRoot.left + l + this.rectWidth + this.dayWidth * i, rectRoot.top + this.height * (cellOld.rect.bottom - i)));
        }

        // prepareInfo reads rects.get(0), so at least one rectangle must exist at this point.
        prepareInfo();
        invalidate();
    }

    /**
     * Commits cellNew: a range without noteID becomes a new event through Editor, otherwise the
     * stored note gets the new start and end. Timers and scrolling stop first so this runs only
     * once.
     */
    private void save() {
        stopCountToSave();
        EMP.d(LOG_TAG, DEV, "save()");
        stopScrolling();
        editAction = EditAction.DISABLED;
        calendar.setTimeInMillis(cellNew.itemStartMS);
        EMP.d(LOG_TAG, DEV, " " + calendar.getTime().toString());
        if (cellOld.noteID == null) {
            Editor.newEvent(this.getContext(), cellNew.itemStartMS, cellNew.itemEndMS);
        } else {
            SPNote note = SPNote.loadByNoteID(this.getContext(), cellOld.noteID);
            note.setEventStartMS(cellNew.itemStartMS);
            note.setEventEndMS(cellNew.itemEndMS);

            // For repeating notes the expiry date moves by the same amount as the start, for
            // example a start moved 2 hours later pushes the expiry 2 hours later too.
            if (note.repeats.type != SPRepeat.REPEAT_TYPE.NONE) {
                note.repeats.setExpiredDateMS(note.repeats.getExpiredDateMS() + cellNew.itemStartMS - cellOld.itemStartMS);
            }
            note.updateFromUI(this.getContext());
        }
        // Clears the rectangles and sets DISABLED again, so the overlay disappears after saving.
        this.stopEdit();
        this.postInvalidate();
    }

    /**
     * Drops the edit without writing the note, clearing the isEditing flag on every cached cell
     * and notifying Day observers.
     */
    public void cancel() {
        stopCountToSave();
        EMP.d(LOG_TAG, DEV, "cancel()");
        editAction = EditAction.DISABLED;
        ContentValues cv = new ContentValues();
        cv.put("isEditing", 0);
        getContext().getContentResolver().update(Cache.CalendarCell.CONTENT_URI, cv, null, null);
        getContext().getContentResolver().notifyChange(Cache.Day.CONTENT_URI, null);
        this.stopEdit();
        this.postInvalidate();
    }

    public boolean isEditing() {
        return EditAction.DISABLED != editAction;
    }

    /**
     * Restarts the save countdown, so only the latest delay counts; any later touch event cancels
     * it through onTouchEvent.
     */
    public void startCountToSave(long ms) {
        EMP.d(LOG_TAG, DEV, "startCountToSave()");
        stopCountToSave();
        this.postDelayed(runnableSave, ms);
    }

    private void stopCountToSave() {
        this.removeCallbacks(runnableSave);
    }



    /**
     * Keeps the rectangles in step with the view's vertical bounds and turns their positions back
     * into cellNew start and end times.
     */
    private void computeAttributes() {

        if (rects.size() == 0) return;

        RectF rect = rects.get(0);
        RectF r;


        // A top above the view means the range started on the previous day, so a copy one column
        // left and one view height lower is put in front.
        if (rect.top < rectRoot.top) {
            r = new RectF(rect);
            r.offset(-dayWidth, height);
            rects.add(0, r);
            EMP.d(LOG_TAG, "added rect at the beginning. size = " + rects.size());
        } else {
            // A first rectangle lying fully below the view is dropped, but the last one is always
            // kept.
            if (rect.top > rectRoot.bottom) {
                if (rects.size() > 1) {
                    rects.remove(0);
                    EMP.d(LOG_TAG, "removed rect at the beginning. size = " + rects.size());
                }
            }
        }


        rect = rects.get(rects.size() - 1);
        // A bottom below the view continues on the next day, so a copy one column right and one
        // view height higher is appended.
        if (rect.bottom > rectRoot.bottom) {
            r = new RectF(rect);
            r.offset(dayWidth, -height);
            rects.add(r);
            EMP.d(LOG_TAG, DEV, "added new rect at the end. size = " + rects.size());
        } else {
            if (rect.bottom < rectRoot.top) {
                if (rects.size() > 1) {
                    rects.remove(rects.size() - 1);
                    EMP.d(LOG_TAG, DEV, "removed rect at the end. size = " + rects.size());
                }
            }
        }

        // Start time from the first top, for example with hourheight 100 and a top 1040 px below
        // rectRoot this gives hour 10 and round(40 / 1.667) = 24, so 10:24.
        int hour = (int) Math.abs((rects.get(0).top - rectRoot.top) / hourheight);
        int minute = (int) Math.abs(Math.round((rects.get(0).top - rectRoot.top - hour * hourheight) / minuteHeight));
        // A rounding result of 60 minutes moves on to the next full hour.
        if (minute == 60) {
            minute = 0;
            hour++;
        }

        EMP.d(LOG_TAG, "ca: " + (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute));
        DateTime.setDayKey(calendar, firstDayKey);
        // The day is the column under the rectangle's left edge, counted with scroll and header,
        // minus firstColumn, and one day earlier when its top is above the view.
        calendar.add(Calendar.DAY_OF_YEAR, (int) ((rects.get(0).left + actualScrollX + leftHeaderBorder) / dayWidth) - firstColumn + (rects.get(0).top >= rectRoot.top ? 0 : -1));
        int daykey = DateTime.getDayKey(calendar);
        if (cellNew.dayKey != daykey) {
            cellNew.dayKey = daykey;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        cellNew.itemStartMS = calendar.getTimeInMillis();
        // End time from the last bottom by the same pixel to time rule; a rounded 60 is held at 59
        // instead of moving on to the next hour.
        hour = (int) ((rects.get(rects.size() - 1).bottom - rectRoot.top) / hourheight);
        minute = Math.round((rects.get(rects.size() - 1).bottom - rectRoot.top - hour * hourheight) / minuteHeight);
        if (minute == 60) {
            minute = 59;
        }
        DateTime.setDayKey(calendar, firstDayKey);
        // A bottom beyond the view bottom is counted on the following day; one exactly at the
        // view bottom gives hour 24, which rolls into the following day by itself.
        calendar.add(Calendar.DAY_OF_YEAR, (int) ((rects.get(rects.size() - 1).left + actualScrollX + leftHeaderBorder) / dayWidth) - firstColumn + (rects.get(rects.size() - 1).bottom <= rectRoot.bottom ? 0 : 1));
        // This label is built again from itemEndMS by the prepareInfo call below.
        textBottomTime = get2digit(hour) + ":" + get2digit(minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        cellNew.itemEndMS = calendar.getTimeInMillis();
        prepareInfo();
    }

    /**
     * Rebuilds the three label texts from cellNew, picks the body color and places the labels and
     * buttons around the rectangles; rects must not be empty.
     */
    public void prepareInfo() {
        calendar.setTimeInMillis(cellNew.itemStartMS);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        EMP.d(LOG_TAG, "pi: " + (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute));

        textTopTime = get2digit(hour) + ":" + get2digit(minute);

        calendar.setTimeInMillis(cellNew.itemEndMS);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        textBottomTime = get2digit(hour) + ":" + get2digit(minute);

        calendar.setTimeInMillis(cellNew.itemStartMS);
        textCenterDate = formatter.format(calendar.getTime());



        // One of two appColors colors, depending on whether the edited end lies later than the
        // current time.
        colorCellBg = cellNew.itemEndMS > System.currentTimeMillis() ? appColors.calendar_cell_event_f_bg : appColors.calendar_cell_event_p_bg;

        float tw = paint.measureText(textTopTime);
        // The start label is centered on the top right corner of the first rectangle, as wide as
        // its text plus padding on each side.
        rectMarkerTop.set(rects.get(0).right - tw / 2 - textPadding, rects.get(0).top - paint.getTextSize() / 2 - textPadding,
                rects.get(0).right + tw / 2 + textPadding, rects.get(0).top + paint.getTextSize() / 2 + textPadding);

        tw = paint.measureText(textCenterDate);
        // The date label is centered in the first rectangle, using the midpoints of its edges.
        rectMarkerCenter.set(rects.get(0).right / 2 + rects.get(0).left / 2 - tw / 2 - textPadding,
                rects.get(0).bottom / 2 + rects.get(0).top / 2 - paint.getTextSize() / 2 - textPadding,
                rects.get(0).right / 2 + rects.get(0).left / 2 + tw / 2 + textPadding,
                rects.get(0).bottom / 2 + rects.get(0).top / 2 + paint.getTextSize() / 2 + textPadding);

        tw = paint.measureText(textBottomTime);
        // The end label is centered on the bottom left corner of the last rectangle.
        rectMarkerBottom.set(rects.get(rects.size() - 1).left - tw / 2 - textPadding,
                rects.get(rects.size() - 1).bottom - paint.getTextSize() / 2 - textPadding,
                rects.get(rects.size() - 1).left + tw / 2 + textPadding, rects.get(rects.size() - 1).bottom + paint.getTextSize() / 2 + textPadding);

        // The save button is a buttonsSize square centered on the last bottom edge, ending two
        // margins inside its right side.
        rectSave.set(rects.get(rects.size() - 1).right - buttonsSize - 2 * cellMargin,
                rects.get(rects.size() - 1).bottom - buttonsSize / 2, rects.get(rects.size() - 1).right - 2 * cellMargin,
                rects.get(rects.size() - 1).bottom + buttonsSize / 2);

        // The cancel button has the same height and lies one button width plus one margin to the
        // left of save.
        rectCancel.set(rectSave.left - buttonsSize - cellMargin, rectSave.top, rectSave.right - buttonsSize - cellMargin,
                rectSave.bottom);
    }

    /**
     * Pads values 0 to 9 with a leading zero, so 7 becomes 07 and 12 stays 12.
     */
    private String get2digit(int i) {
        return i < 10 ? "0" + i : "" + i;
    }

    /**
     * Applies one drag step by state: MOVE shifts every rectangle, while the extend states change
     * only the top or the bottom edges. Each path ends in computeAttributes so the times follow
     * the pixels.
     */
    private void offsetDependingOnState(float dx, float dy) {
        EMP.d(LOG_TAG, "offsetDependingOnState(" + dx + ", " + dy + "); fiveMIn = " + minuteHeight * 5f + " " + (dy / (minuteHeight * 5f)));
        if (editAction == EditAction.MOVE) {
            for (RectF rectCell : rects) {
                rectCell.offset(dx, dy);
            }
        } else if (editAction == EditAction.EXTEND_UP) {
            // A top that would pass above the view is not moved; only the attributes are
            // refreshed, which may add a column on the previous day.
            if (this.rects.get(0).top + dy < rectRoot.top) {
                computeAttributes();
                return;
            }
            for (RectF rect : rects) {
                rect.top += dy;
            }
            // When a single rectangle gets shorter than a quarter hour, the bottom is placed one
            // quarter hour below the top and the bottom becomes the active edge, so dragging past
            // it keeps stretching downward.
            if (rects.size() == 1 && (rects.get(0).bottom - rects.get(0).top) < minCellHeight) {
                rects.get(0).bottom = rects.get(0).top + minCellHeight;
                editAction = EditAction.EXTEND_DOWN;
            }
        } else if (editAction == EditAction.EXTEND_DOWN) {
            // Same guard for the bottom, which may not pass below the view.
            if (rects.get(rects.size() - 1).bottom + dy > rectRoot.bottom) {
                computeAttributes();
                return;
            }
            for (RectF rect : rects) {
                rect.bottom += dy;
            }
            // Mirror case: the top is placed a quarter hour above the bottom and the top becomes
            // the active edge.
            if (rects.size() == 1 && (rects.get(0).bottom - rects.get(0).top) < minCellHeight) {
                editAction = EditAction.EXTEND_UP;
                rects.get(0).top = rects.get(0).bottom - minCellHeight;
            }
        }

        computeAttributes();
    }



    /**
     * Starts vertical auto scroll when the finger is in an edge band of the display and the grid
     * can still scroll that way; it returns whether a scroll was posted.
     */
    private boolean checkVerticalScroll(MotionEvent event) {
        EMP.d(LOG_TAG, DEV, "checkVerticalScroll(" + event.getRawY() + ");");
        boolean isNeedToScroll = true;
        // pos[1] is this view's top in screen pixels, which shows how far the tall day view is
        // scrolled.
        getLocationOnScreen(pos);

        int SCROLL_THRESHOLD = 100;
        float scrollPart = 0.25f;
        // Up needs the view top less than 100 px below the screen top and the finger in the top
        // quarter; down needs the view's bottom below the screen bottom and the finger in the
        // bottom fifth.
        if (pos[1] < SCROLL_THRESHOLD && event.getRawY() < displayHeight * scrollPart && onScrollRequestListener != null)
        {
            post(scrollUp);
            isScrolling = true;
        } else if (-pos[1] + displayHeight < this.height &&
                event.getRawY() > displayHeight * 0.8f && onScrollRequestListener != null) {
            post(scrollDown);
            isScrolling = true;
        } else {
            isNeedToScroll = false;
            isScrolling = false;
        }
        return isNeedToScroll;
    }


    /**
     * Extending checks only vertical scrolling; moving checks vertical first and horizontal only
     * when no vertical scroll was started. Without any scroll, all running scrolls stop.
     */
    private void checkScroll(MotionEvent event) {
        boolean isNeedToScroll = false;
        switch (editAction) {
            case EXTEND_UP:
            case EXTEND_DOWN:
                isNeedToScroll = checkVerticalScroll(event);
                break;
            case MOVE:
                isNeedToScroll = checkVerticalScroll(event) || checkHorizontalScroll(event);
        }

        EMP.d(LOG_TAG, DEV, "checkScroll(" + isNeedToScroll + ");");
        if (!isNeedToScroll) {
            stopScrolling();
        }
    }

    /**
     * Starts horizontal auto scroll when the finger is in the left quarter or the right fifth of
     * the display width.
     */
    private boolean checkHorizontalScroll(MotionEvent event) {
        boolean isNeedToScroll = true;
        EMP.d(LOG_TAG, DEV, "checkHorizontalScroll(" + event.getRawX() + ");");
        float scrollPart = 0.25f;
        if (event.getRawX() < displayWidth * scrollPart && onScrollRequestListener != null) {
            isScrolling = true;
            post(scrollLeft);
        } else if (event.getRawX() > displayWidth * 0.8f && onScrollRequestListener != null) {
            isScrolling = true;
            post(scrollRight);
        } else {
            isNeedToScroll = false;
            isScrolling = false;
        }
        return isNeedToScroll;
    }


    /**
     * Removes all four scroll runnables, which ends any repeating scroll loop.
     */
    public void stopScrolling() {
        isScrolling = false;
        removeCallbacks(scrollUp);
        removeCallbacks(scrollDown);
        removeCallbacks(scrollLeft);
        removeCallbacks(scrollRight);
    }

    /**
     * <p>Функция обработчика событий тача на экране</p>
     *
     * @param event событие тача
     * @return исполнено или нет
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drives the editing state machine: down picks a handle, move drags in five-minute steps,
        // release snaps the block to its column and arms a delayed save.
        boolean result = false;

        // Without an active edit the event is not consumed, but the down positions and delta
        // baselines are still recorded.
        if (editAction == EditAction.DISABLED) {
            result = false;
            downX = event.getRawX();
            downY = event.getRawY();
            deltaX = -event.getRawX();
            deltaY = -event.getRawY();
            return result;
        }

        // Every touch event stops the pending save and any auto scroll; a move starts scrolling
        // again through checkScroll.
        stopCountToSave();
        stopScrolling();

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastAction = MotionEvent.ACTION_DOWN;
                EMP.d(LOG_TAG, DEV, "onTouchEvent(ACTION_DOWN);");
                tapX = 0.0f;
                tapY = 0.0f;
                downX = event.getRawX();
                downY = event.getRawY();
                deltaX = -event.getRawX();
                deltaY = -event.getRawY();
                dy = 0.0f;

                // Hits are tested in a fixed order, cancel, save, top label, bottom label, then
                // the rectangles, so a button over a rectangle wins.
                if (contains(rectCancel, event.getX(), event.getY())) {
                    editAction = EditAction.CANCEL_PRESSED;
                    invalidate();
                    result = true;
                } else if (contains(rectSave, event.getX(), event.getY())) {
                    editAction = EditAction.SAVE_PRESSED;
                    invalidate();
                    result = true;
                } else if (contains(rectMarkerTop, event.getX(), event.getY())) {
                    editAction = EditAction.EXTEND_UP;
                    result = true;
                } else if (contains(rectMarkerBottom, event.getX(), event.getY())) {
                    editAction = EditAction.EXTEND_DOWN;
                    result = true;
                } else {
                    // A touch on no rectangle leaves NOTHING, so later moves only track position
                    // and nothing is dragged.
                    Iterator<RectF> i = rects.iterator();
                    RectF rect;
                    editAction = EditAction.NOTHING;
                    while (i.hasNext()) {
                        rect = i.next();
                        if (contains(rect, event.getX(), event.getY())) {
                            editAction = EditAction.MOVE;
                            result = true;
                            break;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                EMP.d(LOG_TAG, DEV, "action move, editAction = " + editAction);
                lastAction = MotionEvent.ACTION_MOVE;
                if (editAction == EditAction.DISABLED) return false;

                // In NOTHING only the baseline is renewed, so a later switch to MOVE through
                // interceptTouchEvent does not jump.
                if (editAction == EditAction.NOTHING) {
                    result = true;
                    deltaX = -event.getRawX();
                    deltaY = -event.getRawY();
                    break;
                }

                // Previous negated position plus current position gives the step since the last
                // event.
                deltaX += event.getRawX();
                deltaY += event.getRawY();
                dy += deltaY;

                // Adds the absolute step to the tap distance used on release.
                tapX += Math.abs(deltaX);
                tapY += Math.abs(deltaY);

                float fiveMin = minuteHeight * 5f;


                // Vertical moves are applied only in whole five-minute steps, while horizontal
                // movement is applied at once.
                if (Math.abs(dy) == minuteHeight * 5f) {
                    offsetDependingOnState(deltaX, (Math.abs(dy) * fiveMin / dy));
                    this.dy = 0;
                } else if (Math.abs(dy) > fiveMin) {
                    // The step count is truncated, for example with fiveMin 7 px and dy -23 px
                    // gives -3 steps, -21 px; dy is then reset so the rest is dropped.
                    offsetDependingOnState(deltaX, (int) (dy / fiveMin) * fiveMin);
                    this.dy = 0;
                } else {
                    // Below one step only the horizontal part moves and dy keeps collecting.
                    offsetDependingOnState(deltaX, 0);
                }
                computeAttributes();
                invalidate();

                deltaX = -event.getRawX();
                deltaY = -event.getRawY();

                // Checked after the move so the edge bands are judged from the latest finger
                // position.
                checkScroll(event);

                result = true;
                break;

            default:
                // Other actions, such as a second pointer, save the current range at once.
                computeAttributes();
                invalidate();
                save();
                result = super.onTouchEvent(event);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                EMP.d(LOG_TAG, DEV, "onTouchEvent(UP);");
            {
                // Arms the long delay first, so a release that falls through to the end still
                // saves in time.
                startCountToSave(TIME_OUT_LONG);
                calendar.setTimeInMillis(cellNew.itemStartMS);


                // A release within 500 ms that moved less than the touch slop on both axes counts
                // as a tap and saves at once.
                if (event.getEventTime() - event.getDownTime() < 500 &&
                        Math.abs(tapX) < touchSlop && Math.abs(tapY) < touchSlop) {
                    this.save();
                    break;
                }

                // Snaps the block to the exact column of its start day, shifting all rectangles by
                // the gap between that column's left edge and the first rectangle.
                Calendar c = (Calendar) calendar.clone();
                DateTime.setDayKey(c, firstDayKey);

                EMP.d(LOG_TAG,
                        calendar.getTime().toString() + " | " + c.getTime().toString() + " | " + DateTime.daysBetween(calendar, c, false));
                // Same column formula as in startEdit, minus the current left of the first
                // rectangle, so l is the horizontal correction in pixels.
                float l = this.dayWidth * (-DateTime.daysBetween(calendar, c, false) + this.firstColumn) - actualScrollX + leftHeaderBorder - rects.get(0).left;

                EMP.d(LOG_TAG, DEV, "l = " + l);

                for (RectF rect : rects) {
                    rect.offset(l, 0);
                }

                computeAttributes();
                invalidate();

                // The short delay is used only after a real drag of an existing note that was not
                // extending an edge; every other release gets the long delay.
                if (editAction != EditAction.EXTEND_UP && editAction != EditAction.EXTEND_DOWN &&
                        lastAction == MotionEvent.ACTION_MOVE &&
                        (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop)) {

                    if (cellNew.noteID != null) {
                        startCountToSave(cellNew.noteID != null ? TIME_OUT_SHORT : TIME_OUT_LONG);
                    } else {
                        startCountToSave(TIME_OUT_LONG);
                    }

                } else {
                    startCountToSave(TIME_OUT_LONG);
                }
                result = true;
            }
            break;
        }
        return result;
    }

    /**
     * Lets a parent decide whether to hand a touch to this view: any active handle takes it, and
     * in NOTHING a touch on a rectangle switches to MOVE. The hit test uses event.getX and getY as
     * they are, so they must be in this view's space.
     */
    public boolean interceptTouchEvent(MotionEvent event) {
        boolean result = false;
        if (editAction == EditAction.DISABLED) {
            return false;
        }
        if (editAction != EditAction.NOTHING) {
            return true;
        }

        Iterator<RectF> i = rects.iterator();
        RectF rect;
        while (i.hasNext()) {
            rect = i.next();
            if (contains(rect, event.getX(), event.getY())) {
                editAction = EditAction.MOVE;
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Null-safe, edge-inclusive point test, so a touch exactly on a border counts as inside.
     */
    public static boolean contains(RectF rect, float x, float y) {
        return (rect != null) && (x >= rect.left) && (x <= rect.right) && (y >= rect.top) && (y <= rect.bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        EMP.d(LOG_TAG, DEV, "onMeasure(" + widthMeasureSpec + ", " + heightMeasureSpec + "); " +
                this.getMeasuredWidth() + ", " + this.getMeasuredHeight());
        // Only the vertical padding is taken out; left is always 0 and right is the full measured
        // width.
        this.rectRoot.set(0, this.getPaddingTop(), this.getMeasuredWidth(), this.getMeasuredHeight() - this.getPaddingBottom());
        EMP.d(LOG_TAG, DEV, "onMeasure(" + this.getMeasuredWidth() + ", "
                + this.getMeasuredHeight() + ", " + rectRoot.toShortString() + ");");
        // The height covers 24 hours, for example 2400 px gives 100 px per hour, 1.667 px per
        // minute and a 25 px minimum cell.
        this.height = this.rectRoot.bottom - this.rectRoot.top;
        this.width = this.rectRoot.right - this.rectRoot.left;
        this.hourheight = this.height / 24f;
        this.minuteHeight = this.hourheight / 60f;
        this.minCellHeight = this.hourheight / 4;

        // The measured size becomes the area without vertical padding.
        this.setMeasuredDimension((int) this.width, (int) this.height);
    }

    /**
     * <p>Смещение ячеек при горизонтальной прокрутке</p>
     *
     * @param scrollX Х из контроллера скроллинга
     */
    public void onScrollX(int scrollX) {
        // Moves the rectangles against the grid's horizontal scroll, for example a change from 300
        // to 500 shifts them 200 px left, then stores the new value.
        if (this.actualScrollX != scrollX) {
            RectF rect;
            for (int i = 0; i < rects.size(); i++) {
                rect = rects.get(i);
                rect.offset(-scrollX + this.actualScrollX, 0);
                computeAttributes();
                invalidate();
            }
            this.actualScrollX = scrollX;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Сеттер начального ключа дня
     *
     * @param dayKey ключ дня
     */
    public void setFirstDayKey(int dayKey) {
        this.firstDayKey = dayKey;
    }

    /**
     * Сеттер ширины одного дня
     *
     * @param dayWidth ширина дня
     */
    public void setDayWidth(int dayWidth) {
        this.dayWidth = dayWidth;
    }

    /**
     * Сеттер смещения дней
     *
     * @param column длина смещения
     */
    public void setFirstColumn(int column) {
        this.firstColumn = column;
    }

    /**
     * Only stores the scroll offset without moving any rectangle; used to prepare startEdit.
     */
    public void setActualScrollX(float scrollX) { this.actualScrollX = scrollX; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window drops any edit and clears the isEditing flags, so no save fires on a
        // detached view.
        cancel();
        stopCountToSave();
        stopScrolling();
        super.onDetachedFromWindow();
    }

    /**
     * Implemented by the host to scroll its grid by the given pixels; returning false ends the
     * repeating scroll.
     */
    public static interface OnScrollRequestListener {
        boolean onScrollRequest(int dx, int dy);
    }

    public void setOnScrollRequestListener(OnScrollRequestListener l) {
        this.onScrollRequestListener = l;
    }
}
