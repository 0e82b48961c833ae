/*
 * Shows the files of one folder or album in a grid and reports the user's choice to the host
 * activity. The arguments carry the file type name plus the folder's extra bundle; onCreate passes
 * them to setSource, which restarts the loader. onCreateLoader turns them into a MediaStore query,
 * and onLoadFinished swaps the resulting cursor into the adapter. A tap returns one file, while
 * the grid's modal multiple choice mode opens an action mode that can check every item or confirm
 * the checked ones.
 */
package ru.selrotor.filebrowser.v2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;

import params.EMP;

import ru.bossnote.R;

public class FilesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {
	private final static String LOG_TAG = FilesFragment.class.getSimpleName();

	public final static String KEY_CHECKED_ITEMS = "checked", KEY_CHECKED_POSITION = "position";

	public final static String KEY_FILE_TYPE = "fileType";

	/**
	 * The loader runs on the activity's loader manager, so this id is shared with any other loader
	 * that activity uses.
	 */
	private final static int LOADER_ID = 2;

	private GridView grid;
	private FilesAdapter adapter;

	/**
	 * Set in onAttach to the host activity; each user action ends in a call on it.
	 */
	private FilesActionCallbacks fileActionCallbacks;

	/**
	 * The extra bundle is copied into the arguments so a recreated fragment reloads the same
	 * folder. The file type is put last, so it overrides a same-named key in extra.
	 */
	public static FilesFragment getInstance(final FileType fileType, final Bundle extra) {
		EMP.d(LOG_TAG, "getInstance(" + fileType + ");");
		FilesFragment fragment = new FilesFragment();

		Bundle arguments = new Bundle();
		arguments.putAll(extra); //required to correct recreating
		arguments.putString(KEY_FILE_TYPE, fileType.toString());
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EMP.d(LOG_TAG, "onCreate(savedInstanceState is null ? "
				+ (savedInstanceState == null) + ");");

		setHasOptionsMenu(true);

		// customization our loader and adapter
		adapter = new FilesAdapter(getActivity(), null,
				FilesAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		Bundle arguments = getArguments();
		// valueOf throws IllegalArgumentException if the stored name matches no constant, so the
		// arguments must come from getInstance.
		FileType fileType = FileType.valueOf(arguments.getString(KEY_FILE_TYPE));
		setSource(fileType, arguments);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(fileType.getTitleID());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EMP.d(LOG_TAG, "onCreateView(savedInstanceState is null ? "
				+ (savedInstanceState == null) + ");");
		View view = inflater.inflate(R.layout.sp_filebrowser_files, container, false);

		grid = (GridView) view.findViewById(R.id.filebrowser_files_grid);
		grid.setOnItemClickListener(this);
		grid.setAdapter(adapter);
		// In modal multiple choice mode, a long press starts the action mode handled by the
		// MultiChoiceModeListener methods below. While that mode is active, taps toggle checks
		// instead of reaching onItemClick.
		grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		grid.setMultiChoiceModeListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof FilesActionCallbacks) {
			fileActionCallbacks = (FilesActionCallbacks) activity;
		} else
			throw new ClassCastException("Fragment root activity must implement "
					+ FilesActionCallbacks.class.getSimpleName() + " interface");
	}

	/**
	 * The file type is written before extra is merged, so a file type key in extra wins; from
	 * onCreate, extra is the arguments and both hold the same value. restartLoader drops any
	 * earlier loader with this id and starts a new query through onCreateLoader.
	 */
	public void setSource(final FileType fileType, final Bundle extra) {
		EMP.d(LOG_TAG, "setSource(FileType: " + fileType + ");");
		Bundle bundle = new Bundle();
		bundle.putString(KEY_FILE_TYPE, fileType.toString());
		bundle.putAll(extra);
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
	}

	/**
	 * Walks the grid's checked positions, skips entries that are present but false, and reads each
	 * checked row by moving the adapter's cursor to it. Example: {0: true, 3: false, 5: true}
	 * gives the FileInfo of rows 0 and 5, in that order.
	 */
	public ArrayList<FileInfo> getSelected() {
		EMP.d(LOG_TAG, "getSelected();");
		ArrayList<FileInfo> selected = new ArrayList<FileInfo>();
		Cursor cursor = adapter.getCursor();
		SparseBooleanArray checkedItemsPosition = grid.getCheckedItemPositions();
		for (int i = 0; i < checkedItemsPosition.size(); i++) {
			int k = checkedItemsPosition.keyAt(i);
			boolean v = checkedItemsPosition.valueAt(i);
			EMP.d(LOG_TAG, "k: " + k + ", v: " + v);
			if (v) {
				cursor.moveToPosition(k);
				FileInfo fileInfo = new FileInfo(cursor);
				selected.add(fileInfo);
			}
		}
		return selected;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// getResourceName throws NotFoundException for ids without a resource name, so the lookup
		// only feeds a log line and its failure is caught.
		try {
			EMP.d(LOG_TAG,
					"onOptionsItemselected("
							+ getResources().getResourceName(item.getItemId()) + ");");
		} catch (Resources.NotFoundException e) {
			EMP.e(LOG_TAG, e.toString());
		}
		boolean result;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			fileActionCallbacks.moveToFolders();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EMP.d(LOG_TAG, "onItemClick(position: " + position + ", id: " + id + ");");
		// The file comes from the tapped view's holder, which bindView filled from this position's
		// row.
		fileActionCallbacks.onFileSelected(FilesAdapter.ViewHolder.get(view).getFileInfo());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		fileActionCallbacks.onRequestMultiselect();
		adapter.toggleMultiselect();

		return true;
	}

