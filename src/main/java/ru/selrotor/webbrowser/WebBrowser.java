/*
 * Shows a web page inside the app and lets the user go back to it. start() puts the address and a
 * mode into the Intent. onCreate reads the address, lets initViews show or hide buttons by mode,
 * lets setUpWV set up the WebView and its video-capable chrome client, then loads the address.
 * MyWebViewClient keeps the progress bar, address field, back/forward buttons and isPageFinished
 * up to date, and onClick reads isPageFinished to choose between reload and stop. onResume and
 * onPause share currentScreenName and timeMap to time each visit to the screen.
 */
package ru.selrotor.webbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import params.Ant;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.webform.VideoEnabledWebChromeClient;
import ru.selrotor.webform.VideoEnabledWebView;

/**
 * Web browser with ability to return to app. 
 * Runs in one of several modes, depending on input parameters:
 * 	 MODE_DEFAULT - default, all UI + ability to open the page in the default browser
 *   MODE_NO_UI - like default, but hides the "open in default browser" button for the support page
 *   MODE_EULA - hides the "open in default browser" button, shows the close button
 *   MODE_SUPPORT - hides both the "open in default browser" and the close buttons
 */

public class WebBrowser extends SPRootActivity implements View.OnClickListener {
	
	/*
	 * FIELDS
	 */
	// INPUT PARAMS FIELDS
	public static final String URL = "url";
	public static final String MODE = "mode";

	public static final int MODE_DEFAULT = 0;
	public static final int MODE_NO_UI = 1;
	
	public static final int MODE_EULA = 2;
	public static final int MODE_SUPPORT = 3;
	
	// INNER USE FIELDS
	private final boolean FOR_RELEASE = true;	
	private final String PREF = "http://";
	private final String PREF_HTTPS = "https://";	
	
	private final String TAG = "WebBrowser";
    private boolean TEST = true;
	
	// display fields
	private String url;

	// screen tracking
	private String currentScreenName;
	private Map<String, String> timeMap;
	
	// view fields
	private ImageButton closeBtn;
	private ImageButton backBtn;
	private ImageButton upBtn;
	private Button defaultBtn;
	private Button refreshBtn;
	private ImageButton moreBtn;
	private Button btnClose;
	
	private EditText address;
	private VideoEnabledWebView page;
	private VideoEnabledWebChromeClient mWebChromeClient;	
	private boolean isPageFinished;

	private View loadingView;
	private RelativeLayout nonVideoLayout;
	private RelativeLayout videoLayout;

    /*
     * METHODS
     */
    public WebBrowser() {
	}
    
	/**
	 * Start web browser
	 */
    public static void start(Context caller, String link, int mode) {
    	// The URL extra is read back in onCreate, and the MODE extra in initViews, which falls
    	// back to MODE_DEFAULT when it is missing.
    	Intent i = new Intent(caller, WebBrowser.class);
    	i.putExtra(URL, link);
    	i.putExtra(MODE, mode);
    	caller.startActivity(i);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Ant.d(TAG, "onCreate");
		// Set before super.onCreate so the value is already in place while the base activity's
		// onCreate runs.
		setNeedCheckAuth(false);		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sp_webbrowser);
		
		// The Intent must carry a URL extra: initViews and the tracking check below both call
		// contains on this value.
		url = getIntent().getStringExtra(URL);
        Ant.d(TAG, "url = " + url);		
		
	    // initViews must run first, because prepareChromeClient, reached through setUpWV, hands
	    // nonVideoLayout, videoLayout and loadingView to the chrome client, and initViews assigns
	    // them.
	    initViews();
        setUpWV();
		
	    // for tracking
	    if (url.contains(ru.selrotor.info.SPInfoUtils.getAuthAddr() + "/onlineSupport/")) {
	    	currentScreenName = "Support";	    	
		} else {
			currentScreenName = "Custom browser";
		}    	
	    
	    // by default manually zooming is unacesseble, if we don`t set this property as true
	    page.getSettings().setBuiltInZoomControls(true);
	    page.getSettings().setDisplayZoomControls(false);

