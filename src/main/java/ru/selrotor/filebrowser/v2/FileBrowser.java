/*
 * Hosts a picker that lets the user choose media files and hands their paths back to the calling
 * activity. One container shows either the image folder list or a grid of files. Picking a folder
 * swaps in a new FilesFragment through changeFragment, and the grid's up action goes back to the
 * folder list. Choosing one or several files ends in confirm, which returns the paths under
 * KEY_SELECTED_FILE_PATHS with RESULT_OK and finishes.
 */
package ru.selrotor.filebrowser.v2;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import params.EMP;

import ru.bossnote.R;

public class FileBrowser extends FragmentActivity implements FoldersFragment.FoldersFragmentCallbackListener,
		FilesFragment.FilesActionCallbacks, FragmentManager.OnBackStackChangedListener {
	private final static String LOG_TAG = FileBrowser.class.getSimpleName();

	public final static String KEY_CURRENT_FRAGMENT = "fragment";
	/**
	 * Key of the string list of chosen file paths, used both in the result intent and in the saved
	 * state.
	 */
	public final static String KEY_SELECTED_FILE_PATHS = "selected";

	private FragmentManager fragmentManager;
	private FoldersFragment folderFragment;

	private ArrayList<String> selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_filebrowser);
		// контейнер фрагментов
		fragmentManager = getSupportFragmentManager();
		initActionBar();
		initFragments();
	}

	/**
	 * After a configuration change, the fragment manager has already restored the folder fragment
	 * under its class name tag. It is therefore looked up first and only created and added when
	 * absent, so no second copy is stacked.
	 */
	protected void initFragments() {
		// вынимаем фрагмент со списком папок, если он был
		folderFragment = (FoldersFragment) fragmentManager
				.findFragmentByTag(FoldersFragment.class.getName());
		// если не было фрагмента в контейнере, значит нужно добавить
		if (folderFragment == null) {
			folderFragment = FoldersFragment.getInstance(FileType.IMAGE);
			// Added to the back stack without animation, so the stack starts with one entry;
			// onBackPressed relies on that count.
			changeFragment(folderFragment, false, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.filebrowser_multiselect, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Shows the up arrow with a transparent icon; FilesFragment handles the resulting
	 * android.R.id.home selection.
	 */
	protected void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	@Override
	public void onBackPressed() {
		// One entry means only the folder list is shown, so back closes the picker instead of
		// popping to an empty container.
		if (fragmentManager.getBackStackEntryCount() == 1) {
			finish();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(KEY_SELECTED_FILE_PATHS, selected);
	}

	/**
	 * Collects the paths in the same order as the given files, returns them as RESULT_OK extras
	 * and closes the activity. An empty list still yields RESULT_OK with an empty path list.
	 */
	public void confirm(ArrayList<FileInfo> selected) {
		Toast.makeText(this, "Confirm: " + selected.size(), Toast.LENGTH_LONG)
				.show();
		ArrayList<String> filePaths = new ArrayList<String>();
		for (FileInfo fi : selected) {
			filePaths.add(fi.path);
			EMP.d(LOG_TAG, fi.path);
		}
		Bundle result = new Bundle();
		result.putStringArrayList(KEY_SELECTED_FILE_PATHS, filePaths);
		Intent intent = new Intent();
		intent.putExtras(result);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The fragment's class name serves as both tag and back stack name, so one entry per fragment
	 * class is expected. popBackStackImmediate with flag 0 pops everything above the entry of that
	 * name and keeps the entry itself. If such an entry was found, or a fragment with that tag is
	 * already in the manager, nothing new is committed. Example: with folders then files on the
	 * stack, moveToFolders pops back to the folder entry, gets true and runs no transaction.
	 */
	public void changeFragment(Fragment fragment, boolean animated,
			boolean addToBackStack) {
		String backStateName = fragment.getClass().getName();
		String fragmentTag = backStateName;

		boolean fragmentPopped = fragmentManager.popBackStackImmediate(
				backStateName, 0);

		EMP.d(LOG_TAG, backStateName + ": fragmentPopped ?= "
				+ fragmentPopped + ". isInFragmentManager = "
				+ (fragmentManager.findFragmentByTag(fragmentTag) == null));

		if (!fragmentPopped
				&& fragmentManager.findFragmentByTag(fragmentTag) == null) {

			FragmentTransaction transaction = fragmentManager
					.beginTransaction();

			if (animated) {
				transaction.setCustomAnimations(R.animator.push_left_in,
						R.animator.push_left_out, R.animator.push_right_in,
						R.animator.push_right_out);
			}

			transaction.replace(R.id.filebrowser_container, fragment,
					fragmentTag);
			if (addToBackStack) {
				transaction.addToBackStack(backStateName);
			}

			transaction.commit();
		}
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager.BackStackEntry backEntry = fragmentManager
				.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
		backEntry.getName();
	}

	/**
	 * getResourceName throws NotFoundException for an id with no resource name, so this lookup
	 * only feeds a debug message and its failure is caught.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			EMP.d(LOG_TAG,
					"onContextitemSelected("
							+ getResources().getResourceName(item.getItemId())
							+ ");");
		} catch (Resources.NotFoundException e) {
			EMP.e(LOG_TAG,
					"No resource for given id: " + item.getItemId());
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onFolderSelect(FileType fileType, Bundle extra) {
		changeFragment(FilesFragment.getInstance(fileType, extra), true, true);
	}

	@Override
	public void moveToFolders() {
		EMP.d(LOG_TAG, "moveToFolders();");
		changeFragment(folderFragment, true, true);
	}

	@Override
	public void onFileSelected(FileInfo fileInfo) {
		ArrayList<FileInfo> selected = new ArrayList<FileInfo>();
		selected.add(fileInfo);
		confirm(selected);
	}

	@Override
	public void onFilesSelected(ArrayList<FileInfo> selected) {
		confirm(selected);
	}

	@Override
	public void onFileOpenRequest(String uri) {
	}

	@Override
	public void onRequestMultiselect() {
	}
}
