// Stand-in for the android-spinnerwheel library's OnWheelChangedListener.
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
