/*
 * Ties the shared style configuration screen to InfoWidget by returning that provider class.
 */
package ru.selrotor.widget;

public class InfoWidgetConfiguration extends BaseStyleWidgetConfigurationActivity
{
    private static final String LOG_TAG = InfoWidgetConfiguration.class.getSimpleName();

    @Override
    public Class<? extends RootWidgetProvider> getWidgetClass()
    {
        return InfoWidget.class;
    }
}
