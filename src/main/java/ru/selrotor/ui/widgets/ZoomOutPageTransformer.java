package ru.selrotor.ui.widgets;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade as they move away from the centre, the page beside the current one
 * shown at 85% size.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	public void transformPage(View view, float position) {
		if (position < -1 || position > 1) {
			view.setAlpha(0);
			return;
		}
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float gap = view.getWidth() * (1 - scale) / 2;
		view.setTranslationX(position < 0 ? gap : -gap);
		view.setScaleX(scale);
		view.setScaleY(scale);
		view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
