/*
 * Supplies the views for a table with one row of day columns, where each column stands for one
 * calendar day counted from firstDayKey. The kind of each cell is chosen from its row and column:
 * -1 marks the headers, and the -2/-2 and -3/-3 pairs mark the edit and timeline cells. getView
 * sends each cell to a builder for its kind, which reuses convertView only when its type tag
 * matches. The top header and body builders share one Calendar, and each resets it to firstDayKey
 * and then shifts it by column minus firstColumn before reading the day key.
 */
package ru.selrotor.calendar.week;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPFontManager;
import ru.selrotor.calendar.week.view.DayView;
import ru.selrotor.calendar.week.view.TopHeader;
import ru.selrotor.settings.Settings;
import ru.selrotor.utils.DateTime;

public class CalendarWeekAdapter extends BaseTableAdapter {
	public static final String LOG_TAG = CalendarWeekAdapter.class.getSimpleName();

	/**
	 * The table column that shows firstDayKey; every other column's day is offset from it.
	 */
	private int firstColumn = 0;
	/**
	 * Starts at maxDays and grows by 10 in getView whenever a column near the end is requested.
	 */
	private int maxColumn = 0;

	private Resources resources;
	private LayoutInflater inflater;

	// форматы даты
	SimpleDateFormat MonthFormat = new SimpleDateFormat("LLLL", DateTime.getLocale());
	SimpleDateFormat WeekDayFormat = new SimpleDateFormat("EE", DateTime.getLocale());
	SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", DateTime.getLocale());

	// высота заголовка
	public int headerHeight = 0;
	// ширина заголовка
	public int headerWidth = 0;
	// ширина ячейки
	public int dayWidth = 0;
	// высота ячейки дня
	public int dayHeight = 0;
	// высота часа в ячейке
	public int hourHeight = 0;

	// Ширина тени ячейки
	public int shadowSize = 0;
	
	private Context context;

	View.OnClickListener onDiaryCallListener;

	public int firstDayKey;// первый отображаемый день

	private Calendar calendar;

	/*
	 * firstColumn: колонка, соответствующая первому отображаемому дню
	 * maxDays: количество отображаемых дней
	 * firstDayKey: первый отображаемый день
	 */
	public CalendarWeekAdapter(Context context, int firstColumn, int maxDays, int firstDayKey) {
		this.firstColumn = firstColumn;
		maxColumn = maxDays;
		this.context = context;

		resources = context.getResources();

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// подкачать ресурсы
		loadDimensions();

		this.firstDayKey = firstDayKey;

		calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		DateTime.setDayKey(calendar, firstDayKey);
		// Moves the calendar back to the day in column 0; for example, with firstColumn 3 and a
		// Thursday as firstDayKey, it lands on Monday.
		calendar.add(Calendar.DAY_OF_YEAR, -firstColumn);
	}

	// загрузка размеров
	public void loadDimensions() {
		headerHeight = (int) resources.getDimension(R.dimen.calendar_week_header_top_height);
		headerWidth = (int) resources.getDimension(R.dimen.calendar_week_header_left_width);
		hourHeight = (int) resources.getDimension(R.dimen.calendar_week_hour_height);
		dayWidth = (int) resources.getDimension(R.dimen.calendar_week_day_width);
		shadowSize = (int) resources.getDimension(R.dimen.calendar_week_cell_shadow);
		// Holds 24 hours plus a quarter hour; for example, hourHeight 60 px gives 1440 + 15 = 1455
		// px.
		dayHeight = hourHeight * 24 + hourHeight / 4;
	}

	/**
	 * firstColumn is unchanged, so after notifyDataSetChanged rebuilds the cells, that column
	 * shows the new key.
	 */
	public void setFirstDayKey(int firstDayKey) {
		this.firstDayKey = firstDayKey;
		notifyDataSetChanged();
	}

	// общие настройки приложения
	private Settings settings;

	/**
	 * Passed to every top header and day view each time one is bound; until this is called, they
	 * receive null.
	 */
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	@Override
	public int getRowCount() {
		return 1;
	}

	@Override
	public int getColumnCount() {
		return maxColumn;
	}

	@Override
	public int getFirstColumn() {
		return firstColumn;
	}

	@Override
	public int getFirstRow() {
		return 0;
	}

	@Override
	public int getWidth(int column) {
		// Column -1 is the left header; all day columns share dayWidth.
		return column == -1 ? headerWidth : dayWidth;
	}

	@Override
	public int getHeight(int row) {
		return row == -1 ? headerHeight : dayHeight;
	}

	private static final int TYPE_CORNER = 0;
	private static final int TYPE_HEADER_TOP = 1;
	private static final int TYPE_HEADER_LEFT = 2;
	private static final int TYPE_BODY = 3;
	private static final int TYPE_EDIT = 4;
	private static final int TYPE_TIMELINE = 5;

	private static final int TYPE_NUM = 6;

	@Override
	public int getItemViewType(int row, int column) {
		// The pairs are checked before the single -1 tests, so -3/-3 and -2/-2 win; any other cell
		// falls to TYPE_BODY, while for example row -1, column 2 gives TYPE_HEADER_TOP.
		return   (row == -3 && column == -3) ? TYPE_TIMELINE:
					(row == -2 && column == -2) ? TYPE_EDIT :
						(row == -1 && column == -1) ? TYPE_CORNER :
								(row == -1) ? TYPE_HEADER_TOP :
										(column == -1) ? TYPE_HEADER_LEFT :
												(column >= 0 && row >= 0) ? TYPE_BODY : TYPE_BODY;
	}

