/*
 * Shows media folders of one file type in a grid and reports a tapped folder to its host activity.
 * A type can be chosen at creation, from the action-bar list or from the options menu. Each route
 * goes through setFileType, which restarts one loader with the type in a Bundle. onCreateLoader
 * builds a grouped MediaStore query for that type, and onLoadFinished hands the cursor and the
 * type to the adapter. The host must implement FoldersFragmentCallbackListener, and the chosen
 * type survives recreation through the saved instance state.
 */
package ru.selrotor.filebrowser.v2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import params.EMP;

import ru.bossnote.R;

public class FoldersFragment extends Fragment implements AdapterView.OnItemClickListener,
	LoaderManager.LoaderCallbacks<Cursor>, ActionBar.OnNavigationListener {
	/**
	 * Key used for the type name in the arguments, in the saved state and in the loader Bundle
	 * alike.
	 */
	public static final String KEY_FILE_TYPE = "fileType";
	public static final String KEY_STATE = "state";
	/**
	 * Every restart reuses this id, so a new type replaces the old query instead of adding a
	 * second one.
	 */
	public static final int LOADER_ID = 1;
	
	private static final String LOG_TAG = FoldersFragment.class.getSimpleName(); 
	
	public static enum States {
		FULL,
		COMPACT,
		HIDDEN
	}
	
	public static  interface FoldersFragmentCallbackListener {
		/**
		 * item is the clicked cell's info Bundle: a BUCKET_ID string for images and video, an
		 * ALBUM_ID int for audio, and empty for ALL.
		 */
		public void onFolderSelect(FileType fileType, Bundle item);
	}
	
	private FoldersFragmentCallbackListener callbackListener;
	
	
	private GridView grid;
	private FoldersAdapter adapter;
	private States state;
	private FileType fileType;
	
	public static FoldersFragment getInstance(FileType fileType) {
		FoldersFragment ff = new FoldersFragment();
		
		Bundle args = new Bundle();
		// Read back with FileType.valueOf, so the stored string must be the constant's name.
		args.putString(KEY_FILE_TYPE, fileType.toString());
		ff.setArguments(args);
		
		return ff;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EMP.d(LOG_TAG, "onCreate();");
		setHasOptionsMenu(true);
		// The adapter starts with no cursor; one arrives in onLoadFinished.
		adapter = new FoldersAdapter(getActivity(), null, FoldersAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// Saved state wins over the arguments, so a type picked after creation survives
		// recreation; IMAGE is the fallback when neither holds one.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_FILE_TYPE)) {
			fileType = FileType.valueOf(
					savedInstanceState.getString(KEY_FILE_TYPE));
		} else if (getArguments() != null && getArguments().containsKey(KEY_FILE_TYPE)) {
			fileType = FileType.valueOf(getArguments().getString(KEY_FILE_TYPE));
		} else {
			fileType = FileType.IMAGE;
		}
		EMP.d(LOG_TAG, "onCreate(); fileType: " + fileType);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FoldersFragmentCallbackListener) {
			callbackListener = (FoldersFragmentCallbackListener) activity;
		} else {
			// Failing at attach time rejects a host without the listener before onItemClick would
			// need it.
			throw new ClassCastException(
					"fragment root activity must implement " + FoldersFragmentCallbackListener.class.getSimpleName() + " interface");
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EMP.d(LOG_TAG, "onCreateView();");
		View v = inflater.inflate(R.layout.sp_filebrowser_folders, container, false);
		grid = (GridView) v.findViewById(R.id.filebrowser_folders_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		// Starts the first load only once the grid and adapter exist, since the result goes
		// straight into the adapter.
		setFileType(fileType);
		
		return v;
	}
	
	@Override
	public void onItemClick(AdapterView<?> gridView, View v, int pos, long id) {
		EMP.d(LOG_TAG, "onItemClick(pos:" + pos + ");");
		// Passes the Bundle owned by the clicked cell's holder, which holds the key of the row
		// bound there.
		callbackListener.onFolderSelect(fileType, FoldersAdapter.ViewHolder.get(v).info);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.filebrowser, menu);
		// Runs again after each invalidateOptionsMenu, so the list is rebuilt with the current
		// type selected.
		FileTypeSpinnerAdapter spAdapter = new FileTypeSpinnerAdapter(getActivity(), fileType);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(spAdapter, this);
		actionBar.setTitle(null);
		actionBar.setSelectedNavigationItem(spAdapter.getItemPosition(fileType));
	}
	
	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		// The list adapter's item id is matched against the same resource ids the menu uses; any
		// other id returns false, so the selection counts as unhandled.
		int iid = (int) id;
		boolean value = true;
		switch (iid) {
		case android.R.id.home:
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			break;
		
		case R.id.filetype_all:
			setFileType(FileType.ALL);
			break;
		case R.id.filetype_audio:
			setFileType(FileType.AUDIO);
			break;
		case R.id.filetype_image:
			setFileType(FileType.IMAGE);
			break;
		case R.id.filetype_video:
			setFileType(FileType.VIDEO);
			break;
		default:
			value = false;
		}
		
		return value;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = true;
		// getResourceName throws for ids without a resource name, so only the log is guarded and
		// the switch still runs.
		try {
			EMP.d(LOG_TAG, "onOptionsItemselected(" + getResources().getResourceName(item.getItemId()) + ");");
		} catch (Resources.NotFoundException e) {
			EMP.e(LOG_TAG, e.toString());
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			break;
		
		case R.id.filetype_all:
			setFileType(FileType.ALL);
			// The menu is rebuilt so the action-bar list shows the newly chosen type.
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.filetype_audio:
			setFileType(FileType.AUDIO);
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.filetype_image:
			setFileType(FileType.IMAGE);
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.filetype_video:
			setFileType(FileType.VIDEO);
			getActivity().invalidateOptionsMenu();
			break;
		default:
			// Other items go to the base Fragment, which returns false unless overridden.
			value = super.onOptionsItemSelected(item);
		}
		
		return value;
	}
	
	public void setFileType(FileType fileType) {
		EMP.d(LOG_TAG, "setFileType(" + fileType + ");");
		// A null type is ignored and the current one kept; getActivity must be non-null here, so
		// this may only run while attached.
		if (fileType != null) {
			this.fileType = fileType;
			Bundle bundle = new Bundle();
			bundle.putString(KEY_FILE_TYPE, this.fileType.toString());
			// restartLoader drops any running query for this id and calls onCreateLoader with the
			// Bundle, so the type travels with the request.
			getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
		}
	}
	
	public void setState(States state) {
		EMP.d(LOG_TAG, "setState(" + state + ");");
		// FULL passes -1, GridView.AUTO_FIT, to fit as many columns as the width allows; COMPACT
		// and HIDDEN both use a single column.
		switch (state) {
		case FULL:
			grid.setNumColumns(-1);
			break;
		case COMPACT:
			grid.setNumColumns(1);
			break;
		case HIDDEN:
			grid.setNumColumns(1);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String[] projection;
		Uri contentUri;
		final String selection;
		final String[] selectionArgs;
		final String sortOrder;
		
		// Re-read from args so that fileType names the type of the query being built, which
		// onLoadFinished then hands to the adapter.
		fileType = FileType.valueOf(args.getString(KEY_FILE_TYPE));
		EMP.d(LOG_TAG, "onCreateLoader(id: " + id + ", fileType: " + fileType + ");");
		
		// The selection closes the provider's WHERE parentheses to append a GROUP BY clause
		switch (fileType) {
		case IMAGE:
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			projection = new String[]{
					MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DATE_ADDED,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.MIME_TYPE
			};
			// Inside the provider's parentheses this reads WHERE (1) GROUP BY 1,(2): the
			// always-true condition keeps every row and the appended clause groups them.
			selection = "1) GROUP BY 1,(2";
			selectionArgs = new String[0];
			// Groups are ordered by their newest datetaken value, so the most recently taken
			// folder comes first.
			sortOrder = "MAX(datetaken) DESC";
			break;
		case AUDIO:
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			projection = new String[] {
					MediaStore.Audio.AudioColumns.ALBUM_ID,
					MediaStore.Audio.AudioColumns.ALBUM,
					MediaStore.Audio.AudioColumns.DATE_ADDED,
					MediaStore.Audio.AudioColumns.DATA,
					MediaStore.Audio.AudioColumns._ID,
					MediaStore.Audio.AudioColumns.MIME_TYPE
			};
			// Same clause as for images, applied to the audio projection, whose first columns are
			// ALBUM_ID and ALBUM.
			selection = "1) GROUP BY 1,(2";
			sortOrder = "MAX(" + MediaStore.Audio.AudioColumns.DATE_ADDED + ") DESC";
			selectionArgs = new String[0];
			break;
		case VIDEO:
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			projection = new String[] {
					MediaStore.Video.VideoColumns.BUCKET_ID,
					MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Video.VideoColumns.DATE_ADDED,
					MediaStore.Video.VideoColumns.DATA,
					MediaStore.Video.VideoColumns._ID,
					MediaStore.Video.VideoColumns.MIME_TYPE,
			};
			selection = "1) GROUP BY 1,(2";
			sortOrder = "MAX(" + MediaStore.Video.VideoColumns.DATE_ADDED + ") DESC";
			selectionArgs = new String[0];
			break;
		case ALL:
			contentUri = MediaStore.Files.getContentUri("external");
			projection = new String[] {
					MediaStore.Files.FileColumns.PARENT,
					MediaStore.Files.FileColumns.DATE_ADDED,
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.MIME_TYPE
			};
			// Becomes WHERE (1) GROUP BY (parent), one row per parent directory whatever the
			// file's type.
			selection = "1) GROUP BY (" + MediaStore.Files.FileColumns.PARENT;
			sortOrder = "MAX(" + MediaStore.Files.FileColumns.DATE_ADDED + ") DESC";
			selectionArgs = new String[0];
			break;
		default :
			// No loader is created for a type without a query.
			return null;
		}
		return new CursorLoader(getActivity(), contentUri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The type is set before the swap because the swap triggers rebinds that pick columns by
		// type.
		adapter.setFileType(fileType);
		// swapCursor leaves the old cursor open, since the loader owns and closes it.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back first in onCreate, ahead of the arguments.
		outState.putString(KEY_FILE_TYPE, fileType.toString());
		
	}
}
