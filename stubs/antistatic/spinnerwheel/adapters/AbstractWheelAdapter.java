// Stand-in for the android-spinnerwheel library's AbstractWheelAdapter: the items of a wheel;
// notifyDataChangedEvent has the wheels that show it redraw.
package antistatic.spinnerwheel.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractWheelAdapter {
	private final DataSetObservable observers = new DataSetObservable();

	public abstract int getItemsCount();

	public abstract View getItem(int index, View convertView, ViewGroup parent);

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}

	protected void notifyDataChangedEvent() {
		observers.notifyChanged();
	}
}
