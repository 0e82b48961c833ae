/*
 * Runs one account web form in a web view and reacts to the states the page reports. open stores
 * the command and user details, merges them into the pending form data, builds the start URL and
 * loads it under a reload timer. States arrive through the anchor checker as callbacks; these stop
 * the timer and ask the page, via the mediator, for its form path, data, URL or result. Bridge
 * methods receive those answers on a background thread and post follow-up work to the handler.
 * That work pushes data into the form, reloads after an error, opens a browser, or applies the
 * result and finishes the activity.
 */
package ru.selrotor.webform.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicReference;

import ru.selrotor.application.SPApplication;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.webbrowser.WebBrowser;
import ru.selrotor.webform.SPWebForm;

public class SPWebFormEngine implements SPAnchorCallback, SPJSCallBack
{
	public static final String TAG = SPWebFormEngine.class.getSimpleName();
	/**
	 * Delay in milliseconds (60 000) after which a load that has not reported a state is retried.
	 */
	public static final long RELOAD_TIME = 60 * 1000;
	
	private AtomicReference<String> refCmd = new AtomicReference<String>();
	private AtomicReference<String> refUserID = new AtomicReference<String>();
	private AtomicReference<String> refEmail = new AtomicReference<String>();
	private AtomicReference<String> refFastregLogin = new AtomicReference<String>();
	/**
	 * Pending reload task, kept so it can be cancelled through removeCallbacks.
	 */
	private AtomicReference<Runnable> refReloadTask = new AtomicReference<Runnable>();
	/**
	 * Pending form data as a JSON string, rebuilt by makeData and pushed to the page once it
	 * reports its form path.
	 */
	private AtomicReference<String> refData = new AtomicReference<String>("");
	/**
	 * URL that load opens; open sets it to the start URL, and returnFormPath later replaces it
	 * with the path the page reports.
	 */
	private AtomicReference<String> refFormPath = new AtomicReference<String>();
	private AtomicReference<String> refResult = new AtomicReference<String>(null);
	
	private SPWebForm activity;
	/**
	 * Bound to the constructing thread's looper, so bridge callbacks post here to get back onto
	 * that thread.
	 */
	private Handler handler = new Handler();
	private Context ct;
	private WebView wv;
	public SPJSMediator js;
	private SPAnchorChecker anchorChecker;

	public SPWebFormEngine(SPWebForm activity, WebView wv, SPAnchorChecker anchorChecker)
	{
		this.activity = activity;
		this.ct = activity;
		this.wv = wv;
		this.js = new SPJSMediator(wv);
		this.anchorChecker = anchorChecker;
		
		
	}
	
	private JsonObject makeData(String rawData)
	{
		JsonObject data;
		try
		{
			JsonParser parser = new JsonParser();
			// Unparseable or non-object input is replaced by an empty object rather than raising
			// an error.
			data = parser.parse(rawData).getAsJsonObject();
		}
		catch (Throwable e)
		{
			data = new JsonObject();
		}
		
		String userID = refUserID.get();
		String email = refEmail.get();
		String fastregLogin = refFastregLogin.get();
		
		// Stored identifiers are added only when the data lacks the key, so page values win; data
		// with userID 7 keeps 7 whatever ID is stored.
		if (userID != null && !data.has("userID"))
		{
			data.addProperty("userID", userID);
		}
		if (email != null && !data.has("auth_email"))
		{
			data.addProperty("auth_email", email);
		}
		if (fastregLogin != null && !data.has("fastreg_login"))
		{
			data.addProperty("fastreg_login", fastregLogin);
		}
		
		return data;
	}

	public void open(String cmd, String userID, String email, String fastregLogin)
	{
		SPLog.d(TAG, "open("+cmd+", "+userID+", "+email+")", false);
		
		refCmd.set(cmd);
		refUserID.set(userID);
		refEmail.set(email);
		refFastregLogin.set(fastregLogin);
		
		// Any existing pending data is re-merged with the new identifiers before the first load.
		JsonObject data = makeData(refData.get());
		refData.set(data.toString());
		
		String url = getUrl(cmd, userID);
		refFormPath.set(url);
		
		load();
	}
	
	public void load()
	{
		String url = refFormPath.get();
		
		SPLog.d(TAG, "load(): "+url, false);
		// Armed before loading so a page that never reports a state is loaded again after
		// RELOAD_TIME.
		startTimer();
		wv.loadUrl(url);
	}

	public void close()
	{
		SPLog.d(TAG, "close()", false);
		
		// Cancelled first so a pending reload cannot reopen the form after the page is discarded.
		stopTimer();
		wv.stopLoading();
		wv.loadUrl("");
		wv.reload();
		wv.clearCache(true);
		
	}

	private String getUrl(String cmd, String userID)
	{
		String url = SPWebFormUtils.makeUrl(ct, SPInfoUtils.getAuthAddr(), cmd, userID);
		return url;
	}

	/**
	 * Synchronized with stopTimer so the stored task and the posted task stay in step.
	 */
	private synchronized void startTimer()
	{
		SPLog.d(TAG, "startTimer()", false);
		
		Runnable runnable = refReloadTask.get();
		// Cancels the previous task so at most one is pending; each run calls load, which re-arms
		// the timer, so retries repeat every minute until stopped.
		handler.removeCallbacks(runnable);
		
		Runnable reloadTask = new Runnable()
		{
			@Override
			public void run()
			{
				load();
			}
		};
		refReloadTask.set(reloadTask);
		handler.postDelayed(reloadTask, RELOAD_TIME);

	}
	

