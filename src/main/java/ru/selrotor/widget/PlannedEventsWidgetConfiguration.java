/*
 * Configuration screen that binds the shared style configuration flow to PlannedEventsWidget.
 */
package ru.selrotor.widget;

public class PlannedEventsWidgetConfiguration extends BaseStyleWidgetConfigurationActivity {

	private static final String LOG_TAG = PlannedEventsWidgetConfiguration.class.getSimpleName();

	@Override
	public Class<? extends RootWidgetProvider> getWidgetClass() {
		return PlannedEventsWidget.class;
	}


}
