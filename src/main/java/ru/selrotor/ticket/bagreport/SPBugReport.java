/*
 * An activity where the user writes a bug report, attaches images and posts it through the ticket
 * manager. The static show methods start it with user ID, ticket ID and crash flag extras.
 * onCreate reads those extras, builds a report folder (per user when a user ID is present) holding
 * a text file and an attachments subfolder, and wires the buttons. onResume reloads the saved text
 * and the files in the attachments folder into a horizontal thumbnail strip, and onPause writes
 * the text back until a send has begun. In crash mode, back and close both send silently instead
 * of leaving, and the soft-keyboard callback slides the strip out of view while typing.
 */
package ru.selrotor.ticket.bagreport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import params.Ant;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPHelper;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.connection.SPConnectionChangeNotifier;
import ru.selrotor.entry.auth.SPWaitDialog;
import ru.selrotor.files.SPFileUtils;
import ru.selrotor.imageloader.SPImageLoader;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.ticket.SPTicketManager;
import ru.selrotor.ticket.SPTicketPrefs;
import ru.selrotor.ui.widgets.HorizontalListView;
import ru.selrotor.user.uiutils.SoftInputListener;
import ru.selrotor.utils.BNUtils;

public class SPBugReport extends SPRootActivity implements SoftInputListener.OnSoftKeyboardListener {
	public static final String TAG = SPBugReport.class.getSimpleName();

	/**
	 * Request code passed with the gallery chooser and matched again in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	/**
	 * Intent extra keys: show writes all three and parseIntent reads them back.
	 */
	public static final String USER_ID = "userID";
	public static final String TICKET_ID = "ticketID";
	public static final String IS_CRASH = "isCrash";

	EditText etMessage;
	HorizontalListView listView;
	ImageView btnBack;
	TextView btnSend;
	ImageView btnAttach;

	private File reportFolder;
	private File bugReportFile;
	private File attachsFolder;
	private String userID = null;
	private String ticketID = null;
	private boolean isCrash = false;

	private SPImageLoader imageLoader;
	private SPWaitDialog waitDialog;
	/**
	 * Set once a send starts, so onPause stops overwriting the report file with the editor text.
	 */
	private boolean sended = false;

	/**
	 * Paths of the copied attachments. init and onResume replace the list, and attach appends to
	 * it before rebuilding the adapter from it.
	 */
	private AtomicReference<List<String>> rAttachPaths = new AtomicReference<>();

	private Map<String, String> timeMap;

	/**
	 * Opens the screen in crash mode only when the ticket prefs hold a crash ticket ID. The user
	 * ID is passed only if the auth manager reports a signed-in user, and is null otherwise.
	 */
	public static void showIfNeed(Context ct) {
		SPLog.d(TAG, "showIfNeed", false);
		String crashTicketID = SPTicketPrefs.getCrashTicketID(ct);
		SPLog.d(TAG, "crashTicketID = " + crashTicketID, false);
		if (crashTicketID != null) {
			String userID = null;
			if (SPHelper.getApp(ct).authMgr.isAuth()) {
				userID = SPHelper.getApp(ct).authMgr.mUserID;
			}
			show(ct, userID, crashTicketID, true);
		}
	}