	@SuppressLint("InlinedApi")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
		FileType fileType = FileType.valueOf(extras.getString(KEY_FILE_TYPE));
		EMP.d(LOG_TAG, "onCreateLoader(id: " + id + ", fileType: " + fileType + ");");
		Uri uri = null;
		String selection = null;
		String sortOrder = null;
		String[] selectionArgs = null;
		// All of these are media columns common to images, audio and video, so one projection
		// serves each table; CursorAdapter needs _ID.
		String[] projection = new String[] { Media._ID, Media.DATA, Media.TITLE,
				Media.DISPLAY_NAME, Media.DATE_ADDED, Media.DATE_MODIFIED,
				Media.MIME_TYPE, Media.SIZE };
		switch (fileType) {
		case IMAGE:
			// Image and video folders are matched by a string bucket id, and audio by an album id
			// read as an int, which is 0 if the key is absent.
			String bucketID = extras.getString("bucket_id");
			uri = Media.EXTERNAL_CONTENT_URI;
			selection = Media.BUCKET_ID + " = ?";
			selectionArgs = new String[] { bucketID };
			sortOrder = Media.DATE_TAKEN + " DESC";
			break;
		case AUDIO:
			int albumID = extras.getInt("album_id");
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Audio.AudioColumns.ALBUM_ID + " = ?";
			selectionArgs = new String[] { String.valueOf(albumID) };
			sortOrder = MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC";
			break;
		case VIDEO:
			String bucketID2 = extras
					.getString("bucket_id");
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			selection = Media.BUCKET_ID + " = ?";
			selectionArgs = new String[] { bucketID2 };
			sortOrder = Media.DATE_TAKEN + " DESC";
			break;
		case ALL:
			return null;
		default:
			break;
		}
		return new CursorLoader(getActivity(), uri, projection, selection,
				selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		EMP.d(LOG_TAG, "onLoadeFinished()");
		// swapCursor does not close the old cursor; the loader owns and closes the cursors it
		// delivers.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		EMP.d(LOG_TAG, "onLoaderReset()");
		adapter.swapCursor(null);
	}

	/**
	 * Sends the checked files to the host, which returns them and finishes; with nothing checked,
	 * only a message is shown.
	 */
	public void finishSelection() {
		ArrayList<FileInfo> selected = getSelected();
		if (selected.size() > 0) {
			fileActionCallbacks.onFilesSelected(getSelected());
		} else {
			Toast.makeText(getActivity(), "no file selected", Toast.LENGTH_LONG).show();
		}
	}

	// MultiChoice Mode
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		EMP.d(LOG_TAG, "onCreateActionMode()");
		getActivity().getMenuInflater().inflate(R.menu.filebrowser_multiselect, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		EMP.d(LOG_TAG, "onPrepareActionMode()");
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		EMP.d(LOG_TAG, "onActionItemClicked()");
		try {
			EMP.d(LOG_TAG,
					"onOptionsItemselected("
							+ getResources().getResourceName(item.getItemId()) + ");");
		} catch (Resources.NotFoundException e) {
			EMP.e(LOG_TAG, e.toString());
		}
		switch (item.getItemId()) {
		// Each setItemChecked call fires onItemCheckedStateChanged, which refreshes the title; the
		// button is then hidden because every item is checked.
		case R.id.action_select_all:
			for (int i = 0; i < adapter.getCount(); i++)
				grid.setItemChecked(i, true);
			item.setVisible(false);
			break;
		case R.id.action_confirm:
			finishSelection();
			break;
		default:
			break;
		}
		try {
			EMP.d(LOG_TAG,
					"onOptionsItemselected("
							+ getResources().getResourceName(item.getItemId()) + ");");
		} catch (Resources.NotFoundException e) {
			EMP.e(LOG_TAG, e.toString());
		}
		// The click is reported as handled for any item, and the action mode stays open.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		EMP.d(LOG_TAG, "onDestroyActionMode()");
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
			boolean checked) {
		// Select all stays visible only while some item is unchecked: with 10 items it is hidden
		// at 10 checked and shown at 9.
		mode.getMenu().findItem(R.id.action_select_all)
				.setVisible(adapter.getCount() != grid.getCheckedItemCount());
		mode.setTitle("выбрано: " + grid.getCheckedItemCount());
		EMP.d(LOG_TAG, "onItemCheckedStateChanged(pos:" + position + ", id:" + id
				+ ", ch: " + checked);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores only positions whose value is true, plus the grid's first visible position.
		SparseBooleanArray checkedItemsPosition = grid.getCheckedItemPositions();
		ArrayList<Integer> checkedItemsPos = new ArrayList<Integer>();
		for (int i = 0; i < checkedItemsPosition.size(); i++) {
			int k = checkedItemsPosition.keyAt(i);
			boolean v = checkedItemsPosition.valueAt(i);
			EMP.d(LOG_TAG, "k: " + k + ", v: " + v);
			if (v) {
				checkedItemsPos.add(k);
			}
		}
		outState.putIntegerArrayList(KEY_CHECKED_ITEMS, checkedItemsPos);
		outState.putInt(KEY_CHECKED_POSITION, grid.getFirstVisiblePosition());
	}

	/**
	 * Implemented by the host activity. moveToFolders is called from the up action, onFileSelected
	 * from a tap, onFilesSelected from confirm and onRequestMultiselect from onItemLongClick.
	 */
	public interface FilesActionCallbacks {
		public void moveToFolders();

		public void onFileSelected(FileInfo fileInfo);
		public void onRequestMultiselect();

		public void onFilesSelected(ArrayList<FileInfo> selected);

		public void onFileOpenRequest(String uri);
	}
}
