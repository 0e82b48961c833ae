/*
 * Home-screen widget with four buttons whose images follow the light or dark style. Each row of
 * the dependencies table pairs a type code with a button view id. The live widget uses the table
 * to attach an intent for that type and widget id and to set the image. The in-app preview walks
 * the same table on inflated views and only swaps images and the background.
 */
package ru.selrotor.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;

import ru.bossnote.R;

public class ButtonsWidget extends SimpleButtonWidget {
	private final static String	LOG_TAG = ButtonsWidget.class.getSimpleName();
	/**
	 * Column 0 is the type code passed to the intent and image lookups; column 1 is the view id of
	 * the matching button in the layout.
	 */
	public static final int[][] dependencies = {
		{ 0, R.id.widget_buttons_new_note },
		{ 1, R.id.widget_buttons_new_event },
		{ 2, R.id.widget_buttons_new_photo },
		{ 3, R.id.widget_buttons_new_geo }
	};
	
	@Override
	public int getWidgetLayout() {
		return R.layout.sp_widget_buttons;
	}

	@Override
	public RemoteViews updateWidgetRemoteViews(Context context, RemoteViews remoteViews, int widgetID, Bundle widgetOptions, Bundle widgetInfo) {
		remoteViews.setImageViewResource(R.id.widget_background, getBackgroundResource(widgetInfo));
		
		// Defaults to 1 (dark), the same default the configuration screen uses.
		int style = widgetInfo.getInt("style", 1);
	
	    for (int j = 0; j < dependencies.length; j++) {
	        setIntent(context, remoteViews, dependencies[j][1], getIntentForType(context, dependencies[j][0], widgetID), 1);
	        remoteViews.setImageViewResource(dependencies[j][1], getImageResourceForTypeAndStyle(context, dependencies[j][0], style));
	    }
		
		return remoteViews;
	}

	@Override
	public void updatePreview(View view, Bundle widgetInfo) {
		Context context = view.getContext();
		
		ImageView background = (ImageView) view.findViewById(R.id.widget_background);
		background.setImageResource(getBackgroundResource(widgetInfo));
		
		int style = widgetInfo.getInt("style", 1);
		
	    for (int j = 0; j < dependencies.length; j++) {
	        ImageButton imageButton = (ImageButton) view.findViewById(dependencies[j][1]);
		    imageButton.setImageResource(getImageResourceForTypeAndStyle(context, dependencies[j][0], style));
	    }
	}

}
