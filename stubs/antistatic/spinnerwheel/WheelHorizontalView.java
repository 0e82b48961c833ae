// Stand-in for the android-spinnerwheel library's WheelHorizontalView: a wheel turned left and right.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelHorizontalView extends AbstractWheel {

	public WheelHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}
}
