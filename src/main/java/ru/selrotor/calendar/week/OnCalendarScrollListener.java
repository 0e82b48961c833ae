package ru.selrotor.calendar.week;

/**
 * Receives scroll state changes and positions of the week calendar.
 */
public interface OnCalendarScrollListener {

	// Please read documents of the same constants in AbsListView

	int STATE_IDLE = 0;
	/**
	 * Same values as the AbsListView scroll state constants.
	 */
	int STATE_SCROLL = 1;
	int STATE_FLING = 2;

	void onScrollStateChanged(int state);

	void onScroll(int firstVisibleItem, int visibleCount,
			int totalCount, int firstVisibleItemOffset);

}
