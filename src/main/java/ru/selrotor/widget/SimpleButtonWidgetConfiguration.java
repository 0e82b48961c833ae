/*
 * Configuration screen for the one-button widget: it adds a radio group for the button type to the
 * base activity's shared style settings. onWidgetInfoLoaded turns a stored type into the matching
 * checked button, and fillWidgetInfo turns the checked button back into a type in the bundle, so
 * the two switches must stay in step. The audio and gallery choices are hidden, though a stored
 * value for either is still checked.
 */
package ru.selrotor.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import ru.bossnote.R;

public class SimpleButtonWidgetConfiguration
	extends BaseStyleWidgetConfigurationActivity {

	private RadioGroup typeGroup;

	@Override
	public int getLayoutResource() {
		return R.layout.sp_widget_simple_button_configuration;
	}

	@Override
	protected void initUI() {
		super.initUI();
		this.typeGroup = (RadioGroup) this.findViewById(R.id.widget_simple_button_type);
		// The listener is this activity, whose onCheckedChanged only forwards to the base class.
		this.typeGroup.setOnCheckedChangeListener(this);
		this.fixCheckBoxBug(this.typeGroup);
		// Hidden buttons stay in the group, so onWidgetInfoLoaded can still check them for a
		// stored audio or gallery type.
		this.findViewById(R.id.widget_simple_button_type_audio_record_fast).setVisibility(View.GONE);
		this.findViewById(R.id.widget_simple_button_type_gallery).setVisibility(View.GONE);
	}

	@Override
	protected void onWidgetInfoLoaded(final Bundle widgetInfo) {
		super.onWidgetInfoLoaded(widgetInfo);

		// A missing type defaults to 0, TYPE_NOTE; unknown values also land on the note button.
		final int type = widgetInfo.getInt(RootWidgetProvider.KEY_TYPE, 0);

		int checkedID;

		switch (type) {
			case SimpleButtonWidget.TYPE_NOTE:
				checkedID = R.id.widget_simple_button_type_note;
				break;

			case SimpleButtonWidget.TYPE_EVENT:
				checkedID = R.id.widget_simple_button_type_event;
				break;

			case SimpleButtonWidget.TYPE_PHOTO:
				checkedID = R.id.widget_simple_button_type_photo;
				break;

			case SimpleButtonWidget.TYPE_GEO:
				checkedID = R.id.widget_simple_button_type_geo;
				break;
			case SimpleButtonWidget.TYPE_PHOTO_FAST:
				checkedID = R.id.widget_simple_button_type_photo_fast;
				break;
			case SimpleButtonWidget.TYPE_AUDIO_RECORD_FAST:
				checkedID = R.id.widget_simple_button_type_audio_record_fast;
				break;
			case SimpleButtonWidget.TYPE_GALLERY:
				checkedID = R.id.widget_simple_button_type_gallery;
				break;

			default:
				checkedID = R.id.widget_simple_button_type_note;
				break;
		}

		this.typeGroup.check(checkedID);
		// RadioGroup.check fires no callback when the button is already checked, so the handler is
		// called directly to apply the loaded state either way.
		this.onCheckedChanged(this.typeGroup, checkedID);
	}

	@Override
	protected Bundle fillWidgetInfo(Bundle widgetInfo) {
		super.fillWidgetInfo(widgetInfo);

		// Starts at TYPE_NOTE, which also covers the case of no checked button (-1).
		int type = 0;
		final int checkedButtonId = this.typeGroup.getCheckedRadioButtonId();
		switch (checkedButtonId) {
			case R.id.widget_simple_button_type_note:
				type = SimpleButtonWidget.TYPE_NOTE;
				break;

			case R.id.widget_simple_button_type_event:
				type = SimpleButtonWidget.TYPE_EVENT;
				break;

			case R.id.widget_simple_button_type_photo:
				type = SimpleButtonWidget.TYPE_PHOTO;
				break;

			case R.id.widget_simple_button_type_geo:
				type = SimpleButtonWidget.TYPE_GEO;
				break;

			case R.id.widget_simple_button_type_photo_fast:
				type = SimpleButtonWidget.TYPE_PHOTO_FAST;
				break;
			case R.id.widget_simple_button_type_audio_record_fast:
				type = SimpleButtonWidget.TYPE_AUDIO_RECORD_FAST;
				break;
			case R.id.widget_simple_button_type_gallery:
				type = SimpleButtonWidget.TYPE_GALLERY;
				break;

			default:
				break;
		}
		// Written after the base class has filled its own fields into the same bundle.
		widgetInfo.putInt(RootWidgetProvider.KEY_TYPE, type);
		return widgetInfo;
	}

	@Override
	public void onCheckedChanged(final RadioGroup group, final int checkedId) {
		super.onCheckedChanged(group, checkedId);
	}

	@Override
	public Class<? extends RootWidgetProvider> getWidgetClass() {
		return SimpleButtonWidget.class;
	}

}
