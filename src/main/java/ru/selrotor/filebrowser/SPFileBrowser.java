/*
 * Activity that lets the user pick one or more files by browsing a grid of directory entries,
 * starting one level above the external storage directory. It hands the chosen paths back as a
 * string list in the result intent under INTENT_FILES_LIST. getDir reads a directory into the
 * parallel fileNames/filePaths lists behind a new SPFileBrowserAdapter, and grid positions index
 * those lists throughout. A tap on a file returns it at once, while multi-select collects checked
 * positions and expands checked folders into every file beneath them. The directory, the mode and
 * the checks are saved in the instance state, and onResume decides whether to reload the starting
 * directory.
 */
package ru.selrotor.filebrowser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import params.Ant;

import ru.bossnote.R;
import ru.selrotor.application.SPHelper;
import ru.selrotor.imageloader.SPImageLoader;

public class SPFileBrowser extends Activity implements AdapterView.OnItemClickListener {

	public static final String INTENT_FILES_LIST = "files_list";

	private final String TAG = "SPFileBrowser";

	private String currentDirPath;
	/**
	 * Root of browsing. Pressing back here finishes the activity with an empty list.
	 */
	private String firstDirPath;
	/**
	 * Parent of the directory shown, updated by getDir except at the root; back navigates there.
	 */
	private String backPath;

	/**
	 * Parallel lists: index i of fileNames is the display name of the entry at filePaths index i,
	 * and both match grid position i.
	 */
	private ArrayList<String> fileNames = null;
	private ArrayList<String> filePaths = null;
	/**
	 * Paths handed back by setResultAndFinish; every path to that call assigns this list first.
	 */
	private ArrayList<String> returnPathsList = null;

	private TextView tvCurrentDirPath;
	private Button btnMultiSelect;
	private Button btnAdd;
	
	/**
	 * Set by onRestart so the next onResume keeps the current listing.
	 */
	private boolean afterRestart = false;

