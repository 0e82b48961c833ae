/*
 * Lists every FileType in declaration order and shows each one as a text label from its title
 * resource, in both the spinner's closed layout and its drop-down layout.
 */
package ru.selrotor.filebrowser.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The file types for the action bar's list navigation; an item's id is the type's id, which
 * FoldersFragment.onNavigationItemSelected switches on.
 */
public class FileTypeSpinnerAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Filled from values(), so a type's position equals its ordinal, which getItemPosition relies
	 * on.
	 */
	private final FileType[] types = FileType.values();

	public FileTypeSpinnerAdapter(Context context, FileType selected) {
		this.context = context;
	}

	public int getItemPosition(FileType type) {
		return type.ordinal();
	}

	@Override
	public int getCount() {
		return types.length;
	}

	@Override
	public FileType getItem(int position) {
		return types[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the type's own ID, not its position, so a selection stays tied to the type
		// itself.
		return types[position].getID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return label(android.R.layout.simple_spinner_item, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return label(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	private View label(int layout, int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is and only gets its text reset. The platform's spinner
		// item layouts are TextViews, which this cast needs.
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layout, parent, false));
		view.setText(types[position].getTitleID());
		return view;
	}
}
