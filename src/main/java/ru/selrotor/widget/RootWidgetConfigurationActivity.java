/*
 * Base configuration activity for a widget. On creation it reads the widget ID from the launching
 * intent, and it cancels and finishes if the ID is absent. Each resume reloads that widget's
 * stored info bundle and passes it to the subclass. Save lets the subclass write its choices into
 * the bundle, stores the bundle, redraws the widget, and returns RESULT_OK with the ID. The home
 * button cancels.
 */
package ru.selrotor.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ru.bossnote.R;

public abstract class  RootWidgetConfigurationActivity extends FragmentActivity {

	public static final String LOG_TAG = RootWidgetConfigurationActivity.class.getSimpleName();

	public int widgetID;
	public AppWidgetManager appWidgetManager;

	private Bundle widgetInfo;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		setContentView(getLayoutResource());

		getActionBar().setTitle(R.string.label);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		
		initUI();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		} else {
			// If they gave us an intent without the widget id, just bail.
			setResult(RESULT_CANCELED);
			finish();
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		// The stored bundle is reloaded on every resume, replacing the in-memory one; choices are
		// copied into it only by fillWidgetInfo when the user saves.
		widgetInfo = loadWidgetInfo(widgetID);
		onWidgetInfoLoaded(widgetInfo);
		

	}
	
	protected abstract void initUI();
	
	protected abstract void onWidgetInfoLoaded(Bundle widgetInfo);
	
	protected abstract Bundle fillWidgetInfo(Bundle widgetInfo);
	
	public abstract int getLayoutResource();
	
	public abstract int getWidgetPreviewId();
	
	public abstract Class<? extends RootWidgetProvider> getWidgetClass();
	
	// Для связи слабой, через инфо виджета
	protected void saveWidgetInfo() {
		WidgetSettingsUtils.saveWidgetInfo(this, widgetInfo, widgetID);
	}
	
	protected Bundle loadWidgetInfo(int widgetID) {
		return WidgetSettingsUtils.loadWidgetInfo(this, widgetID);
	}
	
	// Когда менюшка создается
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.widget_action_bar, menu);
		return true;
	}

	// При нажатии кнопок в меню
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.action_save:
			// The order matters: the subclass fills the bundle, the bundle is stored, and only
			// then is the widget redrawn and the result returned.
			fillWidgetInfo(widgetInfo);
			saveWidgetInfo();
			updateWidget();
			break;
		default:
			break;
		}
		return true;
	}


	// Обновление виджета на экране
	
	@SuppressLint("NewApi")
	private void updateWidget() {
		WidgetManager.updateSingleWidget(this, getWidgetClass(), widgetID); 
		// The host only places a configured widget when the activity returns RESULT_OK with the
		// widget ID.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		setResult(RESULT_OK, resultValue);
		finish();

	}

	public View getWidgetView() {
		return null;
	}


	public Bundle getWidgetInfo() {
		return widgetInfo;
	}


}