	    // Passing true clears the disk cache as well as memory, so the first load does not use
	    // stored copies.
	    page.clearCache(true);
        Ant.d(TAG, "getUrl " + getUrl(url));
	    page.loadUrl(getUrl(url));
	}

	private String getUrl(String url) {
		   if (!url.contains(PREF) && !url.contains(PREF_HTTPS)) {
			   return PREF + url;
		}
		   else return url;
	}
	
	/**
	 * Help method for set up WebHiew
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWV() {
		// The null guard means the WebView and its clients are set up only once, however many
		// times this method is called.
		if (page == null) {

			Ant.d(TAG, "create WV");
			
			page = (VideoEnabledWebView) findViewById(R.id.browser_page);
			page.getSettings().setSupportZoom(true);		
		    page.getSettings().setBuiltInZoomControls(true);
			page.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		    page.setScrollbarFadingEnabled(true);			
			
			page.getSettings().setLoadsImagesAutomatically(true);
			
			// This must come before setWebChromeClient, because it assigns mWebChromeClient and
			// builds it around the page that was just found.
			prepareChromeClient();
			page.setWebChromeClient(mWebChromeClient);
			page.setWebViewClient(new MyWebViewClient());
		}
	}
	
	private void initViews() {	
		loadingView = new View(this);
		
		nonVideoLayout = (RelativeLayout)findViewById(R.id.browser_nonvideo_layout);
		videoLayout = (RelativeLayout)findViewById(R.id.browser_video_layout);
		
		// Initialize ui components depends from run mode
		final int intentMode = getIntent().getIntExtra(MODE, MODE_DEFAULT);

		// The header is always hidden. The mode then decides the buttons: EULA hides "open
		// default" and shows close, SUPPORT hides both, and DEFAULT or NO_UI hide close.
		findViewById(R.id.header).setVisibility(View.GONE);
		if (intentMode == MODE_EULA || intentMode == MODE_SUPPORT) {
			findViewById(R.id.btn_open_default).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.btnClose).setVisibility(View.GONE);
		}
		if (intentMode == MODE_SUPPORT) {
			findViewById(R.id.btn_open_default).setVisibility(View.GONE);
			findViewById(R.id.btnClose).setVisibility(View.GONE);
		}
		
		defaultBtn = (Button) findViewById(R.id.btn_open_default);
		defaultBtn.setOnClickListener(this);
		// NO_UI hides the "open default" button only when the address points under the auth host's
		// /onlineSupport/ path.
		if (intentMode == MODE_NO_UI && url.contains(ru.selrotor.info.SPInfoUtils.getAuthAddr() + "/onlineSupport/")) {
			defaultBtn.setVisibility(View.GONE);
		}
		
		closeBtn = (ImageButton) findViewById(R.id.close);
		closeBtn.setOnClickListener(this);

		backBtn = (ImageButton) findViewById(R.id.btn_back);
		// Back and forward stay disabled until MyWebViewClient checks the page history on the
		// first page start.
		backBtn.setEnabled(false);
		
		upBtn = (ImageButton) findViewById(R.id.btn_up);	    
		upBtn.setEnabled(false);
		
		refreshBtn = (Button) findViewById(R.id.btn_refresh);
		moreBtn =(ImageButton) findViewById(R.id.more);
		
		backBtn.setOnClickListener(this);
		upBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		
		address = (EditText) findViewById(R.id.address);
		address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // Only the Go action loads the typed text. Any other action returns false, so the
	            // system's default handling still runs.
	            if (actionId == EditorInfo.IME_ACTION_GO) {
	                String path = v.getText().toString();
    	    	    page.clearCache(true);	                
	                page.loadUrl(getUrl(path));
	                hideKeyboard();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
			
		case R.id.btn_open_default:
			// This opens the address from the Intent, not the page the user has moved to since.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl(url)));
			startActivity(browserIntent);	    	    
		    break;
		    
		case R.id.btnClose:
			finish();
			break;
			
		case R.id.more:
			changePanelVisibility();
			break;
		    
		case R.id.btn_back:
		    page.goBack();
			break;
			
		case R.id.btn_refresh:
			// The refresh button also works as stop. MyWebViewClient switches both its label and
			// isPageFinished at page start and page finish.
			if (isPageFinished){
		        page.reload();							
			}
			else page.stopLoading();		    
			break;
			
		case R.id.btn_up:
		    page.goForward();
			break;
			
		default:
			break;
		}
	}

	
	private void changePanelVisibility() {
		RelativeLayout panel = (RelativeLayout) findViewById(R.id.navigation_bar);
		// isShown is false if the panel or any of its parents is hidden, so a panel inside a
		// hidden parent is set to VISIBLE.
		if (panel.isShown()) {
			panel.setVisibility(View.GONE);
		} else {
			panel.setVisibility(View.VISIBLE);
		}		
	}	
	
	/**
	 * Hide keyboard after work with him
	 */
	private void hideKeyboard() {
	    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
	}	
	
	@Override
	public void onBackPressed() {
        Ant.d(TAG, "handle backpress");
        
        // The chrome client is asked first. If it returns true, nothing else happens. Otherwise
        // the WebView history is used, and the activity finishes only when there is nothing to go
        // back to.
        if (mWebChromeClient.onBackPressed()) {
            // event consumed by the chrome client
        } else if (page.canGoBack()) {
        	page.goBack();
		} else finish();		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        Ant.d(TAG, "configChanged");
		setUpWV();
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) {
		Ant.d(TAG, "saveState");
	    super.onSaveInstanceState(outState);
	    // The WebView history goes into the same Bundle. onRestoreInstanceState runs after
	    // onCreate, so the restored state is applied after onCreate has started loading the
	    // Intent's address.
	    page.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Ant.d(TAG, "restoreState");		
		super.onRestoreInstanceState(savedInstanceState);
		
		page.restoreState(savedInstanceState);
	}
	
	/*
	 * WebViewClient from android API
	 */
	private class MyWebViewClient extends WebViewClient {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			refreshBtn.setText(R.string.stop);
			// Clearing the field and then appending leaves the cursor after the new address.
			address.setText("");
			address.append(url);
			// The buttons are checked again both at start and at finish, because the history can
			// change between the two.
			backBtn.setEnabled(page.canGoBack());
			upBtn.setEnabled(page.canGoForward());
			isPageFinished = false;
		}
		
		public void onPageFinished(WebView view, String url) {
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			refreshBtn.setText(R.string.refresh);
			isPageFinished = true;
			backBtn.setEnabled(page.canGoBack());
			upBtn.setEnabled(page.canGoForward());
		};
		
		/**
		 * Returning false lets the WebView itself load every link the page follows.
		 */
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view,	String url) {
			boolean isURL = false;
			return isURL;
		};
	}

    @Override
    protected void onPause() {
        // This closes the timer and screen record that onResume opened, using the timeMap it
        // stored.
        SPEventLogger.endTimer(getApplicationContext(), timeMap);
        SPEventLogger.endScreen(getApplicationContext(), currentScreenName);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        SPEventLogger.logScreenShow(getApplicationContext(), currentScreenName);
        // The map returned here is kept until onPause passes it back to endTimer.
        timeMap = SPEventLogger.startTimer("View", currentScreenName, null);
        super.onResume();
    }  
    
    public void prepareChromeClient () {
		// The chrome client gets the two layouts and loading view from initViews and the WebView
		// from setUpWV, so both must be set before this runs.
		mWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, page);
		mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
	        @Override
	        @SuppressLint("NewApi")
			public void toggledFullscreen(boolean fullscreen) {
	            if (fullscreen) {
	                // Go fullscreen
	        	      WindowManager.LayoutParams attrs = getWindow().getAttributes();
	                  // OR adds the two flags and keeps every other window flag. For example,
	                  // flags 0x1 become 0x1|FLAG_FULLSCREEN|FLAG_KEEP_SCREEN_ON.
	                  attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	                  attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	                  getWindow().setAttributes(attrs);
	                  // This is skipped on older systems because SYSTEM_UI_FLAG_LOW_PROFILE exists
	                  // only from API level 14.
	                  if (Build.VERSION.SDK_INT >= 14) {           
	                	  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	                  }     	              
	            } else {
	                // Exit fullscreen
	            	WindowManager.LayoutParams attrs = getWindow().getAttributes();
	                  // AND with the complement clears only these two bits and keeps any other
	                  // flags that were set.
	                  attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	                  attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	                  getWindow().setAttributes(attrs);
	                  if (Build.VERSION.SDK_INT >= 14) {
	                	  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	                  }
	            }
	        }
	    });
	}	
}
