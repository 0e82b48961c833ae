/*
 * Hosts a WebView form that runs one account command, such as signUp, changePasswrd, deleteAccount
 * or forgotPasswrd. open() puts the command and user data into the Intent, and onCreate reads them
 * and builds the engine and anchor checker. Each onStart shows a progress dialog and calls
 * create(), which attaches the clients and the "andr" JavaScript bridge before the engine opens
 * the form. Each onStop undoes this in reverse order through destroy_2. Finished pages go to the
 * anchor checker, which calls back into the engine, and showWebForm removes the progress dialog.
 */
package ru.selrotor.webform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.webform.engine.SPAnchorChecker;
import ru.selrotor.webform.engine.SPWebFormEngine;

/**
 * Activity with WebView, show user ability to register, change password and so on
 *
 */
public class SPWebForm extends SPRootActivity implements ProgressDialogFragment.OnDialogCanceledListener {
    public final static String    TAG               = SPWebForm.class.getSimpleName();
    public static final String    FASTREG_LOGIN     = "fastregLogin";
    public static final String    USER_ID           = "userID";
    public static final String    CMD               = "cmd";
    public static final String    EMAIL             = "email";
    /**
     * This flag keeps showProgressBar and showWebForm paired, so one dialog is shown and one is
     * dismissed.
     */
    private AtomicBoolean         isProgressBar     =  new AtomicBoolean();
    private int                   mShortAnimationDuration;
    private VideoEnabledWebView   mWebView;

    /**
     * "signUp" is the command used when the Intent has no CMD extra.
     */
    private String                cmd               = "signUp";
    private String                userID            = null;
    private String                email             = null;
    private String                fastregLogin      = null;
    private SPWebFormEngine       engine;
    private SPAnchorChecker       anchorChecker;
    private ProgressBar           progressBar;
    ProgressDialogFragment        progressFragment;
    /**
     * Used only by the Activity overload of open. onCreate sets RESULT_OK up front as the reply.
     */
    public static int REQUEST_CODE = 1;
    FrameLayout.LayoutParams      COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

    private View                  nonVideoLayout;
    private ViewGroup             videoLayout;

    private View                  loadingView;
    private Map<String, String> timeMap;

    public static void open (Activity activity, String cmd, String userID, String email, String fastregLogin) {
    	SPLog.d(TAG, "open: " + cmd,false);
        Intent intent = new Intent(activity, SPWebForm.class);
        intent.putExtra(SPWebForm.CMD, cmd);
        intent.putExtra(SPWebForm.USER_ID, userID);
        intent.putExtra(SPWebForm.EMAIL, email);
        intent.putExtra(SPWebForm.FASTREG_LOGIN, fastregLogin);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * This overload does not ask for a result, so no reply reaches the caller.
     */
    public static void open (Context ct, String cmd, String userID, String email, String fastregLogin) {
    	SPLog.d(TAG, "open: " + cmd,false);
        Intent intent = new Intent(ct, SPWebForm.class);
        intent.putExtra(SPWebForm.CMD, cmd);
        intent.putExtra(SPWebForm.USER_ID, userID);
        intent.putExtra(SPWebForm.EMAIL, email);
        intent.putExtra(SPWebForm.FASTREG_LOGIN, fastregLogin);
        ct.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        setNeedCheckAuth(false);
        super.onCreate(bundle);
        SPLog.d(TAG, "onCreate",false);
        setContentView(R.layout.wv_form_activity);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        mWebView = (VideoEnabledWebView)findViewById(R.id.webView);

        nonVideoLayout = findViewById(R.id.nonVideoLayout);
        videoLayout = (ViewGroup)findViewById(R.id.videoLayout);
        loadingView = new View(this);

        // JavaScript must be on for page scripts to call the "andr" bridge that bind() adds.
        mWebView.getSettings().setJavaScriptEnabled (true);

        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        isProgressBar.set(false);

        // create engine instance
        anchorChecker = new SPAnchorChecker();
        // The checker's callback is set later, in create(), so it is attached again on every
        // onStart.
        engine = new SPWebFormEngine(this, mWebView, anchorChecker);

        mWebView.setVisibility(View.VISIBLE);


        // read command parameters
        Intent intent = getIntent();
        // Without a CMD extra, every field keeps its default: cmd is "signUp" and the other three
        // are null.
        if (intent != null && intent.hasExtra(CMD)) {
            cmd = intent.getStringExtra(CMD);
            userID = intent.getStringExtra(USER_ID);
            email = intent.getStringExtra(EMAIL);
            fastregLogin = intent.getStringExtra(FASTREG_LOGIN);
        }

        // && binds tighter than ||, so the keyboard is hidden for signUp, or for changePasswrd
        // only when fastregLogin is not empty. A changePasswrd call with "" leaves the keyboard
        // alone.
        if ("signUp".equals(cmd) ||
                "changePasswrd".equals(cmd) &&
                !TextUtils.isEmpty(fastregLogin)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Set at creation, so the caller of the Activity overload gets RESULT_OK unless a later
        // setResult changes it.
        setResult(RESULT_OK);
    }

    public void showProgressBar() {
    	SPLog.d(TAG, "showProgressBar()",false);
        // The guard stops repeated onStart calls from stacking progress dialogs on top of each
        // other.
        if (!isProgressBar()) {
        	isProgressBar.set(true);
        	progressFragment = new ProgressDialogFragment();
        	progressFragment.setDialogCanceledListener(this);
          	progressFragment.show(getSupportFragmentManager(),"progress");
        }
    }

    public void showWebForm() {
    	SPLog.d(TAG, "showWebForm()",false);
        if (isProgressBar()) {
        	isProgressBar.set(false);
        	// The listener is cleared before dismissing, so the fragment no longer points at
        	// dialogCanceled, which would finish the activity.
        	progressFragment.setDialogCanceledListener(null);
        	progressFragment.dismiss();
        }
    }

    private boolean isProgressBar() {
    	boolean success = isProgressBar.get();
    	SPLog.d(TAG, "isProgressBar() = "+ success,false);
        return success;
    }


    /**
     * bind must run before engine.open, so the clients and the JavaScript bridge are in place
     * before the form loads.
     */
    private void create() {
        bind();

        anchorChecker.setCallback(engine);
        engine.open(cmd, userID, email, fastregLogin);
    }

    /**
     * engine.js.getData runs while the bridge is still attached. engine.close runs only after
     * unbind has detached the clients.
     */
    private void destroy_2() {
        engine.js.getData();
        unbind();

        engine.close();
    }

    @SuppressLint("JavascriptInterface")
	public void bind() {
    	SPLog.d(TAG, "bind()",false);
        // This subclass also sends the page's console messages to the log.
        VideoEnabledWebChromeClient webChromeClient = new CustomWebChromeClient(nonVideoLayout, videoLayout, loadingView, mWebView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            @SuppressLint("NewApi")
			public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    // Go fullscreen
          	          WindowManager.LayoutParams attrs = getWindow().getAttributes();
                      attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                      attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                      getWindow().setAttributes(attrs);
                      if (Build.VERSION.SDK_INT >= 14) {
                    	  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                      }
                } else {
                    // Exit fullscreen
                	WindowManager.LayoutParams attrs = getWindow().getAttributes();
                      attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                      attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                      getWindow().setAttributes(attrs);
                      if (Build.VERSION.SDK_INT >= 14) {
                    	  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                      }
                }
            }
        });
        mWebView.setWebChromeClient(webChromeClient);
        WebViewClient client = new CustomWebViewClient();
        mWebView.setWebViewClient(client);

