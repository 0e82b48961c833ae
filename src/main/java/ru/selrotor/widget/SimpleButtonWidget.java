/*
 * One-button widget whose tap starts a chosen action: a new note, event, photo or location note,
 * or a quick photo, gallery pick or audio recording. The icon and background are picked from the
 * stored type and style. updateWidgetRemoteViews and updatePreview read the same settings bundle
 * through the same static helpers, so the home-screen widget and its preview look alike. A type
 * with no matching branch opens the configuration screen instead of an action.
 */
package ru.selrotor.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;

import ru.bossnote.R;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.note.view.v2.Editor;

public class SimpleButtonWidget
	extends RootWidgetProvider {

	private static final String LOG_TAG = SimpleButtonWidget.class.getSimpleName();
	/**
	 * Stored under KEY_TYPE; SimpleButtonWidgetConfiguration maps these values to radio buttons
	 * and back, so renumbering them changes what saved widgets do.
	 */
	public static final int TYPE_NOTE = 0;
	public static final int TYPE_EVENT = 1;
	public static final int TYPE_PHOTO = 2;
	public static final int TYPE_GEO = 3;
	public static final int TYPE_GALLERY = 4;
	public static final int TYPE_PHOTO_FAST = 5;
	public static final int TYPE_AUDIO_RECORD_FAST = 6;

	@Override
	public RemoteViews updateWidgetRemoteViews(final Context context, final RemoteViews remoteViews, final int widgetID, final Bundle newOptions, final Bundle widgetInfo) {

		remoteViews.setImageViewResource(R.id.widget_background, getBackgroundResource(widgetInfo));

		final Intent intent = getIntent(context, widgetInfo);

		remoteViews.setImageViewResource(R.id.widget_simple_button_button, getImageResource(context, widgetInfo));
		RootWidgetProvider.setIntent(context, remoteViews, R.id.widget_simple_button_button, intent, 0);
		return remoteViews;
	}

	public static Intent getIntent(final Context context, final Bundle widgetInfo) {
		// Missing entries read as 0, so a bundle without a type acts as TYPE_NOTE and one without
		// an ID targets widget 0.
		final int type = widgetInfo.getInt(KEY_TYPE);
		final int widgetID = widgetInfo.getInt("widgetID");

		return getIntentForType(context, type, widgetID);
	}

	public static Intent getIntentForType(final Context context, final int type, final int widgetID) {
		Intent intent;

		intent = new Intent(context, Editor.class);
		intent.setData(Uri.parse("widget://" + widgetID).buildUpon()
				.appendQueryParameter(KEY_TYPE, String.valueOf(type))
				.build());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		switch (type) {
			case TYPE_NOTE:
				// The "type" and "attachmentType" extras are codes read by Editor, not the widget
				// TYPE_ constants; TYPE_EVENT, for example, sends 2.
				intent.putExtra("type", 0);
				break;

			case TYPE_EVENT:
				intent.putExtra("type", 2);
				break;

			case TYPE_PHOTO:
				intent.putExtra("type", 4);
				intent.putExtra("attachmentType", 0);

				break;

			case TYPE_GEO:
				intent.putExtra("type", 4);
				intent.putExtra("attachmentType", 3);
				break;

			case TYPE_PHOTO_FAST:
				// The quick-capture types swap the Editor intent for one aimed at SPAttachManager,
				// rebuilding the same data URI and flags, and pass an "action" code instead.
				intent = new Intent(context, SPAttachManager.class);
				intent.setData(Uri.parse("widget://" + widgetID).buildUpon()
						.appendQueryParameter(KEY_TYPE, String.valueOf(type))
						.build());
				intent.putExtra("action", 10);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				break;

			case TYPE_GALLERY:
				intent = new Intent(context, SPAttachManager.class);
				intent.setData(Uri.parse("widget://" + widgetID).buildUpon()
						.appendQueryParameter(KEY_TYPE, String.valueOf(type))
						.build());
				intent.putExtra("action", 14);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				break;

			case TYPE_AUDIO_RECORD_FAST:
				intent = new Intent(context, SPAttachManager.class);
				intent.setData(Uri.parse("widget://" + widgetID).buildUpon()
						.appendQueryParameter(KEY_TYPE, String.valueOf(type))
						.build());
				intent.putExtra("action", 12);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				break;

			default:
				// Unknown types open this widget's configuration screen; this intent carries only
				// the widget ID extra, with no data URI or flags.
				intent = new Intent(context, SimpleButtonWidgetConfiguration.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				break;
		}
		return intent;
	}

	public static int getImageResource(final Context context, final Bundle widgetInfo) {
		final int type = widgetInfo.getInt(KEY_TYPE);
		// Here a missing style reads as 0, which is STYLE_LIGHT.
		final int style = widgetInfo.getInt(KEY_STYLE);

		return getImageResourceForTypeAndStyle(context, type, style);
	}

	/**
	 * Only STYLE_DARK picks the light icons; any other style value gets the dark ones. Gallery,
	 * audio and unknown types use one icon for every style.
	 */
	public static int getImageResourceForTypeAndStyle(final Context context, final int type, final int style) {
		int resource;

		// light icons are drawn on the dark background and vice versa
		switch (type) {
			case TYPE_NOTE:
				if (style == STYLE_DARK)
					resource = R.drawable.ic_action_new_note_light;
				else
					resource = R.drawable.ic_action_new_note_dark;
				break;

			case TYPE_EVENT:
				if (style == STYLE_DARK)
					resource = R.drawable.ic_action_new_event_light;
				else
					resource = R.drawable.ic_action_new_event_dark;
				break;

			case TYPE_PHOTO:
				if (style == STYLE_DARK)
					resource = R.drawable.ic_action_new_photo_with_note_light;
				else
					resource = R.drawable.ic_action_new_photo_with_note_dark;
				break;

			case TYPE_GEO:
				if (style == STYLE_DARK)
					resource = R.drawable.ic_action_new_geo_light;
				else
					resource = R.drawable.ic_action_new_geo_dark;
				break;

			case TYPE_PHOTO_FAST:
				if (style == STYLE_DARK)
					resource = R.drawable.ic_action_new_photo_light;
				else
					resource = R.drawable.ic_action_new_photo_dark;
				break;

			case TYPE_GALLERY:
				resource = android.R.drawable.ic_menu_gallery;
				break;

			case TYPE_AUDIO_RECORD_FAST:
				resource = R.drawable.ic_action_mic;
				break;

			default:
				resource = R.drawable.ic_action_settings;
				break;
		}
		return resource;
	}

	@Override
	public int getWidgetLayout() {
		return R.layout.sp_widget_simple_button;
	}

	@Override
	public View getWidgetView(final Context context) {
		final LayoutInflater inflate = LayoutInflater.from(context);
		final View widgetView = inflate.inflate(this.getWidgetLayout(), null);

		return widgetView;
	}

	@Override
	public void configurePreview(final View v) {
	}

	@Override
	public void updatePreview(final View v, final Bundle widgetInfo) {
		// Mirrors updateWidgetRemoteViews on an inflated View, setting the same background and
		// icon but no click intent.
		final Context context = v.getContext();
		final ImageView background = (ImageView) v.findViewById(R.id.widget_background);
		background.setImageResource(getBackgroundResource(widgetInfo));
		((ImageButton) v.findViewById(R.id.widget_simple_button_button)).setImageResource(getImageResource(context, widgetInfo));
	}

}
