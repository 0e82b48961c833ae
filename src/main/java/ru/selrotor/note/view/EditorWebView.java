/*
 * Hosts an HTML rich-text editor page inside a WebView and bridges it to native code. init
 * configures the view and calls load, which reads index.html from the run-time root directory or,
 * after any failure, the bundled asset page. The page reports its lifecycle through the
 * JSInterface registered as "andr", and those reports drive the State field. Native code pushes
 * notes in with setEvent and setContent, and asks for results through javascript: URLs whose
 * answers return to save, close and getResult and are passed on to the EditorCallback. Below
 * KitKat, loadUrl moves focus to a hidden 1x1 EditText around script calls made while the view is
 * focused or editing.
 */
package ru.selrotor.note.view;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import params.EMP;

import ru.selrotor.application.SPApplication;
import ru.selrotor.note.event.EventInfo;
import ru.selrotor.note.view.v2.TextEditorFragment;
import ru.selrotor.settings.Settings;
import ru.selrotor.utils.BNUtils;

@SuppressLint("ClickableViewAccessibility")
public class EditorWebView extends WebView {

	/**
	 * Static, so flipping it changes the debug log calls of every instance at once.
	 */
	public static boolean DEV = false;
	
	/**
	 * Receiver for everything the page reports back. Every use is guarded by a null check, so an
	 * editor without a callback still loads and renders but drops save, close, style, URL and
	 * result reports.
	 */
	public static interface EditorCallback {
		public void setEditMode(boolean flag);
		public void requestCloseByFatal();
		public void style(EditorStyles styles);
		public void gotoURL(String download);
		public void completeChanged(EventInfo event);
		public void smartNoteResult(EventInfo event);
		public void save(EventInfo event);
		public void close(EventInfo event);
	}

	public static interface OnScrollChangedCallback {
        public boolean onScroll(int where, int time);

        /**
         * Interface fields are implicitly public static final, so these two constants are shared
         * by all implementations.
         */
        public int SCROLL_STATE_IDLE = 0;
        public int SCROLL_STATE_SCROLLING= 1;

        public void onScrollStateChanged(int scrollState);
    }

	private static final String LOG_TAG = TextEditorFragment.LOG_TAG + "/" + EditorWebView.class.getSimpleName();
	/**
	 * Pixel height derived in resize from the dp height the page reports.
	 */
	private int contentHeight = 0;
	/**
	 * Default display height in pixels, read once in init; resize caps the view at 70% of it.
	 */
	private int dispayHeight;
	private EditorCallback editorCallback;
	private InputMethodManager imm;
	/**
	 * The note currently shown. setEvent replaces it unless editing, and the save, close and
	 * getResult reports update it in place.
	 */
	private EventInfo info;
	/**
	 * Last vertical offset recorded by onScrollChanged; it is only read by the log line in
	 * onTouchEvent.
	 */
	private int scrollT = 0;
	/**
	 * Created only below KitKat. clearFocus and loadUrl reach it only behind the same version
	 * check, so on newer devices it stays null.
	 */
	private EditText edittext;
	private Context context;
	/**
	 * Last state the page reported through say(). load() does not reset it, so after a reload it
	 * keeps the old value until the new page reports.
	 */
	private State state;
	private OnScrollChangedCallback onScrollChangedCallback;
	private Settings settings;

	/**
	 * Starts true so the first load() tries the file under the run-time root. Once a failure sets
	 * it false, every later load() on this instance goes straight to the bundled asset.
	 */
	private boolean fromFile = true;
	private boolean editMode;

	/**
	 * Counts "fatal" reports over the view's whole life and is never reset, so with a callback set
	 * the fifth one closes the editor instead of reloading.
	 */
	private int fatalCounter = 0;
	/**
	 * Setting EDIT through setState also requests focus.
	 */
	private static enum State {
		LOADED,READY,EDIT,FATAL,UNDEFINED 
	}
	
	/**
	 * All three constructors end in init, so any inflation path gets the same setup and page load.
	 */
	public EditorWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public EditorWebView(Context context) {
		super(context);
		init(context);
	}
	
	public EditorWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * In the layout-editor preview it returns at once, leaving imm, settings and both clients
	 * unset. context and settings must be assigned before load() at the end, because load and the
	 * later setContent calls read them.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void init(final Context context) {
		
		if(this.isInEditMode()) return;
		
		imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
		
		setBackgroundColor(Color.TRANSPARENT);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		this.context = context;
		settings = Settings.load(getContext());

		// The hidden EditText is 1x1 and has no cursor, so it never shows. It only exists so that
		// loadUrl has somewhere to park focus while a script runs.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {	
			edittext = new EditText(context);
			edittext.setBackgroundResource(android.R.color.transparent);
			edittext.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			addView(edittext);
			edittext.getLayoutParams().width = 1;
			edittext.getLayoutParams().height = 1;
			edittext.clearFocus();
			edittext.setCursorVisible(false);
		}
		
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setVerticalScrollBarEnabled(true);
		
