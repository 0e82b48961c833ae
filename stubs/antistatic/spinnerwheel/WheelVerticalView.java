// Stand-in for the android-spinnerwheel library's WheelVerticalView: a wheel turned up and down.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelVerticalView extends AbstractWheel {

	public WheelVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}
}
