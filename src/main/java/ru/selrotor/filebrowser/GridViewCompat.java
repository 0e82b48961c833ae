package ru.selrotor.filebrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The file grid of SPFileBrowser; GridView's own choice mode (checked positions, clearChoices)
 * does the selecting.
 */
public class GridViewCompat extends GridView {

	/**
	 * All three GridView constructors, so layouts can inflate it with or without a style.
	 */
	public GridViewCompat(Context context) {
		super(context);
	}

	public GridViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewCompat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
