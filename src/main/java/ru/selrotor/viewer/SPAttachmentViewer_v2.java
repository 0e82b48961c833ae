/*
 * Shows the attachments of one note in a ViewPager, one page per attachment in reverse list order,
 * so page p shows attachment count - p - 1. The note ID comes from the intent and is loaded
 * through a CursorLoader. Each result whose attachments differ from the held note replaces it, and
 * a posted task rebuilds the pager on the page of selectedAttachmentId. Pages call onTap to toggle
 * between shown bars and immersive fullscreen. The options menu shares, shows info for, edits or
 * deletes the attachment on the current page, so each of those first needs a loaded note with at
 * least one attachment.
 */
package ru.selrotor.viewer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.io.File;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPTrackingActivity;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.filebrowser.FileChecker;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.provider.Contract;

public class SPAttachmentViewer_v2 extends SPTrackingActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener, OnFragmentTapListener {

	private static final String LOG_TAG = SPAttachmentViewer_v2.class.getSimpleName();
	/**
	 * Besides gating loader logging, its value true is what onCreateOptionsMenu returns, which
	 * lets the menu be shown.
	 */
	private static final boolean DEV = true;

	private static final int LODER_ID = 1;

	private ViewPager pager;
	private ViewerFragmentPagerAdapter pagerAdapter;
	private SPNote note;
	private Dialog dialogDelete;
	/**
	 * Id of the attachment on the shown page. It starts from the optional "attachment" extra, is
	 * updated on each page change, and is used after a reload to find that attachment's new page.
	 */
	private String selectedAttachmentId;
	private TextView attachmentsNum;
	/**
	 * Starts at 0, which matches no real orientation, so the first orientation change seen always
	 * shows the bars again.
	 */
	private int lastOrientation;

	private View bottomPanel;

	/**
	 * True means the bars are currently shown, so the next tap hides them; onCreate starts with
	 * them shown.
	 */
	boolean fullscreen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EMP.e(LOG_TAG, "onCreate()");

		setContentView(R.layout.sp_attachment_viewer_v2);

		bottomPanel = findViewById(R.id.attachment_viewer_bottom_panel);

		initActionBar();
		showActionBar();

