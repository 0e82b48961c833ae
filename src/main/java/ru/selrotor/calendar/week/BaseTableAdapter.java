package ru.selrotor.calendar.week;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter of a table with fixed headers: row -1 is the top header, column -1 the left header,
 * (-1,-1) the corner, (-2,-2) the edit cell overlay and (-3,-3) the time line overlay.
 */
public abstract class BaseTableAdapter {
	/**
	 * Observers are held here, not by subclasses, so notifyDataSetChanged reaches every registered
	 * table.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	public abstract int getRowCount();

	public abstract int getColumnCount();

	/** The column shown first when the table is laid out. */
	public abstract int getFirstColumn();

	/** The row shown first when the table is laid out. */
	public abstract int getFirstRow();

	/**
	 * Column -1 is the left header.
	 */
	public abstract int getWidth(int column);

	/**
	 * Row -1 is the top header.
	 */
	public abstract int getHeight(int row);

	public abstract int getItemViewType(int row, int column);

	public abstract int getViewTypeCount();

	public abstract View getView(int row, int column, View convertView, ViewGroup parent);

	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Each registered observer's onChanged runs at once, on the calling thread.
	 */
	public void notifyDataSetChanged() {
		dataSetObservable.notifyChanged();
	}
}
