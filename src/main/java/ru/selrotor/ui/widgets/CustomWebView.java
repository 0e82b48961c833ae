/*
 * A WebView that carries a hidden 1x1 EditText and moves focus onto it while a URL starts loading,
 * then back to itself. It also notifies an optional listener each time an action mode starts.
 */
package ru.selrotor.ui.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import params.EMP;

public class CustomWebView
extends
WebView {
	
	private EditText	mFocusDistraction;
	private Context		mContext;
	
	@SuppressLint("NewApi")
	public CustomWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init(context);
	}
	
	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CustomWebView(Context context) {
		super(context);
		init(context);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return super.onKeyPreIme(keyCode, event);
	}

	public void init(Context context) {
		mContext = context;
		// Transparent and sized to 1x1 px after addView has given it layout params, so it can hold
		// focus without being seen.
		mFocusDistraction = new EditText(context);
		mFocusDistraction.setBackgroundResource(android.R.color.transparent);
		addView(mFocusDistraction);
		mFocusDistraction.getLayoutParams().width = 1;
		mFocusDistraction.getLayoutParams().height = 1;
	}
	
	@Override
	public void loadUrl(final String url) {
		// Only when the context is an Activity and this view has focus. runOnUiThread runs the
		// block at once on the UI thread and posts it otherwise. Focus goes to the EditText, the
		// load starts, then focus returns to this view.
		if (mContext instanceof Activity && isFocused()) {
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mFocusDistraction.requestFocus();
					CustomWebView.super.loadUrl(url);
					CustomWebView.this.requestFocus();
				}
			});
		} else super.loadUrl(url);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// The listener runs before the platform starts the mode; null means no listener is set.
		if (null != onStartActionMode)
			onStartActionMode.onStartActionMode();
		EMP.d("CustomWebView", "startActionMode");
		return super.startActionMode(callback);
	}
	
	OnStartActionMode onStartActionMode;
	public void setOnStartActionMode(OnStartActionMode onStartActionMode) {
		this.onStartActionMode = onStartActionMode;
	}
	
	public interface OnStartActionMode {
		
		public void onStartActionMode();
	}

}
