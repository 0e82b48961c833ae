/*
 * Gives each widget list request a PlannedEventsListFactory built from the application context and
 * the request intent.
 */
package ru.selrotor.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class PlannedEventsService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new PlannedEventsListFactory(this.getApplicationContext(), intent);
    }
}