        // add JS Interface to WebView
        mWebView.addJavascriptInterface(engine, "andr");
    }

    /**
     * removeJavascriptInterface needs API level 11, which is why the NewApi warning is suppressed.
     */
    @SuppressLint("NewApi")
	public void unbind() {
    	SPLog.d(TAG, "unbind()",false);
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.removeJavascriptInterface("andr");
    }

    @Override
    public void onStart() {
    	SPLog.d(TAG, "onStart()",false);
        super.onStart();
        // Every start shows the progress dialog and opens the command again, matching the teardown
        // in onStop.
        showProgressBar();
        create();
	}


    @Override
    public void onStop() {
    	SPLog.d(TAG, "onStop()",false);
        destroy_2();
        super.onStop();
    }

	/*
     * CLIENT WEB VIEW
     */
    // change default WebViewClient to custome. Add ability to log errors
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String strUrl) {
             // Each finished URL goes to the anchor checker, which reports to the engine through
             // the callback set in create().
             anchorChecker.check(strUrl);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            SPLog.e(TAG, "WebForm: " + "errorCode = " + errorCode + " descr = "
                    + description + " failingUrl = " + failingUrl,false);
        }

    }


    /** WebChrome client - prints all js console messages through logs
     */
    private class CustomWebChromeClient extends VideoEnabledWebChromeClient {
		public CustomWebChromeClient(View activityNonVideoView,
				ViewGroup activityVideoView, View loadingView,
				VideoEnabledWebView webView) {
			super(activityNonVideoView, activityVideoView, loadingView, webView);
		}

		public CustomWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
				WebView mWebView) {
		}

		@Override
        public boolean onConsoleMessage(ConsoleMessage cm){
            String log = "JSConsoleMessages: " + String.format("ms:%s\n" +
                    "ln:%d\n" +
                    "srcID:%s",
                    cm.message(),
                    cm.lineNumber(),
                    cm.sourceId());
            SPLog.d(TAG, log, false);
            return super.onConsoleMessage(cm);
        }

    }

    /*******************************************************************************************
     *   Analytics
     *******************************************************************************************/

	@Override
	public void onResume() {
	    super.onResume();
        // cmd must be non-null and one of the four commands handled below, or the lookup throws.
        String screenName = getActionForCommand(cmd);
	    SPEventLogger.logScreenShow(this, screenName);
	    timeMap = SPEventLogger.startTimer("View", screenName, null);
	}

	@Override
	public void onPause() {
        String screenName;
        if (cmd != null) {
            screenName = cmd;
        }
        screenName = getActionForCommand(cmd);
	    // This ends the timer started in onResume with the map saved there.
	    SPEventLogger.endTimer(this, timeMap);
	    SPEventLogger.endScreen(this, screenName);
		super.onPause();
	}

    /**
     * Maps the four command strings to screen names for analytics. Any other value throws
     * IllegalArgumentException, and null throws on the equals call.
     */
    private static String getActionForCommand(String cmd) {
        String action;
        if (cmd.equals("changePasswrd")) {
            action = "Change pass";
        } else if (cmd.equals("deleteAccount")) {
            action = "Delete account";
        } else if (cmd.equals("forgotPasswrd")) {
            action = "Forgot pass";
        } else if (cmd.equals("signUp")) {
            action = "SignUp";
        } else {
            throw new IllegalArgumentException();
        }
        return action;
    }

	@Override
	public void dialogCanceled() {
		finish();
	}

	@Override
    public void onBackPressed() {
        // The engine handles its result before super.onBackPressed, while the activity is still
        // running.
        engine.processResult();
        super.onBackPressed();
    }

}
