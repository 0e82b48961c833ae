/*
 * Points the style configuration screen at ButtonsWidget, so its preview and saved style apply to
 * that widget.
 */
package ru.selrotor.widget;

public class ButtonsWidgetConfiguration extends BaseStyleWidgetConfigurationActivity {

	private final static String	LOG_TAG	= ButtonsWidgetConfiguration.class.getSimpleName();

	@Override
	public Class<? extends RootWidgetProvider> getWidgetClass() {
		return ButtonsWidget.class;
	}

}