	private synchronized void stopTimer()
	{
		SPLog.d(TAG, "stopTimer()", false);
		Runnable runnable = refReloadTask.get();
		handler.removeCallbacks(runnable);
	}
	
	@Override
	public void onLoaded()
	{
		stopTimer();
		
		// The reply arrives in returnFormPath, which then pushes the pending data into the form.
		js.getFormPath();
		
	}

	@Override
	public void onWork()
	{
		// Shows the form view in the activity.
		showWebView();
	}

	@Override
	public void onClose()
	{
		stopTimer();
		
		// The reply reaches returnResult, which applies it and finishes the activity because the
		// state is close, not done.
		js.getResult();
		
	}

	@Override
	public void onError()
	{
		stopTimer();
		
		// The page's data is requested; returnData reloads the form with it because the last state
		// is error.
		showProgressBar();
		
		js.getData();
	}

	@Override
	public void onFatal()
	{
		stopTimer();
		
		// Handled like onError: the returned data triggers a reload.
		showProgressBar();
		
		js.getData();
		
	}
	
	@Override
	public void onGoUrl()
	{
		stopTimer();;
		
		// The reply arrives in returnURL, which opens it in a browser.
		js.getURL();
	}

	@Override
	@JavascriptInterface
	public void returnData(final String rawData)
	{
		SPLog.d(TAG, "returnData: "+rawData, false);
		
		JsonObject data = makeData(rawData);
		refData.set(data.toString());
		
		// A reload follows only when the request came from an error or fatal state; otherwise the
		// data is just kept for the next push.
		if (anchorChecker.getLastState() != null && (anchorChecker.getLastState().equals(SPAnchor.ERROR) || anchorChecker.getLastState().equals(SPAnchor.FATAL)))
		{
			// Posted because this runs on the bridge thread and the web view must be driven from
			// the handler's thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					load();
				}
			});
		}
	}

	@Override
	@JavascriptInterface
	public void returnResult(String result)
	{
		SPLog.d(TAG, "returnResult: "+result, false);
		
		// In the done state the result is only stored and the form stays open; any other state
		// applies it and finishes the activity.
		if (anchorChecker.getLastState() != null && anchorChecker.getLastState().equals(SPAnchor.DONE))
		{
			refResult.set(result);
		}
		else
		{
			refResult.set(result);
			processResult();
			activity.finish();
		}
	}
	
	@Override
	@JavascriptInterface
	public void returnFormPath(String path)
	{
		SPLog.d(TAG, "returnFormPath: "+path, false);
		
		// The reported path is appended to the auth address, so later reloads open the page's own
		// path instead of the start URL.
		String url = SPInfoUtils.getAuthAddr() + path;
		refFormPath.set(url);
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Data is pushed only after the path reply, by which point the page has reported
				// loaded and can accept it.
				js.setData(refData.get());
			}
		});
	}


	@Override
	@JavascriptInterface
	public void returnURL(final String url)
	{
		SPLog.d(TAG, "returnURL: "+url, false);
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				openModalBrowser(url);
			}
		});
		
	}

	private void showProgressBar()
	{
		activity.showProgressBar();
	}

	private void showWebView()
	{
		activity.showWebForm();
	}
	
	private void openModalBrowser(String url)
	{
		Uri uri = Uri.parse(url);
		uri = SPWebFormUtils.addParams(activity, uri, refUserID.get());
		
		SPLog.d(TAG, "open in browser: "+uri.toString(), false);
		
		WebBrowser.start(ct, url, 3);
		
	}

	@Override
	@JavascriptInterface
	public void reportState(final String state)
	{
		SPLog.d(TAG, "reportState("+state+")", false);
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Page-reported states go through the same dispatch as URL fragments, on the
				// handler's thread.
				anchorChecker.changeState(state);
			}
		});
	}

	@Override
	public void onDone()
	{
		SPLog.d(TAG, "onDone()", false);
		
		// The reply reaches returnResult, which only stores it because the recorded state is done.
		js.getResult();
	}

	public void processResult()
	{
		SPLog.d(TAG, "processResult()", false);
		
		stopTimer();
		
		String result = refResult.get();
		
		// A null result is ignored, and so is a result that parses to an empty object.
		if (result != null)
		{
			JsonParser parser = new JsonParser();
			JsonObject obj = parser.parse(result).getAsJsonObject();
			
			if (obj.entrySet().size() > 0)
			{
				SPAuthManager authManager = SPApplication.getApp(ct).getAuthManager();
				// Logged unchanged for commands other than sign-up and password change.
				int authStatus = 2;
				
				if (SPAccCmd.SIGN_UP.equals(refCmd.get()))
				{
					authStatus = authManager.auth(result, 4);
				}
				else if (SPAccCmd.CHANGE_PASSWRD.equals(refCmd.get()))
				{
					authStatus = authManager.auth(result, 5);
				}
				else if (SPAccCmd.DELETE_ACCOUNT.equals(refCmd.get()))
				{
					// The account is removed only when the result carries succeed set to true; a
					// missing key leaves it in place.
					if (obj.has("succeed") && obj.get("succeed").getAsBoolean())
					{
						authManager.deleteAccount(refUserID.get());
					}
				}

				SPLog.d(TAG, "auth: "+authStatus, false);

			}
		}
	}

	
	
}