		// The display size is taken once here; a later rotation does not refresh dispayHeight.
		WindowManager wm = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
		
		Display d = wm.getDefaultDisplay();
		Point p = new Point();
		d.getSize(p);
		this.dispayHeight = p.y;

		// The page needs scripts to report state through the "andr" bridge and to run the
		// javascript: URLs sent from here.
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebChromeClient(new CustomWebChromeClient());
		setWebViewClient(new CustomWebViewClient(this));
		
		// UNDEFINED until the page's first report, so setEvent before then only pushes content
		// without starting edit.
		state = State.UNDEFINED;
		
		// Only logs; returning false lets every key continue to the normal handling below.
		setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				EMP.d(LOG_TAG, "onKey(" + KeyEvent.keyCodeToString(event.getKeyCode()) + ");");
				return false;
			}
			
		});
		
		load();		
	}
	
	/**
	 * Below KitKat the hidden EditText is cleared too, so neither view keeps focus after leaving
	 * edit mode.
	 */
	@Override
	public void clearFocus() {
		super.clearFocus();
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			edittext.clearFocus(); 
		
	}
	
	/**
	 * Clears history and form data, removes any earlier "andr" bridge before registering a fresh
	 * JSInterface, then loads the editor page. Any failure in the file branch sets fromFile false
	 * and recurses once into the asset branch, which never recurses.
	 */
	private void load() {
		this.clearHistory();
		this.clearFormData();
		
		removeJavascriptInterface("andr");
		addJavascriptInterface(new JSInterface(), "andr");
		
		if(fromFile) {
			FileInputStream fis = null;
			try {
				String rootDir = SPApplication.getApp(context).getRunInfoAware().getRunInfo().getRootDir();
				String BASE_URL = "file://" + rootDir + "/cacheres/rtf/current/";
				String name = rootDir + "/cacheres/rtf/current/index.html";
				File editorFile = new File(name);
				if(!editorFile.exists()) {
					Log.e(LOG_TAG, "no file " );
					fromFile = false;
					load();
				} else {
					fis = new FileInputStream(name);
					String htmlData = BNUtils.toString(fis, "UTF-8");
					// A null MIME type makes WebView treat the data as text/html.
					super.loadDataWithBaseURL(BASE_URL, htmlData, null, "UTF-8", null);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, e.getLocalizedMessage());
				fromFile = false;
				load();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, e.getLocalizedMessage());
				fromFile = false;
				load();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, e.getLocalizedMessage());
				fromFile = false;
				load();
			} 
		} else {
			String URL = "file:///android_asset/editor/index.html";
			super.loadUrl(URL);
		}
	}

	/**
	 * Leaves edit mode and plays sound 0 first. The page then passes its result to andr.save,
	 * which arrives later on JSInterface.save.
	 */
	public void requestSave() {
		setEditMode(false);
		((SPApplication) context.getApplicationContext()).sound.play(context, 0);
		super.loadUrl("javascript:window.andr.save(window.sp.getResult());");
	}
	
	/**
	 * Same as requestSave without the sound; the page's answer arrives on JSInterface.close.
	 */
	public void requestClose() {
		setEditMode(false);
		super.loadUrl("javascript:window.andr.close(window.sp.getResult());");
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		EMP.d(LOG_TAG, DEV, "onKeyPreIme(" + KeyEvent.keyCodeToString(keyCode) + ");");
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		EMP.d(LOG_TAG, DEV, "onKeyLongPress(" + KeyEvent.keyCodeToString(keyCode) + ");");
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * An ACTION_MULTIPLE event that carries a character string is replayed as typed text through
	 * Instrumentation.sendStringSync. It runs on a new thread because Instrumentation's
	 * synchronous methods may not be called from the main thread, and the event is then reported
	 * as handled.
	 */
	@Override
	public boolean onKeyMultiple(final int keyCode, int repeatCount, final KeyEvent event) {

		boolean result = super.onKeyMultiple(keyCode, repeatCount, event);
		
		EMP.d(LOG_TAG, DEV, "onKeyMultiple(" + KeyEvent.keyCodeToString(keyCode) + ", " + keyCode + "); " + event.getCharacters() + " " + result);
		
		if(event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
			final Instrumentation instrumentation = new Instrumentation ();
			
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					instrumentation.sendStringSync(event.getCharacters());
					
				}
			});
			thread.start();
			result = true;
			
		}
		return result;
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		EMP.d(LOG_TAG, DEV, "onKeyShortcut(" + KeyEvent.keyCodeToString(keyCode) + ");");
		return super.onKeyShortcut(keyCode, event);
	}

	/**
	 * TAB is consumed on both down and up and only re-requests focus, so focus stays inside the
	 * editor.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		EMP.d(LOG_TAG, DEV, "onKeyDown(" + KeyEvent.keyCodeToString(keyCode) + ");");
		
		if(keyCode == KeyEvent.KEYCODE_TAB) {
			requestFocus();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		EMP.d(LOG_TAG, DEV, "onKeyUp(" + KeyEvent.keyCodeToString(keyCode) + ");");

		if(keyCode == KeyEvent.KEYCODE_TAB) {
			requestFocus();
			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}

	/**
	 * Runs on the UI thread: hides the keyboard through both window tokens, leaves edit mode in
	 * this view and in the callback, and reloads the page from the start. Nothing happens when no
	 * callback is set.
	 */
	public void doSave(EventInfo info) {
		EMP.d("EditorWebView", "doSave()");
		if(editorCallback != null) {
			post(new Runnable() {
				
				@Override
				public void run() {
					imm.hideSoftInputFromInputMethod(getApplicationWindowToken(), 0);
					imm.hideSoftInputFromInputMethod(getWindowToken(), 0);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);

					setEditMode(false);
					editorCallback.setEditMode(false);
					load();
				}
			});
		}
	}
	
	/**
	 * Like doSave but tells the page to close instead of reloading. Edit mode is cleared first, so
	 * below KitKat the script passes straight to super.loadUrl because the view no longer has
	 * focus.
	 */
	public void doClose() {
		EMP.d("EditorWebView", "doClose()");
		if(editorCallback != null) {
			post(new Runnable() {
				
				@Override
				public void run() {
					imm.hideSoftInputFromInputMethod(getApplicationWindowToken(), 0);
					imm.hideSoftInputFromInputMethod(getWindowToken(), 0);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					
					setEditMode(false);
					loadUrl("javascript:window.sp.doClose();");
					editorCallback.setEditMode(false);
				
				}
			});
		}
	}

	/**
	 * Builds one javascript: URL with the message as a single-quoted JS string and a boolean flag.
	 * Example: the text a'b followed by a newline becomes 'a\'b\n'. The flag reads the field info,
	 * not event; every caller passes info.
	 */
	private void setContent(EventInfo event) {
		EMP.d(LOG_TAG, DEV, "setContent()");
	
		final StringBuilder builder = new StringBuilder();
		builder.append("javascript:window.sp.setContent(");
		// Backslashes must be doubled first; escaping quotes before that would double the
		// backslashes added for the quotes.
		builder.append("'").append(event.message.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replaceAll("'", "\\\\\'").replaceAll("\"", "\\\\\"")).append("'");
		builder.append(",");
		// True when settings are missing or device_smartdate is on, and the note has snEnabled.
		builder.append((settings == null || settings.device_smartdate) && info.snEnabled);
		builder.append(");");
		
		loadUrl(builder.toString());
	}
	
	/**
	 * Null events are ignored. When no note is held or the page is not editing, the event replaces
	 * info and its content is pushed at once, even before the page has reported; the later
	 * "loaded" report pushes it again. While editing, the new data is copied into the existing
	 * object, so the edit session is not restarted.
	 */
	public void setEvent(EventInfo event) {
		EMP.d(LOG_TAG, DEV, "setEvent()");

		if(event != null) {
			
			
			if(info == null || state != State.EDIT) {
				info = event;
				
				if(state == State.UNDEFINED) {
				
				}
				
				if(state == State.LOADED) {
					setContent(info);
				}
				
				// If the page is READY and the view is in edit mode, the content is followed by
				// doEdit so the page goes back into editing.
				if(state == State.READY && editMode) {
					setContent(info);
					loadUrl("javascript:window.sp.doEdit();");
				} else 
					setContent(info);
			} else {
				info.copyEventInfo(event);
			}
		}
			
	}

	/**
	 * Only changes the flag and the focus; it does not tell the page or the callback.
	 */
	public void setEditMode(boolean mode) {
		EMP.d(LOG_TAG, DEV, "setEditMode(" + mode + ");");

		this.editMode = mode;
		
		if(mode) {
			setVerticalScrollBarEnabled(true);
			requestFocus();
		} else {
			clearFocus();
		}
	}
	
	public boolean isInEdit() {
		return editMode;
	}
	
	/**
	 * With needCallback false, the focus just requested by setEditMode is cleared again. READY
	 * sends doEdit at once. UNDEFINED, LOADED or FATAL reload the page, and because editMode is
	 * now true the next "ready" report sends doEdit. EDIT does neither.
	 */
	public void startEdit(boolean needCallback) {
		EMP.d(LOG_TAG, DEV, "startEdit " + editMode);
		setEditMode(true);
		
		if(editorCallback != null && needCallback)
			editorCallback.setEditMode(true);
		else if(!needCallback)
			clearFocus();

		if(state == State.READY) {
			loadUrl("javascript:window.sp.doEdit();");
		} else { 
			if(state != State.EDIT)	
				load();
		}
	}

	/**
	 * Leaves edit mode locally and in the callback but sends nothing to the page.
	 */
	public void startPreview() {
		EMP.d(LOG_TAG, DEV, "startPreview");
		
		setEditMode(false);
		
		if(editorCallback != null) {
			EMP.d(LOG_TAG, DEV, "callback != null");
			editorCallback.setEditMode(false);
		} else {
			EMP.d(LOG_TAG, DEV, "callback == null");
		}
	}

	public void setEditorCallback(EditorCallback callback) {
		editorCallback = callback;
	}

	public void requestStyleInfo() {
		EMP.d(LOG_TAG, DEV, "requestStyleInfo();");
	}

	/**
	 * After 300 ms, asks the page to send the height of its 'clone' element to andr.resize.
	 */
	public void checkHeight() {
		EMP.d(LOG_TAG, DEV, "checkHeight();");
		
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadUrl("javascript:window.andr.resize(document.getElementById('clone').offsetHeight);");
			}
		}, 300);
		
	}
	
	/**
	 * The page calls these methods on a WebView background thread. Every method except log posts
	 * its work to the UI thread before it touches views or fields.
	 */
	private class JSInterface {
		
		@JavascriptInterface
		public void log(final String message) {
			
			EMP.d(LOG_TAG, DEV, "webview log: " + message);
		}
		
		/**
		 * Each report is handled on the UI thread. Any string not matched below is ignored.
		 */
		@JavascriptInterface
		public void say(final String state) {
			EMP.d(LOG_TAG, DEV, "say(" + state + "); + editMode = " + editMode);
			post(new Runnable() {
				
				@Override
				public void run() {
					// A focus report outside edit mode asks the page to enter editing. Inside edit
					// mode it is ignored.
					if(!isInEdit() && "focus".equals(state)) {
						loadUrl("javascript:window.sp.doEdit();");
						requestStyleInfo();
						return;
					} else 
					if("focus".equals(state)) {
						return;
					} else
					if("edit".equals(state)) {
						// setState(EDIT) runs before startEdit(true), so startEdit sees EDIT and
						// skips both doEdit and the reload. It only sets the flag and informs the
						// callback.
						imm.showSoftInput(EditorWebView.this, InputMethodManager.SHOW_IMPLICIT);
						imm.showSoftInputFromInputMethod(EditorWebView.this.getWindowToken(), 0);
						setState(State.EDIT);
						startEdit(true);
					} else
					if("ready".equals(state)) {
						// In preview the view is measured again and scrolled to the top. In edit
						// mode the page is told to start editing.
						setState(State.READY);
							if(editMode)
								loadUrl("javascript:window.sp.doEdit();");
							else {
								checkHeight();
								setScrollY(0);
							}
						return;
					} else
					if("loaded".equals(state)) {
						// A note that arrived before the page was ready is pushed now.
						setState(State.LOADED);
						if(info != null) {
							setContent(info);
						}
					} else
					if("updated".equals(state)) {
						// The page's answer arrives on getResult below, where its handling depends
						// on the current state.
						loadUrl("javascript:window.andr.getResult(sp.getResult())");
						return;
					} else
					if("fatal".equals(state)) {
						setState(State.FATAL);
						EMP.e(LOG_TAG, "!!! WEBVIEW !!! FATAL !!! STATE !!! ");
						fatalCounter++;
						// Example: the first four fatal reports reload the page, and the fifth
						// asks the callback to close. Without a callback the page is reloaded
						// every time.
						if(fatalCounter >= 5 && editorCallback != null)
							editorCallback.requestCloseByFatal();
						else 
							load();
						return;
					}
				}
			});
		}
		
		/**
		 * The URL is passed on unchanged to the callback on the UI thread.
		 */
		@JavascriptInterface
		public void goURL(final String url) {
			post(new Runnable() {
				
				@Override
				public void run() {
					EMP.d(LOG_TAG, DEV, "goURL( " + url + ");");
					if(editorCallback != null) {
						editorCallback.gotoURL(url);
					}
				}
			});
		}
		
		/**
		 * Parsing happens inside the posted Runnable, only when a callback is set.
		 */
		@JavascriptInterface
		public void style(final String result) {
			post(new Runnable() {
				
				@Override
				public void run() {
					if(editorCallback != null) {
						EMP.d(LOG_TAG, DEV, "style(" + result + ");");
						editorCallback.style(new EditorStyles(result));
					}
				}
			});
		}
		
		@JavascriptInterface
		public void updateComplete(final int complete) {
			post(new Runnable() {
				
				@Override
				public void run() {
					EMP.d(LOG_TAG, DEV, "checkBox " + complete);
				}
			});
		}

		/**
		 * The strings "undefined", "null" and "unspecified" give the callback a null save. Any
		 * other text updates info through updateFromSN before info is passed on.
		 */
		@JavascriptInterface
		public void save(final String result) {
			post(new Runnable() {
				
				@Override
				public void run() {
					if(editorCallback != null) {
						EMP.d(LOG_TAG, DEV, "save(" + result + ");");
						if("undefined".equals(result) || "null".equals(result) || "unspecified".equals(result)) { 
							editorCallback.save(null);
						} else {
							info.updateFromSN(result);
							editorCallback.save(info);
						}
					}
				}
			});
		}
		
		/**
		 * Same sentinels as save, but real results go through updateFromGetResult instead of
		 * updateFromSN.
		 */
		@JavascriptInterface
		public void close(final String result) {
			post(new Runnable() {
				
				@Override
				public void run() {
					if(editorCallback != null) {
						EMP.d(LOG_TAG, DEV, "close(" + result + ");");
						if("undefined".equals(result) || "null".equals(result) || "unspecified".equals(result)) {
							editorCallback.close(null);
						} else {
							info.updateFromGetResult(result);
							editorCallback.close(info);
						}
					}
				}
			});
		}

		/**
		 * Adds "{}" to the ignored sentinels. In EDIT the result goes to smartNoteResult, in READY
		 * to completeChanged, and in any other state it is dropped after the check.
		 */
		@JavascriptInterface
		public void getResult(final String result) 
		{
			EMP.d(LOG_TAG, DEV, "getResult(" + result + ");");
			post(new Runnable() {
				
				@Override
				public void run() {
					EMP.d(LOG_TAG, DEV, "getResult(" + result + ");");
					if("undefined".equals(result) || "null".equals(result) || "unspecified".equals(result) || "{}".equals(result)) { 
						EMP.d(LOG_TAG, DEV, result + "...");
						return;
					}
					if(state == State.EDIT) {
						info.updateFromSN(result);
						
						if(editorCallback != null)
							editorCallback.smartNoteResult(info);
						
						return;
					}
					
					if(state == State.READY) {
						info.updateFromSN(result);
						
						if(editorCallback != null) 
							editorCallback.completeChanged(info);
						
						return;
					
					}
					
				}
			});
		}
		
		/**
		 * The page height is taken as dp and clamped between a minimum and 70% of the display.
		 * Example at density 2 with a 1920 px display and a 300 px minimum: 500 gives 1000 px, 800
		 * gives 1600 px capped to 1344, and 100 gives 200 px raised to 300. The layout params must
		 * be RelativeLayout params, or the cast throws.
		 */
		@SuppressLint("NewApi")
		@JavascriptInterface
		public void resize(final int height) {
			post(new Runnable() {
				
				@Override
				public void run() {
					int mHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0f, getResources().getDisplayMetrics());
					// From Jelly Bean the view's own minimum height replaces the 150 dp default,
					// even when that minimum is zero.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						mHeight = getMinimumHeight();
									
					contentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
					
					params.height = (contentHeight > mHeight) ? ((contentHeight > (dispayHeight * 0.7f)) ?  (int) (dispayHeight * 0.7f) : contentHeight)  : mHeight;
					
					setLayoutParams(params);
					EMP.d(LOG_TAG, DEV, "resize(H:" + height + ", cH:" + contentHeight + ", dH:" + dispayHeight + ", lpH:" + params.height + ", mH:" + mHeight + ");");
				}
			});
		}
		
	}

	/**
	 * From KitKat scripts run directly. Below it they also run directly unless the view is focused
	 * or in edit mode. In that case the call is posted: the hidden EditText takes focus during the
	 * load, focus then returns to this view, and the EditText becomes unfocusable again.
	 */
	@Override
	public void loadUrl(final String url) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			super.loadUrl(url);
			EMP.d(LOG_TAG, DEV, "post kitkat. loadURL(" + url + ");");
		} else {
			EMP.d(LOG_TAG, DEV, "pre kitkat. loadURL(" + url + ");");

			if(!this.isFocused() && !editMode) { 
				super.loadUrl(url);
			} else {
			
				this.post(new Runnable() {
					
					@Override
					public void run() {
						
						EMP.d(LOG_TAG, DEV, "loadURL with focus");
						
						edittext.setFocusableInTouchMode(true);
						edittext.setFocusable(true);
						edittext.requestFocus();
						
						EditorWebView.super.loadUrl(url);
						
						EditorWebView.this.requestFocus();
						edittext.setFocusable(false);
					}
				});
			}
		}
	}

	/**
	 * EDIT also requests focus, so the page's edit report pulls focus to this view.
	 */
	private void setState(State state) {
		EMP.d(LOG_TAG, DEV, "setState(" + state + ");");
		this.state = state;
		if(this.state == State.EDIT) 
			requestFocus();
	}
	
	/**
	 * Compared with the new orientation in onConfigurationChanged.
	 */
	int oldOrientation = -1;
	
	/**
	 * Landscape always scrolls to the top. While editing with a differing orientation, focus is
	 * requested now and again after 15 ms.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			scrollTo(0, 0);
		
		if(isInEdit() && oldOrientation != newConfig.orientation) {
			requestFocus();
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					requestFocus();
				}
			}, 15);
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void setScrollX(int value) {
		EMP.d(LOG_TAG, DEV, "setScrollX(" + value + ");");
		super.setScrollX(value);
	}

	@Override
	public void setScrollY(int value) {
		EMP.d(LOG_TAG, DEV, "setScrollY(" + value + ");");
		super.setScrollY(value);
	}

	/**
	 * Mirrors setFocusable. While false, onTouchEvent returns false without passing any touch to
	 * the WebView.
	 */
	boolean focusable;
	
	/**
	 * With interceptTouch off, touches go straight to the WebView. With it on, the parent is kept
	 * from intercepting during moves, except at the top or bottom edge of the scroll.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean result = false;
		
		if(focusable) {
			if(!interceptTouch)
				return super.onTouchEvent(event);
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				// lastY holds the negative of the previous Y, so adding the current Y in
				// ACTION_MOVE gives the finger's movement. Example: down at 400 stores -400, and a
				// move to 430 gives +30, meaning the finger moved down.
				lastY = - event.getY();
				break;
			case MotionEvent.ACTION_UP : {
				getParent().requestDisallowInterceptTouchEvent(false);
			}break;
			case MotionEvent.ACTION_MOVE : {
				getParent().requestDisallowInterceptTouchEvent(true);
				
				lastY += event.getY();
				EMP.d(LOG_TAG, DEV, "dY : " + lastY + ", sY:" + getScrollY() + ", sT:" + scrollT + ", maxY:" + ((getContentHeight() - getMeasuredHeight())));
				// at the top or bottom edge: hand the gesture back to the parent
				if(getScrollY() == 0 && lastY > 0 || (lastY < 0 && getScrollY() == getContentHeight() - getMeasuredHeight())) {
					EMP.d(LOG_TAG, DEV, "get out from wv");
					getParent().requestDisallowInterceptTouchEvent(false);
					// The rewritten ACTION_DOWN is what reaches super.onTouchEvent below.
					event.setAction(MotionEvent.ACTION_DOWN);
				}
				lastY = - event.getY();
			}break;
			}
			
			// Reset after every action, so each move measures only from the previous event.
			lastY = - event.getY(); 
			
			result = super.onTouchEvent(event);
		}
		return result;
	}
	
	float lastY = 0;

	/**
	 * Set through setInterceptParentTouchEvent; it only matters while focusable is true.
	 */
	boolean interceptTouch;
	
	public void setInterceptParentTouchEvent(boolean flag) {
		this.interceptTouch = flag;
	}
	
	/**
	 * Keeps the touch-mode focusability and the local mirror in step with the normal flag.
	 */
	@Override
	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
		setFocusableInTouchMode(focusable);
		super.setFocusable(focusable);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		EMP.d(LOG_TAG, DEV, "onScrollChanged(" + l + ", " + t + ", " + oldl + ", " + oldt + ");");
		
		scrollT = t;
		
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * Holds the WebView only to reach its context's AssetManager.
	 */
	private static class CustomWebViewClient extends WebViewClient {
		private WebView webview;

		public CustomWebViewClient(WebView browser) {
			this.webview = browser;
		}
		
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse res = null;

		    InputStream is = inputStreamForAndroidResource(url);
		    if (null != is) {
		    	String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		    	if (mime == null) mime = "text/javascript";
		    	res = new WebResourceResponse(mime, "utf-8", is);
		    } else {
		    	res = super.shouldInterceptRequest(view, url);
		    }
		    return res;
		}

		/**
		 * The asset prefix may appear anywhere in the URL, since contains is used. A failed open
		 * is printed and gives null.
		 */
		private InputStream inputStreamForAndroidResource(String url) {
		    String ANDROID_ASSET = "file:///android_asset/";
		    // Asset requests are served from the APK directly with a MIME type taken from the file
		    // extension, or a JavaScript MIME type when it is unknown. When an
		    // asset is missing, the request falls back to the default WebView handling.
		    if (url.contains(ANDROID_ASSET)) {
		      String assetPath = url.replaceFirst(ANDROID_ASSET, "");
		      try {
		        AssetManager assets = webview.getContext().getAssets();
		        Uri uri = Uri.parse(assetPath);
		        return assets.open(uri.getPath(), AssetManager.ACCESS_STREAMING);
		      } catch (IOException e) {
		        e.printStackTrace();
		      }
		    }
		    return null;
		  }
		
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
    	{
			return super.shouldOverrideUrlLoading(view, url);
    	}
		

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			EMP.d(LOG_TAG, DEV, "onPageFinished(" + url + ");");

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			EMP.d(LOG_TAG, DEV, "onPageStarted(" + url + ");");
			super.onPageStarted(view, url, favicon);
		}
	
	}
	
	/**
	 * onConsoleMessage returns true, which marks page console output as handled, so WebView does
	 * not log it by default.
	 */
	private static class CustomWebChromeClient extends WebChromeClient {

	    @Override
	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	    	return true;
	    }
	    
	    @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	        return super.onJsAlert(view, url, message, result);
	    }
	
	    @Override
	    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
	    	return super.onJsConfirm(view, url, message, result);
	    }

	    
	}

	public OnScrollChangedCallback getOnScrollChangedCallback() {
		return onScrollChangedCallback;
	}
	
	public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
		this.onScrollChangedCallback = onScrollChangedCallback;
	}

	/**
	 * Holds the page's formatting state as ints. The constructor parses the JSON from the page and
	 * toString writes the same ten keys back.
	 */
	public static class EditorStyles
	{
		private static final String KEY_HEADING = "heading";
		private static final String KEY_BOLD = "bold";
		private static final String KEY_ITALIC = "italic";
		private static final String KEY_LIST_UNORDERED = "ulist";
		private static final String KEY_LIST_ORDERED = "olist";
		private static final String KEY_LIST_CHECKED = "clist";
		private static final String KEY_ALIGN_LEFT = "left";
		private static final String KEY_ALIGN_RIGHT = "right";
		private static final String KEY_ALIGN_CENTER = "center";
		private static final String KEY_ALIGN_FULL = "full";

		public static enum LIST
		{
			undefined, ordered, unordered, checked;

			/**
			 * Codes outside 0 to 3 fall through to undefined.
			 */
			static LIST from(int i)
			{
				switch (i)
				{
				default:
				case 0:
					return undefined;
				case 1:
					return ordered;
				case 2:
					return unordered;
				case 3:
					return checked;
				}
			}

			int toInt()
			{
				switch (this)
				{
				case ordered:
					return 1;
				case unordered:
					return 2;
				case checked:
					return 3;
				default:
					return 0;
				}
			}
		}

		public static enum ALIGN
		{
			undefined, left, center, right, fill;

			/**
			 * The codes do not follow declaration order: 2 is right and 4 is center. Example:
			 * from(2) gives right although right.ordinal() is 3. Unknown codes give undefined.
			 */
			static ALIGN from(int i)
			{
				switch (i)
				{
				default:
				case 0:
					return undefined;
				case 1:
					return left;
				case 2:
					return right;
				case 3:
					return fill;
				case 4:
					return center;
				}
			}

			/**
			 * Inverse of from, so from(x.toInt()) == x for every constant.
			 */
			int toInt()
			{
				switch (this)
				{
				case left:
					return 1;
				case center:
					return 4;
				case right:
					return 2;
				case fill:
					return 3;
				default:
					return 0;
				}
			}
		}

		/**
		 * All fields stay 0 when the constructor receives a sentinel string.
		 */
		public int heading = 0;
		public int bold = 0;
		public int italic = 0;
		public int ulist = 0;
		public int olist = 0;
		public int clist = 0;
		public int left = 0;
		public int right = 0;
		public int center = 0;
		public int full = 0;

		/**
		 * The sentinel strings and "{}" leave every field at 0. Any other text must be a JSON
		 * object holding all ten keys as numbers; a missing key makes get return null and getAsInt
		 * then throws.
		 */
		public EditorStyles(String jsonResult)
		{
			if("undefined".equals(jsonResult) || "null".equals(jsonResult) || "unspecified".equals(jsonResult) || "{}".equals(jsonResult))
				return;
			JsonParser parser = new JsonParser();
			JsonObject obj = parser.parse(jsonResult).getAsJsonObject();
			heading = obj.get(KEY_HEADING).getAsInt();
			bold = obj.get(KEY_BOLD).getAsInt();
			italic = obj.get(KEY_ITALIC).getAsInt();

			ulist = obj.get(KEY_LIST_UNORDERED).getAsInt();
			olist = obj.get(KEY_LIST_ORDERED).getAsInt();
			clist = obj.get(KEY_LIST_CHECKED).getAsInt();

			left = obj.get(KEY_ALIGN_LEFT).getAsInt();
			center = obj.get(KEY_ALIGN_CENTER).getAsInt();
			right = obj.get(KEY_ALIGN_RIGHT).getAsInt();
			full = obj.get(KEY_ALIGN_FULL).getAsInt();
		}

		/**
		 * Key order differs from the constructor, but JSON object keys are read by name, so a
		 * round trip keeps every value.
		 */
		@Override
		public String toString()
		{
			JsonObject obj = new JsonObject();
			obj.addProperty(KEY_HEADING, heading);
			obj.addProperty(KEY_BOLD, bold);
			obj.addProperty(KEY_ITALIC, italic);

			obj.addProperty(KEY_LIST_ORDERED, olist);
			obj.addProperty(KEY_LIST_UNORDERED, ulist);
			obj.addProperty(KEY_LIST_CHECKED, clist);

			obj.addProperty(KEY_ALIGN_LEFT, left);
			obj.addProperty(KEY_ALIGN_CENTER, center);
			obj.addProperty(KEY_ALIGN_RIGHT, right);
			obj.addProperty(KEY_ALIGN_FULL, full);

			return obj.toString();
		}
	}


	/**
	 * Word capitalisation is requested before super fills in the rest of the editor info.
	 */
	@Override
	public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
		outAttrs.initialCapsMode = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		return super.onCreateInputConnection(outAttrs);
	}
	
	private class CustomInputConnection extends BaseInputConnection {
		public CustomInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}

		/**
		 * Returns true after a single-character backspace. Every other deletion goes to the base
		 * implementation and returns its result.
		 */
		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// a single backspace is sent as a DEL key press
			if (beforeLength == 1 && afterLength == 0) {
					sendDownUpKeyEventForBackwardCompatibility(KeyEvent.KEYCODE_DEL);
			} else {
				return super.deleteSurroundingText(beforeLength, afterLength);
			}
			return true;
		}

		/**
		 * Both events share the same down time, and the up event gets a fresh event time, so they
		 * form one key press.
		 */
		private void sendDownUpKeyEventForBackwardCompatibility(int code) {
			final long eventTime = SystemClock.uptimeMillis();
			super.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
			super.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
		}
	}
	
	/**
	 * Keeps the editable at its newest insertion or at one placeholder character, instead of
	 * keeping the whole text.
	 */
	public static class EditableAccomodatingLatinIMETypeNullIssues extends SpannableStringBuilder {
		public static CharSequence ONE_UNPROCESSED_CHARACTER = "\177";

		EditableAccomodatingLatinIMETypeNullIssues(CharSequence source) {
			super(source);
		}

		@Override
		public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
			// Example: typing "b" into the content "a" leaves just "b". Deleting "b" then leaves
			// only ONE_UNPROCESSED_CHARACTER, and a replace that inserts and deletes nothing falls
			// through to the normal replace.
			if (tbend > tbstart) {
				super.replace(0, length(), "", 0, 0);
				return super.replace(0, 0, tb, tbstart, tbend);
			} else if (end > start) {
				// keep one placeholder character so further deletions still reach the editable
				super.replace(0, length(), "", 0, 0);
				CharSequence dummyAddition = ONE_UNPROCESSED_CHARACTER;
				return super.replace(0, 0, dummyAddition, 0, 1);
			} else {
				return super.replace(start, end, tb, tbstart, tbend);
			}
		}
	}

	
}
