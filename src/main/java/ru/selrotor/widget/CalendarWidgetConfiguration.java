/*
 * Binds the shared style-configuration activity to CalendarWidget by returning that provider class
 * from getWidgetClass.
 */
package ru.selrotor.widget;

public class CalendarWidgetConfiguration extends BaseStyleWidgetConfigurationActivity {
	private static final String	LOG_TAG = CalendarWidgetConfiguration.class.getSimpleName();

	@Override
	public Class<? extends RootWidgetProvider> getWidgetClass() {
		return CalendarWidget.class;
	}

}