	/**
	 * Opens a plain, non-crash report with no ticket ID, passing the signed-in user's ID when
	 * there is one.
	 */
	public static void show(Context ct) {
		String userID = null;
		if (SPHelper.getApp(ct).authMgr.isAuth()) {
			userID = SPHelper.getApp(ct).authMgr.mUserID;
		}
		show(ct, userID, null, false);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers start this from a non-activity context. Null IDs are
	 * allowed and come back as null in parseIntent.
	 */
	public static void show(Context ct, String userID, String ticketID, boolean isCrash) {
		Intent intent = new Intent(ct, SPBugReport.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(USER_ID, userID);
		intent.putExtra(TICKET_ID, ticketID);
		intent.putExtra(IS_CRASH, isCrash);
		ct.startActivity(intent);
	}

	/**
	 * Tapping a thumbnail asks before removing it. The adapter's list entry and the copied file in
	 * the attachments folder are both removed.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SPBugReport.this);

			builder.setMessage(getResources().getString(R.string.remove) + "?").setPositiveButton(
					R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// remove(int) returns the removed path, and that path names the file
							// to delete.
							new File(((SPImageAdapter) parent.getAdapter()).imagePaths.remove(position)).delete();
							((SPImageAdapter) parent.getAdapter()).notifyDataSetChanged();
						}
					});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();

		}
	};
	private String path;
	
	/**
	 * Missing extras leave userID and ticketID null and isCrash false. With no intent at all, the
	 * field defaults stay.
	 */
	private void parseIntent() {
		SPLog.d(TAG, "parseIntent()", false);

		Intent intent = getIntent();
		if (intent != null) {
			userID = intent.getStringExtra(USER_ID);
			ticketID = intent.getStringExtra(TICKET_ID);
			isCrash = intent.getBooleanExtra(IS_CRASH, false);
		}
	}

	/**
	 * Must run after parseIntent, because the folder depends on userID: user 42 gives
	 * root/users/42/report, while a null or empty ID gives root/report. The report folder and its
	 * attachs subfolder are created if absent, and the attachment list starts empty.
	 */
	private void init() {
		SPLog.d(TAG, "init()", false);

		File rootFolder = SPInfoUtils.getRootFolder(this);
		if (userID != null && !userID.isEmpty()) {
			reportFolder = new File(rootFolder, "/users/" + userID + "/report/");
		} else {
			reportFolder = new File(rootFolder, "report/");
		}
		if (!reportFolder.exists()) {
			reportFolder.mkdirs();
		}
		bugReportFile = new File(reportFolder, "bugReport.txt");
		attachsFolder = new File(reportFolder, "attachs/");
		if (!attachsFolder.exists()) {
			attachsFolder.mkdirs();
		}
		rAttachPaths.set(new ArrayList<String>());

		imageLoader = SPHelper.getApp(this).getImageLoader();
	}

	protected void onCreate(Bundle savedInstanceState) {
		SPLog.d(TAG, "onCreate()", false);
		setNeedCheckAuth(false);
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Check 1");
		setContentView(R.layout.sp_bugreport);
		Log.d(TAG, "Check 2");

		// The SoftInputListener view in the layout reports keyboard changes to onChange through
		// this activity.
		ru.selrotor.user.uiutils.SoftInputListener listener = (ru.selrotor.user.uiutils.SoftInputListener)findViewById(R.id.SoftInputListener1);
		listener.setOnSoftKeyboardListener(this);
		Log.d(TAG, "Check 3");
		waitDialog = new SPWaitDialog(false);
		Log.d(TAG, "Check 4");
		// Cancelling the wait dialog nulls it, so a pending send's onPostExecute skips its result
		// handling, and then closes the screen.
		waitDialog.setDialogCanceledListener(new SPWaitDialog.OnDialogCanceledListener() {
			@Override
			public void dialogCanceled() {
				waitDialog = null;
				SPBugReport.this.finish();
			}
		});

		// parseIntent fills userID before init builds folder paths from it, and init must run
		// before onResume reads attachsFolder and bugReportFile.
		parseIntent();

		windowHeight = getWindowManager().getDefaultDisplay().getHeight();

		init();

		etMessage = (EditText) findViewById(R.id.edtReport);

		listView = (HorizontalListView) findViewById(R.id.horizontallistView1);
		listView.setOnItemClickListener(onItemClickListener);


		btnBack = (ImageView) findViewById(R.id.imgBtnClose);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A crash report cannot be dismissed without posting: close sends it silently
				// instead.
				if (isCrash) {
					send(isCrash);
				} else {
					finish();
				}
			}
		});
		btnSend = (TextView) findViewById(R.id.tvBtnConfirm);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An explicit send is never silent, so it shows the wait dialog and then a result
				// dialog.
				send(false);
			}
		});

		btnAttach = (ImageView) findViewById(R.id.imgBtnBugAtt);
		btnAttach.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SPLog.d(TAG, "attach", false);

				openStandartGallery();

			}
		});

		requestFocusAndKeyboard(this, etMessage);

	}

	/**
	 * Same rule as the close button: in crash mode, back posts silently instead of leaving the
	 * screen.
	 */
	public void onBackPressed() {
		if (isCrash) {
			send(isCrash);
		} else {
			super.onBackPressed();
		}
	}

	private void openStandartGallery() {
		SPLog.d(TAG, "openStandartGallery", false);
		Intent intent = null;
		// From KitKat on, the picker targets the external images MediaStore collection. Older
		// versions use a generic content chooser, filtered to images by the type below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		}

		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE, false);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SPLog.d(TAG, "onActivityResult reqCode = " + requestCode + " resCode = " + resultCode, false);
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				// File resolution and any download run off the main thread, while the copy into
				// the attachments folder runs in onPostExecute on the main thread.
				new AsyncTask<Intent, Void, Void>() {
					String path;

					@Override
					protected Void doInBackground(Intent... params) {

						ArrayList<String> paths = SPFileUtils.getPathsForFiles(SPBugReport.this, params[0]);

						// When several files are picked, path ends as the last resolved one, so
						// only that one reaches attach.
						for (String nextPath : paths) {
							String selectedImagePath = nextPath;

							// remote images are downloaded to a local file first
							if (selectedImagePath.startsWith("http://") || selectedImagePath.startsWith("https://") || selectedImagePath.startsWith("content://com.google")) {
								// If the download throws, selectedImagePath keeps the remote URL;
								// attach then finds no such file and the failure toast shows.
								try {
									selectedImagePath = SPFileUtils.loadFileByUrl(SPBugReport.this, selectedImagePath);
								}catch (MalformedURLException ex){
									Ant.e(TAG, "incorrect url");
									ex.printStackTrace();
								}catch (IOException ex){
									Ant.e(TAG, "IOException");
									ex.printStackTrace();
								}
							}
							SPLog.d(TAG, "selectedImagePath = " + selectedImagePath, false);
							path = selectedImagePath;

						}
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						try {
							// A null path (no files resolved) or a missing file both throw here
							// and end in the failure toast.
							attach(path);
						} catch (Exception ex) {
							SPLog.x(TAG, "addFile", ex, false);
							Toast.makeText(SPBugReport.this, R.string.bugreport_fail, Toast.LENGTH_SHORT).show();
						}
						super.onPostExecute(aVoid);
					}
				}.execute(data);

			}
		}

	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column of the first row,
	 * falling back to the URI's own path when no cursor comes back. A null URI gives null.
	 */
	public String getPath(Uri uri) {
		String path = null;
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} else {
				path = uri.getPath();
			}

		}
		return path;
	}

	protected void onResume() {
		SPLog.d(TAG, "onResume()", false);
		SPEventLogger.logScreenShow(this, "Bug report");
		// The timer map started here is ended in onPause.
		timeMap = SPEventLogger.startTimer("View", "Bug report", null);
		super.onResume();

		// Rereading the text and rescanning the folder on each resume restores the draft and
		// attachments saved by an earlier visit.
		loadBugReport();

		List<String> attachPaths = getAttachPathsList();
		rAttachPaths.set(attachPaths);
		Ant.d(TAG, "getAttachPathList " + rAttachPaths.get().toString());
		SPImageAdapter adapter = new SPImageAdapter(this, attachPaths, imageLoader);
		Ant.d(TAG, "create adapter");

		listView.setAdapter(adapter);

		Ant.d(TAG, "set adapter");
		// The strip is hidden while there are no attachments.
		listView.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);

		SPLog.d(TAG, "attachPaths = " + attachPaths, false);

		super.onResume();
	}

	protected void onPause() {
		SPLog.d(TAG, "onPause()", false);
		// Once a send starts, the report was already saved in its onPreExecute, so the text is not
		// written again.
		if (!sended) {
			saveBugReport();
		}
		SPEventLogger.endTimer(this, timeMap);
		SPEventLogger.endScreen(this, "Bug report");
		super.onPause();
	}

	/**
	 * Restores the draft from bugReport.txt as UTF-8 and puts the cursor one before its end, so
	 * text of length 5 puts it at index 4. A missing or empty file leaves the editor untouched,
	 * and read errors are only logged.
	 */
	private void loadBugReport() {
		SPLog.d(TAG, "loadBugReport()", false);
		if (bugReportFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(bugReportFile);
				try {
					String text = BNUtils.toString(fis, "UTF-8");
					if (text != null && !text.isEmpty()) {
						etMessage.setText(text);
						etMessage.setSelection(text.length() - 1);
						SPLog.d(TAG, "text = " + text, false);
					}
				} finally {
					fis.close();
				}
			} catch (IOException ex) {
				SPLog.x(TAG, "loadBugReport()", ex, false);
			}
		}
	}

	/**
	 * Writes the whole editor text over bugReport.txt, creating the file first if needed. I/O
	 * errors are logged, not thrown.
	 */
	private void saveBugReport() {
		SPLog.d(TAG, "saveBugReport()", false);
		try {
			if (!bugReportFile.exists()) {
				bugReportFile.createNewFile();
			}
			String text = etMessage.getText().toString();
			BNUtils.saveToFile(bugReportFile.getPath(), text);
			SPLog.d(TAG, "text = " + text, true);
		} catch (IOException ex) {
			SPLog.x(TAG, "saveBugReport()", ex, false);
		}
	}

	/**
	 * Lists each file in the attachments folder in listFiles order. A null listing, such as for a
	 * missing folder, yields an empty list.
	 */
	private List<String> getAttachPathsList() {
		SPLog.d(TAG, "getAttachPathsList()", false);
		List<String> attachPaths = new ArrayList<String>();
		File[] attachFiles = attachsFolder.listFiles();
		if (attachFiles != null) {
			for (int i = 0; i < attachFiles.length; i++) {
				attachPaths.add(attachFiles[i].getPath());
			}
		}
		return attachPaths;
	}

	/**
	 * Copies the picked file into the attachments folder as "attachment_N", where N is the current
	 * file count plus one, raised until the name is free. For example, with 2 files the copy is
	 * named attachment_3 unless that name is taken. The adapter
	 * is rebuilt so the new thumbnail shows.
	 */
	private void attach(String srcPath) throws IOException {
		SPLog.d(TAG, "attach srcPath = " + srcPath, false);
		File file = new File(srcPath);
		if (file.exists()) {
			// Relies on the attachments folder existing, as init creates it.
			int count = attachsFolder.listFiles().length;
			while (new File(attachsFolder, "attachment_" + (count + 1)).exists()) {
				count++;
			}
			String name = "attachment_" + (count + 1);
			String destPath = attachsFolder + "/" + name;
			SPLog.d(TAG, "destPath = " + destPath, false);
			SPFileUtils.copy(srcPath, destPath);
			rAttachPaths.get().add(destPath);
		} else {
			throw new FileNotFoundException("File not found: " + srcPath);
		}

		// The list now has at least one entry, so the strip becomes visible.
		SPImageAdapter adapter = new SPImageAdapter(this, rAttachPaths.get(), imageLoader);

		listView.setAdapter(adapter);
		listView.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Deletes the whole report folder, so the draft text and attachments go together.
	 */
	private void clean() {
		SPLog.d(TAG, "clean()", false);
		SPFileUtils.delete(reportFolder);
	}

	/**
	 * Posts the report on a background thread. When silent, the wait and result dialogs are
	 * skipped and the screen just finishes; otherwise the success flag picks the dialog shown.
	 */
	private void send(final boolean silent) {
		SPLog.d(TAG, "send()", false);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				SPLog.d(TAG, "onPreExecute", false);
				// Locks the current orientation while the send runs; unfixOrientation releases it
				// after a non-silent send.
				fixOrientation();
				if (!silent) {
					waitDialog.show(getSupportFragmentManager(), "dialog");
				}
				// The draft is saved before sended is set, so the file handed to postReport holds
				// the current text and onPause will not rewrite it.
				saveBugReport();
				sended = true;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				SPLog.d(TAG, "doInBackground", false);
				String desc = etMessage.getText().toString();
				// postReport never receives an empty description: an empty one is replaced by a
				// single newline.
				if (desc.isEmpty()) {
					desc = "\n";
				}
				try {
					boolean auth = SPApplication.getApp(SPBugReport.this).getAuthManager().isAuth();
					
					SPConnectionChangeNotifier connectionNotifier = SPApplication.getApp(SPBugReport.this).connectionNotifier;
					SPConnectionChangeNotifier.ConnectionType connectionType = SPConnectionChangeNotifier.getConnectionType(SPBugReport.this);
					boolean isOnline = connectionType != SPConnectionChangeNotifier.ConnectionType.DISCONNECT;

					boolean syncAllowState= SPApplication.getApp(SPBugReport.this).syncAllowNotifier.refSyncAllowState.get();

					// Signed-in users post only when the sync-allow state is true, and guests post
					// only when some connection exists. Either blocked case throws and takes the
					// same path as a failed post: it is logged, the failed ticket moves to the
					// outbox and false is returned.
					if (auth) {
						if(syncAllowState){
							SPTicketManager.getInstance().postReport(ticketID, desc, bugReportFile, attachsFolder, isCrash);
						}else{
							throw new Exception("Sync deprecated");
						}
					} else {
						if(isOnline){
							SPTicketManager.getInstance().postReport(ticketID, desc, bugReportFile, attachsFolder, isCrash);
						}else{
							throw new Exception("Sync deprecated");
						}
					}
					return true;
				} catch (Throwable ex) {
					SPLog.x(TAG, "Send exception", ex, false);
					SPTicketManager.getInstance().moveFailPostedTicketToOutbox();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				SPLog.d(TAG, "onPostExecute", false);
				// A null waitDialog means the user cancelled it and the screen is already
				// finishing, so nothing more is done.
				if (waitDialog != null) {
					if (!silent) {
						waitDialog.dismiss();
					}

					// a silent send closes the screen without showing a result
					if (silent) {
						finish();
					} else {
						if (success) {
							SPSuccessSendDialog successSendingDialog = new SPSuccessSendDialog();
							successSendingDialog.setDialogCloseListener(new SPSuccessSendDialog.OnDialogCloseListener() {
								@Override
								public void onClose() {
									finish();
								}
							});
							successSendingDialog.show(getSupportFragmentManager(), "dialog2");
						} else {
							SPFailSendDialog failSendingDialog = new SPFailSendDialog();
							failSendingDialog.setDialogCloseListener(new SPFailSendDialog.OnDialogCloseListener() {
								@Override
								public void onClose() {
									finish();
								}
							});
							failSendingDialog.show(getSupportFragmentManager(), "dialog3");
						}
						// Orientation is unlocked only on the non-silent path; a silent send
						// finishes the activity instead.
						unfixOrientation();
					}
				}
			}
		}.execute();
	}

	/**
	 * Both animations are built on first use and then reused, so their offsets come from the sizes
	 * measured at that first call.
	 */
	private Animation animPushDown;
	private Animation animPushUp;
	/**
	 * True while the thumbnail strip is pushed down out of view, which keeps each animation from
	 * starting twice in a row.
	 */
	boolean isHide = false;

	/**
	 * A positive diff, or a negative one while the editor is under 30 px tall, hides the strip if
	 * it has height, the editor is under 150 px and the strip is not hidden yet. Any other diff
	 * slides a hidden strip back. For example, diff 200 with strip 80 and editor 100 slides the
	 * strip down by the bottom bar height plus 80.
	 */
	@Override
	public void onChange(int diff) {

		int pagerHeight = listView.getHeight();
		int etH = etMessage.getHeight();

		Ant.d(TAG, "diff = " + diff);
		Ant.d(TAG, "pager h = " + pagerHeight + "text h = " + etH);

		Ant.d(TAG, "pager top = " + listView.getTop());

		if (diff > 0 || (diff < 0 && etH < 30)) {
			if (pagerHeight > 0 && etH < 150 && !isHide) {
				if (animPushDown == null) {
					// fillAfter keeps the strip at its moved position. At the start, the editor is
					// anchored above the bottom bar to take the freed space.
					animPushDown = new TranslateAnimation(0, 0, 0, findViewById(R.id.br_bottom).getHeight() + pagerHeight);
					animPushDown.setDuration(600);
					animPushDown.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) etMessage.getLayoutParams();
							params.addRule(RelativeLayout.ABOVE, R.id.br_bottom);
							etMessage.setLayoutParams(params);
						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					animPushDown.setFillAfter(true);

				}

				Ant.d(TAG, "animate hide");
				listView.startAnimation(animPushDown);

				isHide = true;

			}
		} else {

			if (pagerHeight > 0 && isHide) {

				if (animPushUp == null) {
					// Moves from the strip's current top offset back to 0. At the start, the
					// editor is anchored above the strip again.
					animPushUp = new TranslateAnimation(0, 0, listView.getTop(), 0);
					animPushUp.setDuration(300);
					animPushUp.setFillAfter(true);

					animPushUp.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) etMessage.getLayoutParams();
							params.addRule(RelativeLayout.ABOVE, R.id.horizontallistView1);
							etMessage.setLayoutParams(params);
						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});

				}

				Ant.d(TAG, "animate show");

				listView.startAnimation(animPushUp);

				isHide = false;

			}

		}

	}

	/**
	 * Focus is requested at once, while the keyboard is asked for 200 ms later through the view's
	 * message queue, with no extra show flags.
	 */
	public static void requestFocusAndKeyboard(final Context ct, final View view) {
		view.requestFocus();
		view.setFocusableInTouchMode(true);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imgr = (InputMethodManager) ct.getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(view, 0);
			}
		}, 200);
	}

	/**
	 * Locks to the sensor variant of the current orientation, so the screen may still turn 180
	 * degrees but cannot switch between portrait and landscape.
	 */
	public void fixOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	public void unfixOrientation() {
		// Hands orientation back to the sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	private static int windowHeight = 0;

}
