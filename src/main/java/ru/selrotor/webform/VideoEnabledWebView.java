package ru.selrotor.webform;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the web form and browser screens; its VideoEnabledWebChromeClient shows the
 * page's full-screen video in the screen's video layout.
 */
public class VideoEnabledWebView extends WebView {

	/**
	 * These constructors let the view be built in code or inflated from a layout, with or without
	 * a style.
	 */
	public VideoEnabledWebView(Context context) {
		super(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
