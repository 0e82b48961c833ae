/*
 * Configuration screen where the user picks a light or dark widget style and sees a live preview.
 * initUI must run before the stored widget info arrives, because it sets the radio group, the
 * provider instance and its preview view that later steps use. initUI creates the provider from
 * getWidgetClass by reflection and adds its view to the preview container. onWidgetInfoLoaded
 * checks the radio button for the saved style and triggers onCheckedChanged. That leads to
 * onStyleChanged, which rebuilds the info from the checked button and asks the provider to redraw
 * the preview.
 */
package ru.selrotor.widget;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.reflect.InvocationTargetException;

import ru.bossnote.R;

public abstract class BaseStyleWidgetConfigurationActivity extends RootWidgetConfigurationActivity implements
		RadioGroup.OnCheckedChangeListener {

	private RadioGroup styleGroup;
	RootWidgetProvider widget;
	private View widgetView;

	@Override
	public int getLayoutResource() {
		return R.layout.sp_widget_style_configuration;
	}

	@Override
	protected void initUI() {
		styleGroup = (RadioGroup) findViewById(R.id.widget_style);
		styleGroup.setOnCheckedChangeListener(this);
		
		try {
			// Reflection needs a public no-argument constructor on the class returned by
			// getWidgetClass; any failure here is only printed.
			widget = getWidgetClass().getConstructor().newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		widgetView = widget.getWidgetView(this);
		widget.configurePreview(widgetView);
		ViewGroup parent = (ViewGroup) findViewById(R.id.widget_style_preview);
		parent.addView(widgetView);
		fixCheckBoxBug(styleGroup);
	}
	
	/**
	 * On API 17 and lower, adds left padding to every radio button and check box in the view tree.
	 */
	public static void fixCheckBoxBug(View v) {
		// Recursion descends through every ViewGroup, and padding is added only to leaf radio
		// buttons and check boxes.
		if (Build.VERSION.SDK_INT <= 17)
			try {
				if (v instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) v;
					for (int i = 0; i < vg.getChildCount(); i++) {
						View child = vg.getChildAt(i);
						fixCheckBoxBug(child);
					}
				} else {
					if (v instanceof RadioButton || v instanceof CheckBox) {
						final float scale = v.getResources()
								.getDisplayMetrics().density;
						// Converts 24 dp to pixels with rounding; at density 1.5 that is (int)(36
						// + 0.5) = 36 extra pixels on the left.
						v.setPadding(
								v.getPaddingLeft()
										+ (int) (24.0f * scale + 0.5f),
								v.getPaddingTop(), v.getPaddingRight(),
								v.getPaddingBottom());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onWidgetInfoLoaded(Bundle widgetInfo) {
		// A missing "style" key falls back to 1, the dark style; 0 selects light and any other
		// value also selects dark.
		int style = widgetInfo.getInt("style", 1);
		int radioButtonID;
		
		switch (style) {
		case 0:
			radioButtonID = R.id.widget_style_light;
			break;
		case 1:
		default:
			radioButtonID = R.id.widget_style_dark;
			break;
		}
		styleGroup.check(radioButtonID);
		// Called directly because RadioGroup does not notify its listener when the id is already
		// checked, so the preview would otherwise keep its old look.
		onCheckedChanged(styleGroup, radioButtonID);
	}

	/* (non-Javadoc)
	 * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int style;
		
		// Dark maps to 1 and light to 0; an unknown id falls back to dark, matching the default
		// used when loading.
		switch (checkedId) {
		case R.id.widget_style_dark:
			style = 1;
			break;
		case R.id.widget_style_light:
			style = 0;
			break;
		default:
			style = 1;
			break;
		}
		
		onStyleChanged(style);
	}

	@Override
	protected Bundle fillWidgetInfo(Bundle widgetInfo) {
		// Writes the same 0/1 codes that onWidgetInfoLoaded reads back, so a saved style restores
		// the same radio button.
		switch (styleGroup.getCheckedRadioButtonId()) {
		case R.id.widget_style_dark:
			widgetInfo.putInt("style", 1);
			break;
		case R.id.widget_style_light:
			widgetInfo.putInt("style", 0);
			break;
			
		default:
			widgetInfo.putInt("style", 1);
			break;
		}
		return widgetInfo;
	}

	protected void onStyleChanged(int style) {
		// The preview bundle is built from the current radio selection on top of the stored widget
		// info.
		Bundle widgetInfo = fillWidgetInfo(getWidgetInfo());
		widget.updatePreview(widgetView, widgetInfo);
	}
	
	@Override
	public int getWidgetPreviewId() {
		return R.id.widget_style_preview;
	}

}
