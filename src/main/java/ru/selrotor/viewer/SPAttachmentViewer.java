/*
 * Shows the attachments of one note as swipeable pages, loading the note from the notes content
 * provider by the id in the launching intent. A CursorLoader delivers the note row, and
 * onLoadFinished replaces the activity's note when its attachments differ and rebuilds the pager
 * adapter. noteLoaded then jumps once to the attachment the intent asked for. Pager positions run
 * in the reverse order of the note's attachment list, so lookups convert with count - 1 -
 * position. Panel buttons open, describe, edit, delete or step between attachments, and deletions
 * and paint results are saved through a cloned note's updateFromUI.
 */
package ru.selrotor.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import params.Ant;
import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.filebrowser.FileChecker;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.provider.Contract;
import ru.selrotor.ui.widgets.ZoomOutPageTransformer;

/**
 * The activity is its own listener for pager pages, panel buttons, the cursor loader and the
 * delete dialog, so each callback below reads the same note, pager and adapter fields.
 */
public class SPAttachmentViewer extends SPRootActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		DialogInterface.OnClickListener {

	/**
	 * Checked in onActivityResult to spot a result from the paint screen, which carries "filePath"
	 * and "id" extras.
	 */
	private final static int REQUEST_CODE_PAINT = 1;

	public SPAttachmentViewer() {
		super();
	}

	private View topPanel;
	private View bottomPanel;
	private Animation topPanelAnimIn;
	private Animation topPanelAnimOut;
	private Animation bottomPanelAnimIn;
	private Animation bottomPanelAnimOut;
	
	/**
	 * Starts SPAttachmentViewer_v2, not this class, passing the note id under "ID" and the
	 * attachment id under "attachment".
	 */
	public static void openMe(Activity context, SPAttach attach) {
		final Intent intent = new Intent(context, SPAttachmentViewer_v2.class);
		intent.putExtra("ID", attach.noteID);
		intent.putExtra("attachment", attach.id);
		context.startActivity(intent);
	}

	MyFragmentPagerAdapter pagerAdapter;

	ViewPager pager;

	private String noteID;