	private GridViewCompat gridview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filebrowser_activity);

		tvCurrentDirPath = (TextView) findViewById(R.id.path);
		gridview = (GridViewCompat) findViewById(R.id.list);
		gridview.setOnItemClickListener(this);

		btnMultiSelect = (Button) findViewById(R.id.btMult);
		btnAdd = (Button) findViewById(R.id.btAdd);

		firstDirPath = Environment.getExternalStorageDirectory().getParent();

		btnMultiSelect.setOnClickListener(new View.OnClickListener() {

			@TargetApi(11)
			@Override
			public void onClick(View v) {
				// Turning the mode off clears the checks, so re-entering it starts empty.
				// invalidateViews redraws the overlays, which the adapter reads from the grid's
				// choice state.
				multiSelectActive = !multiSelectActive;
				gridview.setChoiceMode(multiSelectActive ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
				if(!multiSelectActive) gridview.clearChoices();

				changeMultiSelectButtonView();
				gridview.invalidateViews();
			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// searchList must run first because it rebuilds returnPathsList from the current
				// checks.
				searchList();
				setResultAndFinish();
			}
		});
		
		imageLoader = SPHelper.getApp(this).getImageLoader();
	}

	public void changeMultiSelectButtonView() {
		if (multiSelectActive) {
			btnMultiSelect.setText("Multi Select On");
			btnAdd.setVisibility(Button.VISIBLE);
		} else {
			btnMultiSelect.setText("Multi Select Off");
			btnAdd.setVisibility(Button.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves multi-select, then walks up one directory per press, and only at
		// firstDirPath finishes with an empty list.
		if (multiSelectActive) {
			multiSelectActive = false;
			// A fresh adapter over the same lists makes every cell redraw.
			gridview.setAdapter(new SPFileBrowserAdapter(this, fileNames, filePaths, imageLoader));
			btnMultiSelect.setText("Multi Select Off");
			btnAdd.setVisibility(Button.GONE);
		} else if (currentDirPath.equals(firstDirPath)) {
			returnPathsList = new ArrayList<String>();
			setResultAndFinish();
		} else {
			getDir(backPath);
		}
	}

	/**
	 * Always reports RESULT_OK, so an empty list, not a cancel, means nothing was chosen.
	 */
	private void setResultAndFinish() {
		Intent intent = new Intent();
		intent.putStringArrayListExtra(INTENT_FILES_LIST, returnPathsList);
		Ant.d(TAG, "return " + returnPathsList.size() + " items");
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Hidden or unreadable entries are skipped. listFiles returns null for a directory it can't
	 * list, and the loop condition turns that into an empty listing. Entries keep listFiles order,
	 * which is not sorted.
	 */
	private void getDir(String dirPath) {
		currentDirPath = dirPath;
		tvCurrentDirPath.setText("Location: " + dirPath);

		fileNames = new ArrayList<String>();
		filePaths = new ArrayList<String>();
		
		File f = new File(dirPath);
		File[] files = f.listFiles();

		// At the root, backPath is left unchanged because onBackPressed finishes there instead of
		// navigating.
		if (!dirPath.equals(firstDirPath))
			backPath = f.getParent();

		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[i];

			if (!file.isHidden() && file.canRead()) needFiles(file.getPath());
		}
		
		adapter = new SPFileBrowserAdapter(this, fileNames, filePaths, imageLoader);
		gridview.setAdapter(adapter);
	}

    private SPFileBrowserAdapter adapter;
	private SPImageLoader imageLoader;

	/**
	 * A directory is listed only if searchInFolder finds an acceptable file somewhere below it, so
	 * folder trees with no such file are hidden.
	 */
	private void needFiles(String file_path) {
		File file = new File(file_path);

		if (file.isDirectory()){
			if (searchInFolder(file)){
				filePaths.add(file.getPath());
				fileNames.add(file.getName());
			}
		}else if (checkFile(file)){
			filePaths.add(file.getPath());
			fileNames.add(file.getName());
		}
	}

	// true if the folder, at any depth, holds a visible readable file that passes checkFile
	private boolean searchInFolder(File dir) {
		boolean found = false;

		File[] files = dir.listFiles();
		if (files == null) return false;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			 if (!file.isHidden() && file.canRead()) {
				 if (file.isDirectory()){
					if (searchInFolder(file)) {
						found = true;
						break;
					}
				 }else{
					if (checkFile(file)) {
						found = true;
						break;
					}
				 }
			 }
		}

		return found;
	}

	private boolean checkFile(File file){
		// every file is accepted
		return true;
	}

	private boolean multiSelectActive = false;
	/**
	 * True on a fresh start. onRestoreInstanceState clears it so onResume doesn't replace the
	 * restored directory with firstDirPath.
	 */
	private boolean rotate = true;
	
	/**
	 * Maps checked grid positions back to filePaths by index. A checked folder contributes every
	 * file under it via searchFolder, and a checked file contributes itself. Example: with
	 * position 0 (a folder holding a.jpg and sub/b.txt) and position 2 (c.png) checked, the result
	 * is a.jpg, b.txt and c.png.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void searchList() {

		SparseBooleanArray checkArray = gridview.getCheckedItemPositions();
		returnPathsList = new ArrayList<String>();

		int count = filePaths.size();

		for (int i = 0; i < count; i++) {
			if (checkArray.get(i)) {
				File file = new File(filePaths.get(i));
				if (file.isDirectory()){
					Log.d(TAG, "folder checked");
					searchFolder(file);
				}else if (checkFile(file))
					returnPathsList.add(file.getPath());
			}
		}
	}

	/**
	 * Appends to returnPathsList, which searchList has just reset. Unlike the listing, this walk
	 * does not skip hidden or unreadable entries.
	 */
	protected void searchFolder(File f){
		File[] files = f.listFiles();
		if (files == null) return;

		Log.d(TAG, "filearray size = " + files.length);
		for (int i = 0; i < files.length; i++){
			File file = files[i];

			if (file.isDirectory()){
				searchFolder(file);
			}else{
				Log.d(TAG, "check file " + file + " with result " + checkFile(file));
				if (checkFile(file)) {
					Log.d(TAG, "adding in list: " + file.getPath());
					returnPathsList.add(file.getPath());
				}
			}
		}
	}

	/**
	 * In multi-select a tap only triggers a redraw so the overlays follow the grid's checked
	 * state. Otherwise a readable folder is opened, an unreadable one raises an alert, and a file
	 * is returned on its own.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		File file = new File(filePaths.get(position));
		Log.d(TAG, "multiSelect : " + multiSelectActive);
		if (!multiSelectActive) {
			if (file.isDirectory()) {
				if (file.canRead()) getDir(filePaths.get(position));
				else alertForDeniteDir(file);
			} else {
				returnPathsList = new ArrayList<String>();
				returnPathsList.add(filePaths.get(position));
				setResultAndFinish();
			}
		} else {
			gridview.invalidateViews();
		}
	}

	private void alertForDeniteDir(File file) {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.app_ico)
		.setTitle("[" + file.getName() + "] folder can't be read!")
		.setPositiveButton("OK", null).show();
	}

	/**
	 * SAVE STATE
	 */

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs before onResume, so clearing rotate here stops onResume from resetting to
		// firstDirPath. getDir must come before performCheckAfterRestore so the saved positions
		// apply to the re-read listing.
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "restoreInstanceState");
		rotate = false;

		multiSelectActive = savedInstanceState.getBoolean("flag");
		currentDirPath = savedInstanceState.getString("dirPos");

		changeMultiSelectButtonView();
		getDir(currentDirPath);

		boolean[] checkStates = savedInstanceState.getBooleanArray("checkedPos");

		performCheckAfterRestore(checkStates);
		Log.d(TAG, "Restore      rotate");

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "saveInstanceState");
		savedInstanceState.putBoolean("flag", multiSelectActive);
		savedInstanceState.putString("dirPos", currentDirPath);
		// Null when multi-select is off.
		savedInstanceState.putBooleanArray("checkedPos", convertSparseCheckedArrayToNormal());
		super.onSaveInstanceState(savedInstanceState);
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void performCheckAfterRestore(boolean[] checkStates) {
		if (multiSelectActive) gridview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (checkStates != null) {
			for (int i = 0; i < checkStates.length; i++) 
				gridview.setItemChecked(i, checkStates[i]);
		}
		gridview.invalidateViews();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean[] convertSparseCheckedArrayToNormal(){
		boolean[] checkedItems = null;
		if (!multiSelectActive) return null;
		else {
			checkedItems = new boolean[filePaths.size()];
			SparseBooleanArray checked = gridview.getCheckedItemPositions(); 
			for (int i = 0; i < checkedItems.length; i++)
				checkedItems[i] = checked.get(i);
		}
		return checkedItems;
	}
	
	// LIFE CYCLE
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
		// Marks a return from the stopped state so onResume keeps the listing.
		afterRestart = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// There are three cases. After onRestart the flag is consumed and nothing reloads. After a
		// restore, rotate is false and nothing reloads. On a first start, the root listing is
		// loaded.
		if (afterRestart) afterRestart = false;
		else 
			if (rotate) {
				currentDirPath = firstDirPath;
				changeMultiSelectButtonView();
				getDir(currentDirPath);	
			}
		
		Log.d(TAG, "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}
}
