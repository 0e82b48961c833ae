package ru.selrotor.calendar.week;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;

public class AppColors {

	/* Цвет текущей линии */
	public int current;

	/* Цвет дня */
	public int today;

	/* Цвет подписи для рабочего дня */
	public int weekday;

	/* Цвет подписи для выходного дня */
	public int weekend;

	/* Цвет заголовка выделенной даты */
	public int selected_day;
	
	/* Цвет фона для ячейки заметки */
	public int calendar_cell_note_bg;
	
	/* Цвет фона для ячейки предстоящего события */
	public int calendar_cell_event_f_bg;
	
	/* Цвет фона для ячейки прошедшего события */
	public int calendar_cell_event_p_bg;
	
	/* Цвет текста для заметки */
	public int calendar_cell_note_text;
	
	/* Цвет текста для предстоящего события */
	public int calendar_cell_event_f_text;
	
	/* Цвет текста для прошедшего события */
	public int calendar_cell_event_p_text;

	/**
	 * Returns the instance held by the application object rather than building one; the
	 * application context must be an SPApplication or the cast throws.
	 */
	public static AppColors get(Context context) {
		SPApplication app = (SPApplication) context.getApplicationContext();

		AppColors instance = app.getAppColors();

		return instance;
	}

	private Resources resources;

	private int getColor(int colorId) {
		return resources.getColor(colorId);
	}

	/**
	 * Every color is read once here into plain int fields, so the values reflect the resources at
	 * construction time.
	 */
	public AppColors(Context context) {
		resources = context.getResources();

		current = getColor(R.color.current_time);
		today = getColor(R.color.today);

		weekday = getColor(R.color.weekday);
		weekend = getColor(R.color.weekend);

		// The selected day color is fixed in code, not taken from resources like the others.
		selected_day = Color.RED;
		
		calendar_cell_note_bg = getColor(R.color.calendar_week_cell_note_background);
		calendar_cell_event_f_bg = getColor(R.color.calendar_week_cell_event_future_background);
		calendar_cell_event_p_bg = getColor(R.color.calendar_week_cell_event_past_background);
		
		calendar_cell_note_text = getColor(R.color.calendar_week_cell_note_text);
		calendar_cell_event_f_text = getColor(R.color.calendar_week_cell_event_future_text);
		calendar_cell_event_p_text = getColor(R.color.calendar_week_cell_event_past_text);

		// The reference is dropped once all colors are read; getColor must not be called after
		// construction.
		resources = null;
	}


}