	/**
	 * The activity's copy of the loaded note, null until the first load; onClick and the delete
	 * dialog read attachments from it, while the adapter keeps its own reference.
	 */
	private SPNote note;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	int page = -1;
	/**
	 * Lets noteLoaded jump to the requested attachment only after the first rebuild, so later
	 * reloads keep the user's page.
	 */
	boolean firstLoad = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_attachment_viewer);
        initViews();
        setListeners();
        initAnimation();
        if (savedInstanceState == null) {
			EMP.d(LOG_TAG, "onCreate(null)");
		} else {
			EMP.d(LOG_TAG, "onCreate(!null)");
		}
        // The id is the selection argument of the loader query, so it must be set before
        // initLoader runs.
        noteID = getIntent().getExtras().getString("noteID");

        pager = (ViewPager)findViewById(R.id.attachment_viewer_pager);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());        
        pager.setAdapter(pagerAdapter);
        
        pager.setOnPageChangeListener(this);
        
        // Passing true draws pages in reverse order while ZoomOutPageTransformer animates them.
        pager.setPageTransformer(true, new ZoomOutPageTransformer());
        
        getSupportLoaderManager().initLoader(0, null, this);
        
        // Both buttons report to onClick(DialogInterface, int), which compares the dialog it gets
        // against this field.
        deleteDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.att_viewer_delete_msg))
        	.setNegativeButton(R.string.cancel, this)
        	.setPositiveButton(R.string.yes, this).create();
        attachmentsNum = (TextView)findViewById(R.id.attachment_viewer_num);
    }    
    
	private void initViews() {
		topPanel = findViewById(R.id.attachment_viewer_top_panel);
		bottomPanel = findViewById(R.id.attachment_viewer_bottom_panel);
	}

	private void setListeners() {
		findViewById(R.id.attachment_viewer_edit).setOnClickListener(this);
		findViewById(R.id.attachment_viewer_remove).setOnClickListener(this);
		findViewById(R.id.attachment_viewer_open).setOnClickListener(this);
		findViewById(R.id.attachment_viewer_prev).setOnClickListener(this);
		findViewById(R.id.attachment_viewer_next).setOnClickListener(this);
		findViewById(R.id.attachment_viewer_info).setOnClickListener(this);
		findViewById(R.id.attachment_viewer_draw).setOnClickListener(this);
		findViewById(R.id.attachment_viewer_edit).setOnClickListener(this);
		findViewById(R.id.attachment_viewer_share).setOnClickListener(this);
	}


    private void initAnimation() {
		topPanelAnimIn = AnimationUtils.loadAnimation(this, R.animator.push_down_in);
		topPanelAnimOut = AnimationUtils.loadAnimation(this, R.animator.push_up_out);
		bottomPanelAnimIn = AnimationUtils.loadAnimation(this, R.animator.push_up_in);
		bottomPanelAnimOut = AnimationUtils.loadAnimation(this, R.animator.push_down_out);
	}

	/**
	 * Finds the requested attachment's list index and turns it into a page; with 3 attachments,
	 * index 0 becomes page 2. If no id matches, the page is left as it is.
	 */
	private void noteLoaded() {
    	EMP.d(LOG_TAG, "noteLoaded()");
		if (firstLoad) {
	    	EMP.d(LOG_TAG, "noteLoaded(firstload)");
			String attID = getIntent().getExtras().getString("attachID");
			int i = 0;
			for(SPAttach a: note.attachments) {
				if (a.id.equals(attID)) {
					pager.setCurrentItem(pagerAdapter.getCount() - 1 - i);
					break;
				}
				i++;
			}
			firstLoad = false;
		}
    }

	@Override
	public void onClick(View v) {
		// Maps the page to a list index; with 4 attachments, page 0 shows index 3, the last in the
		// list.
		int page = pager.getCurrentItem();
		final SPAttach attach = note.attachments.get(pagerAdapter.getCount() - 1 - page);
		switch (v.getId()) {
			case R.id.attachment_viewer_open:
				try {
					// Geo attachments keep JSON with lat and lng in fileInfo; lat 55.75 and lng
					// 37.62 give geo:55.75,37.62?q=55.75%2C37.62()&z=16, the empty label leaving
					// empty parentheses.
					if (attach.getAttachmentType() == FileChecker.FILE_TYPE.GEO) {
						if (attach.fileInfo != null && !attach.fileInfo.equals("")) {
							final JsonParser parser = new JsonParser();
							final JsonObject o =  parser.parse(attach.fileInfo).getAsJsonObject();
							double lat = o.get("lat").getAsDouble();
							double lng = o.get("lng").getAsDouble();
							final String label = "";
							final String uriBegin = "geo:" + lat + "," + lng;
							final String query = lat + "," + lng + "(" + label + ")";
							final String encodedQuery = Uri.encode(query);
							final String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
							final Uri uri = Uri.parse(uriString);
							final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					} else {
						// Other types open the stored file through ACTION_VIEW with the
						// attachment's own MIME type.
						final Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						final String fileUri = attach.getFilePath(this, Context.MODE_WORLD_READABLE);
						File file = new File(fileUri);
						Ant.d(LOG_TAG, "fileMimeType = " + attach.fileContentType);
						Ant.d(LOG_TAG, "fileUri = " + fileUri);
						intent.setDataAndType(Uri.fromFile(file), attach.fileContentType);
						startActivity(intent);
					}

				} catch (Exception e) {
					Toast.makeText(this, getResources().getString(R.string.failed_open), Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.attachment_viewer_remove:
				deleteDialog.show();
				break;

			case R.id.attachment_viewer_info:
				final View v2 = getLayoutInflater().inflate(R.layout.sp_attachment_viewer_info, null);
				TextView name = (TextView)v2.findViewById(R.id.attachment_viewer_info_name);
				name.setText(attach.fileName);
				TextView info = (TextView)v2.findViewById(R.id.attachment_viewer_info_info);
				info.setText(attach.title);
				TextView size = (TextView)v2.findViewById(R.id.attachment_viewer_info_size);
				size.setText(attach.getHumanReadableFileSize());

				TextView format = (TextView)v2.findViewById(R.id.attachment_viewer_info_format);
				format.setText(attach.getFileExtension());
				
				// Geo attachments have no file, so the size and format rows are hidden along with
				// their titles.
				if (attach.getAttachmentType() == FileChecker.FILE_TYPE.GEO) {
					size.setVisibility(View.GONE);
					format.setVisibility(View.GONE);
					v2.findViewById(R.id.attachment_viewer_info_format_title).setVisibility(View.GONE);
					v2.findViewById(R.id.attachment_viewer_info_size_title).setVisibility(View.GONE);
				}
				final Dialog dialog = new AlertDialog.Builder(this).setView(v2).setCancelable(true).create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				break;
			case R.id.attachment_viewer_edit:
				// Only geo attachments have an editor; the button does nothing for other types.
				switch (attach.getAttachmentType()) {
					case GEO:
						SPAttachManager.editAttachment(this, note, attach);
						break;
					default:

						break;
				}
				break;
			case R.id.attachment_viewer_prev:
				// Going back from page 0 wraps to the last page.
				if (pager.getCurrentItem() != 0) {
					pager.setCurrentItem(pager.getCurrentItem() - 1, true);
				} else {
					pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
				}
				break;
				
			case R.id.attachment_viewer_next:
				// Going forward from the last page wraps to page 0.
				if (pager.getCurrentItem() != pagerAdapter.getCount() - 1) {
					pager.setCurrentItem(pager.getCurrentItem() + 1, true);
				} else {
					pager.setCurrentItem(0, true);
				}
				break;
		}
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	switch (which) {
    		case DialogInterface.BUTTON_POSITIVE:
    			if (deleteDialog == dialog) {
    				// The attachment is removed from a clone, so the shown note stays as it is
    				// until updateFromUI saves the change; the viewer closes once the last
    				// attachment is gone.
    				final SPNote newNote = note.clone();
    				newNote.attachments.remove(pagerAdapter.getCount() - 1 - pager.getCurrentItem());
    				newNote.updateFromUI(this);
    				if (newNote.attachments.size() == 0) {
    					finish();
    				}
    			}
    			break;
    		case DialogInterface.BUTTON_NEGATIVE:
    			dialog.dismiss();
    			break;
    	}
    }
    
    private AlertDialog deleteDialog;
	private TextView attachmentsNum;

	/**
	 * With 3 pages, page 0 hides prev and page 2 hides next; the counter reads the pager's current
	 * item, so page 0 shows "1/3".
	 */
	private void checkArrowsState(int page) {
    	findViewById(R.id.attachment_viewer_prev).setVisibility(View.VISIBLE);
		findViewById(R.id.attachment_viewer_next).setVisibility(View.VISIBLE);
		if (page == 0) {
			findViewById(R.id.attachment_viewer_prev).setVisibility(View.INVISIBLE);
		}
		if (page == pagerAdapter.getCount() - 1) {
			findViewById(R.id.attachment_viewer_next).setVisibility(View.INVISIBLE);
		}
		attachmentsNum.setText(String.valueOf(pager.getCurrentItem() + 1) + "/" + String.valueOf(pagerAdapter.getCount()));
		Ant.d(LOG_TAG, "checkArrows " + page);
		if (pagerAdapter.getCount() > 0 && page <= pagerAdapter.getCount() - 1) {
			
		}
    }
	
	@Override
	public void onPageSelected(int page) {
		EMP.d(LOG_TAG, "onPageSelected(" + page + ");");
		checkArrowsState(page);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				break;
			case ViewPager.SCROLL_STATE_IDLE:
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		EMP.w(LOG_TAG, "onCreateLoader");
		// Queries the single note row whose ID equals noteID.
		CursorLoader cursorLoader = new CursorLoader(this,
				Contract.Notes.CONTENT_URI, null, "ID = ? ", new String[] {this.noteID}, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		EMP.w(LOG_TAG, "onLoadFinished()");
		// A missing note closes the viewer.
		if (cursor == null || cursor.getCount() == 0) {
			EMP.d(LOG_TAG, "loader. cursor == null. DS don't have any note with this ID");
			finish();
			return;
		}
		cursor.moveToFirst();
		SPNote newNote = SPNote.parse(cursor);
		// The first delivery compares the row against a blank SPNote; later deliveries close the
		// viewer if the row can't be parsed.
		if (note == null) {
			note = new SPNote();
		} else {
			if (newNote == null) {
				EMP.d(LOG_TAG, "loader. newNote == null. DS don't have any note with this ID");
				finish();
				return;
			}
		}
		// Only a change in attachments rebuilds the pager; other changes to the note are ignored.
		java.util.List<String> diff = note.compare(newNote);
		if (diff.contains("attachments")) {
			note = newNote;

			// finish() here doesn't return, so the posted rebuild still runs.
			if (note.attachments.size() == 0) {
				EMP.d(LOG_TAG, "loader. no attachment for this note. we do not need show anything");
				finish();
			}
			// Detaching and re-attaching the adapter, together with POSITION_NONE, throws away the
			// old fragments; the page index saved first is then restored, the arrows and counter
			// refreshed, and noteLoaded may move to the requested attachment.
			pager.post(new Runnable() {
				@Override
				public void run() {
					final int page = pager.getCurrentItem();
					pager.setAdapter(null);
					pagerAdapter.setNote(note);
					pager.setAdapter(pagerAdapter);
					pager.setCurrentItem(page);
					checkArrowsState(page);
					noteLoaded();
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds one fragment per attachment from its own note reference, in reverse list order.
	 */
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			EMP.d(LOG_TAG, "getItem(" + position + ")");
			final SPAttach attach = note.attachments.get(getItemPos(position));
			Fragment fr = null;
			switch (attach.getAttachmentType()) {
				case IMAGE:
					fr = ImageFragment.newInstance(attach);
					break;

				case GEO:
					fr = MapFragment.newInstance(attach);
					break;

                default:
                    fr = UnsupportedFragment.getInstance(attach);
			}
			return fr;
		}

		/**
		 * Because getItemPosition returns POSITION_NONE, notifyDataSetChanged here rebuilds every
		 * page.
		 */
		public void setNote(SPNote note) {
			this.note = note;
			this.notifyDataSetChanged();
		}

		private SPNote note;
		
		@Override
		public int getCount() {
			// Stays at zero pages until setNote gets a note that has attachments.
			return note != null && note.attachments != null ? note.attachments.size(): 0;
		}

		@Override
		public int getItemPosition(Object object) {
			EMP.d(LOG_TAG, "getItemPosition");
			return POSITION_NONE;
		}
		
		/**
		 * Turns a page into a list index; with 5 attachments, page 0 maps to 4 and page 4 to 0.
		 */
		public int getItemPos(int position) {
			return (getCount() - position - 1);
		}

		public FileChecker.FILE_TYPE getAttachmentType(int position) {
			Ant.d(LOG_TAG, "position = " + position);
			return note.attachments.get(getItemPos(position)).getAttachmentType();
		}
	}

	private static String LOG_TAG = SPAttachmentViewer.class.getSimpleName();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Ant.d("Paint", "onActivityResult");
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_PAINT) {
				String filePath = data.getStringExtra("filePath");
				String id = data.getStringExtra("id");
				Ant.d("Paint", "got filePath " + filePath);
				final SPNote newNote = note.clone();
				int pos = 0;
				for (int i = 0; i < newNote.attachments.size(); i++) {
					if (newNote.attachments.get(i).id.equals(id)) {
						pos = i;
						newNote.attachments.remove(i);
						break;
					}
				}
				SPAttach attach = null;
				try {
					attach = ((SPApplication)getApplicationContext()).fileMgr.attach(this, newNote.id, filePath, filePath, null);
					if (attach == null) return;
					newNote.attachments.add(pos, attach);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				newNote.updateFromUI(this);
				File f = new File(filePath);
				f.delete();
				// Only the adapter gets the new note; the activity's note field keeps the older
				// copy until a reload replaces it.
				pagerAdapter.setNote(newNote);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