		pager = (ViewPager) findViewById(R.id.attachment_viewer_pager);
		pagerAdapter = new ViewerFragmentPagerAdapter(this, getSupportFragmentManager());

		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		Bundle b = getIntent().getExtras();
		// Without an "ID" extra there is nothing to load and the activity finishes at once.
		if (b != null && b.containsKey("ID")) {
			final String id = b.getString("ID");
			if (b != null && b.containsKey("attachment")) {
				selectedAttachmentId = b.getString("attachment");
			}

			// The activity listens to both buttons; onClick(DialogInterface) tells this dialog
			// apart by identity.
			dialogDelete = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.att_viewer_delete_msg)).setNegativeButton(R.string.cancel, this).setPositiveButton(R.string.yes, this).create();

			Bundle args = new Bundle();
			args.putString("ID", id);
			// The note arrives in onLoadFinished, which is what fills the pager; until then the
			// adapter has no pages.
			getSupportLoaderManager().initLoader(LODER_ID, args, this);

			findViewById(R.id.action_prevous_item).setOnClickListener(this);
			findViewById(R.id.action_next_item).setOnClickListener(this);
			attachmentsNum = (TextView) findViewById(R.id.attachment_viewer_num);

		} else {
			finish();
		}
	}

	@Override
	public void onTap() {
		if (fullscreen)
			hideActionAndStatusBars();
		else
			showActionBar();
		fullscreen = !fullscreen;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.attachment_viewer, menu);
        MenuItem menuItem = menu.findItem(R.id.action_share);
        ShareActionProvider shareActionProvider =  (ShareActionProvider)menuItem.getActionProvider();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The shown attachment's file; the menu is built again whenever the shown page changes.
        if (pagerAdapter.getCount() > 0)
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getSelectedAttachment().getFilePath(this, SPAttach.VIEW_FILE))));
        shareActionProvider.setShareIntent(intent);

		// Returning true makes the inflated menu visible.
		return SPAttachmentViewer_v2.DEV;
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_attachment_viewer_actionbar));

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change brings the bars back; other configuration changes leave
		// fullscreen as it is.
		if (newConfig.orientation != lastOrientation) {
			showActionBar();
			lastOrientation = newConfig.orientation;
		}
	}

	private void hideActionAndStatusBars() {

        View decorView = getWindow().getDecorView();
        // Hide the status bar in sticky immersive mode, keeping a stable fullscreen layout.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		getActionBar().hide();

		// The animation only draws the panel lower, so setFillAfter is needed to keep it pushed
		// down by its full measured height once the animation ends.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, bottomPanel.getMeasuredHeight());
		anim.setFillAfter(true);
		anim.setDuration(300);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		bottomPanel.startAnimation(anim);
	}

	private void showActionBar() {
		View decorView = getWindow().getDecorView();
		// Show the status bar.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		decorView.setSystemUiVisibility(uiOptions);
		getActionBar().show();

		// Mirrors the hide animation: the panel starts one panel-height down and slides back to
		// its laid-out place.
		TranslateAnimation anim = new TranslateAnimation(0, 0, bottomPanel.getMeasuredHeight(), 0);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(true);
		anim.setDuration(300);
		bottomPanel.startAnimation(anim);
	}

	private SPAttach getSelectedAttachment() {
		// Reversed mapping: with 3 attachments, page 0 gives index 2 and page 2 gives index 0.
		// Needs a loaded note with at least one attachment.
		return note.attachments.get(pager.getAdapter().getCount() - pager.getCurrentItem() - 1);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_prevous_item:
			// On the first and last page the matching arrow is hidden by checkArrowsState.
			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			break;
		case R.id.action_next_item:
			pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.action_info:
			showInfoWindow();
			break;

		case R.id.action_edit:
			SPAttachManager.editAttachment(SPAttachmentViewer_v2.this, note, getSelectedAttachment());
			break;

		case R.id.action_remove:
			// Keeps a second show of the same dialog from being stacked while it is open.
			if (!dialogDelete.isShowing()) {
				dialogDelete.show();
			}
			break;

		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:

			// delete attachment
			if (dialogDelete == dialog) {
				// Removes the attachment on the current page, using the same reversed index as
				// getSelectedAttachment, from a clone of the note, and stores the result through
				// updateFromUI.
				SPNote obj = note.clone();
				obj.attachments.remove(pagerAdapter.getCount() - 1 - pager.getCurrentItem());
				obj.updateFromUI(this);
				// finish this activity if no attachments left
				if(obj.attachments.size() == 0)
				{
					finish();
				}
			}
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			break;
		}

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int page) {
		// Keeping the id current lets a later reload return to the same attachment even if its
		// position changes.
		selectedAttachmentId = getSelectedAttachment().id;
		checkArrowsState(page);
	}

	@SuppressWarnings("unused")
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (DEV)
			EMP.w(LOG_TAG, "onCreateLoader");
		CursorLoader loader = null;
		if (args != null && args.containsKey("ID")) {
			// Selects the notes row whose ID column matches the id passed from onCreate.
			loader = new CursorLoader(this, Contract.Notes.CONTENT_URI, null, "ID = ? ", new String[] { args.getString("ID") }, null);
		}
		// Null only when args lack "ID", which onCreate never does.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (DEV)
			EMP.w(LOG_TAG, "onLoadFinished()");
		if (data == null || data.getCount() == 0) {
			EMP.d(LOG_TAG, "loader. DS don't have any note with this ID");
			finish();
			return;
		}
		data.moveToFirst();
		SPNote newNote = SPNote.parse(data);

		// On the first load an empty SPNote stands in for the old note so compare has something to
		// diff against; a null parse is checked only on later loads.
		if (note == null) {
			note = new SPNote();
		} else if (newNote == null) {
			EMP.d(LOG_TAG, "loader. newNote == null. DS don't have any note with this ID");
			finish();
			return;
		}

		// Only a change reported in "attachments" rebuilds the pager; other field changes keep the
		// current pages.
		if (note.compare(newNote).contains("attachments")) {
			this.note = newNote;
			if (this.note.attachments.size() == 0) {
				EMP.d(LOG_TAG, "loader. no attachment for this note. we do not need show anything");
				finish();
			}

			// restore the page of the previously selected attachment after reloading
			pager.post(new Runnable() {

				@Override
				public void run() {
					// Falls back to the current page if the selected id is no longer present. For
					// example, if the id is found at index 0 of 4 attachments, newIndex becomes 3.
					int newIndex = pager.getCurrentItem();
					for (int i = 0; i < note.attachments.size(); i++) {
						if (selectedAttachmentId != null && selectedAttachmentId.equals(note.attachments.get(i).id)) {
							newIndex = note.attachments.size() - i - 1;
							break;
						}
					}
					// Detaching and reattaching the adapter makes the pager build every page again
					// from the new note.
					pager.setAdapter(null);
					pagerAdapter.setNote(note);
					pager.setAdapter(pagerAdapter);
					pager.setCurrentItem(newIndex);
					// onPageSelected may not fire when newIndex is already the pager's current
					// page, so arrows, counter and menu are refreshed here directly.
					checkArrowsState(newIndex);
				}
			});
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@SuppressWarnings("deprecation")
	private void checkArrowsState(int page) {
		// With a single attachment, page 0 is both first and last, so both arrows are hidden.
		findViewById(R.id.action_prevous_item).setVisibility((page == 0) ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.action_next_item).setVisibility((page == pagerAdapter.getCount() - 1) ? View.INVISIBLE : View.VISIBLE);
		// The 1-based counter reads the pager's own current item, e.g. page 1 of 5 shows "2/5".
		attachmentsNum.setText(String.valueOf(pager.getCurrentItem() + 1) + "/" + String.valueOf(pagerAdapter.getCount()));
		// Rebuilding the menu points the share intent at the file of the newly shown attachment.
		invalidateOptionsMenu();
	}

	private void showInfoWindow() {
		SPAttach attach = getSelectedAttachment();
		View view = getLayoutInflater().inflate(R.layout.sp_attachment_viewer_info, null);
		TextView tv = (TextView) view.findViewById(R.id.attachment_viewer_info_name);
		tv.setText(attach.fileName);
		tv = (TextView) view.findViewById(R.id.attachment_viewer_info_info);
		tv.setText(attach.title);
		tv = (TextView) view.findViewById(R.id.attachment_viewer_info_size);
		tv.setText(attach.getHumanReadableFileSize());
		tv = (TextView) view.findViewById(R.id.attachment_viewer_info_format);
		tv.setText(attach.getFileExtension());

		// Here tv still holds the format view; for GEO attachments the format and size rows and
		// their titles are all hidden.
		if (attach.getAttachmentType() == FileChecker.FILE_TYPE.GEO) {
			tv.setVisibility(View.GONE);
			tv = (TextView) view.findViewById(R.id.attachment_viewer_info_size);
			tv.setVisibility(View.GONE);
			view.findViewById(R.id.attachment_viewer_info_format_title).setVisibility(View.GONE);
			view.findViewById(R.id.attachment_viewer_info_size_title).setVisibility(View.GONE);
		}

		Dialog d = new AlertDialog.Builder(this).setView(view).setCancelable(true).create();
		d.setCanceledOnTouchOutside(true);
		d.show();
	}
}