	@Override
	public int getViewTypeCount() {
		// Counts the six type constants 0 to 5 so that recycled views can be kept apart by type.
		return TYPE_NUM;
	}


	@Override
	public View getView(int row, int column, View convertView, ViewGroup parent) {
		EMP.d(LOG_TAG, "getView(row:" + row + ", column:" + column + ");");

		View result = null;

		// Lets the column range grow while scrolling nears its end: with maxColumn 20, a request
		// for column 16 raises it to 30. No notify follows, so getColumnCount reports the new
		// value on its next call.
		if (column > maxColumn - 5) {
			maxColumn += 10;
		}

		switch (getItemViewType(row, column)) {
			case TYPE_CORNER:
				result = getCornerView(row, column, convertView, parent);
				break;
			case TYPE_HEADER_TOP:
				result = getTopHeaderView(row, column, convertView, parent);
				break;
			case TYPE_HEADER_LEFT:
				result = getLeftHeaderView(row, column, convertView, parent);
				break;
			case TYPE_BODY:
				result = getBodyView(row, column, convertView, parent);
				break;
			case TYPE_EDIT:
				// Edit and timeline cells are inflated fresh on every call and ignore convertView.
				result = LayoutInflater
						.from(context)
						.inflate(R.layout.sp_weekcalendar_editcell,
								parent,
								false);
				break;
			case TYPE_TIMELINE:
				result = LayoutInflater
						.from(context)
						.inflate(R.layout.sp_weekcalendar_timeline,
								parent,
								false);
				break;
			default:
				// getItemViewType returns only the six types handled above.
				throw new RuntimeException("wtf? what do you want from me? I don't know what I need to do in for this view type!");
		}

		return result;
	}

	private View getTopHeaderView(int row, int column, View convertView, ViewGroup parent) {
		// The view type tag decides reuse; a recycled view of another kind is replaced by a newly
		// inflated and tagged one.
		if (convertView == null || TYPE_HEADER_TOP != ((Integer)convertView.getTag(R.id.tag_calendar_week_view_type))) {
			convertView = inflater.inflate(R.layout.sp_weekcalendar_header_top, parent, false);
			convertView.setTag(R.id.tag_calendar_week_view_type, TYPE_HEADER_TOP);


			SPFontManager.applyFont(convertView);
			convertView.setTag(R.id.tag_calendar_week_body_weekday, -1);
			// The listener is attached only at inflation, so a reused header keeps the listener it
			// had then.
			convertView.setOnClickListener(onDiaryCallListener);
		}

		// Resetting to firstDayKey before the shift keeps offsets from adding up across calls;
		// with firstColumn 3 and column 5, the header shows firstDayKey plus 2 days.
		DateTime.setDayKey(calendar, firstDayKey);
		calendar.add(Calendar.DAY_OF_YEAR, -firstColumn + column);
		int dayKey = DateTime.getDayKey(calendar);

		TopHeader topHeader = ((TopHeader)convertView);
		topHeader.setSettings(settings);
		topHeader.setDayKey(dayKey);

		return convertView;
	}

	private View getCornerView(int row, int column, View convertView, ViewGroup parent) {
		if (convertView == null ||
				TYPE_CORNER != ((Integer)convertView.getTag(R.id.tag_calendar_week_view_type))) {
			convertView = inflater.inflate(R.layout.sp_weekcalendar_header_corner, parent, false);
			convertView.setTag(R.id.tag_calendar_week_view_type, TYPE_CORNER);
		}

		return convertView;
	}

	private View getLeftHeaderView(int row, int column, View convertView, ViewGroup parent) {
		if (convertView == null ||
				TYPE_HEADER_LEFT != ((Integer)convertView.getTag(R.id.tag_calendar_week_view_type))) {
			convertView = inflater.inflate(R.layout.sp_weekcalendar_header_left, parent, false);
			convertView.setTag(R.id.tag_calendar_week_view_type, TYPE_HEADER_LEFT);

		}

		return convertView;
	}

	private View getBodyView(int row, int column, View convertView, ViewGroup parent) {
		if (convertView == null ||
				TYPE_BODY != ((Integer)convertView.getTag(R.id.tag_calendar_week_view_type))) {
			convertView = inflater.inflate(R.layout.sp_weekcalendar_day, parent, false);
			convertView.setTag(R.id.tag_calendar_week_view_type, TYPE_BODY);

			((DayView)convertView).setOnDiaryCallListener(onDiaryCallListener);
		}

		// Uses the same reset-and-shift as the top header, so the header and body of a column show
		// the same day.
		DateTime.setDayKey(calendar, firstDayKey);
		calendar.add(Calendar.DAY_OF_YEAR, -firstColumn + column);


		DayView dv = ((DayView)convertView.findViewById(R.id.calendar_week_day_body));
		dv.setSettings(settings);
		int dayKey = DateTime.getDayKey(calendar);
		dv.setDayKey(dayKey);

		return convertView;
	}
}
