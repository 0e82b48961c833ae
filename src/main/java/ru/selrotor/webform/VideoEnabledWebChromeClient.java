/*
 * Moves a page's full-screen view into the screen's video container and back. onShowCustomView
 * keeps the view and its callback, hides the rest of the screen and shows the container.
 * onHideCustomView undoes these steps in reverse, tells webkit the view is gone and clears the
 * kept state. isVideoFullscreen is the shared flag that gates both hiding and back presses, and
 * the optional toggle callback hears each change.
 */
package ru.selrotor.webform;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.webkit.WebChromeClient;

/**
 * A WebChromeClient that shows a page's full-screen (video) view in the screen's video layout
 * in place of the rest of the screen, and tells the screen when it goes full screen and back.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private View activityNonVideoView;
	private ViewGroup activityVideoView;
	private View loadingView;
	private VideoEnabledWebView webView;

	private boolean isVideoFullscreen;
	private View videoView;
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	/**
	 * With this constructor no video container is set, so every request to go full screen is
	 * refused at once.
	 */
	public VideoEnabledWebChromeClient() {
	}

	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
		this.webView = webView;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Without a container the view cannot be shown, so webkit is told straight away that it is
		// hidden and no state changes.
		if (activityVideoView == null) {
			callback.onCustomViewHidden();
			return;
		}
		videoView = view;
		videoViewCallback = callback;
		isVideoFullscreen = true;
		activityNonVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activityVideoView.setVisibility(View.VISIBLE);
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		// Hiding when not full screen does nothing, so a second call, or one from onBackPressed
		// after webkit has already hidden the view, is harmless.
		if (!isVideoFullscreen) return;
		activityVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.removeView(videoView);
		activityNonVideoView.setVisibility(View.VISIBLE);
		if (videoViewCallback != null) {
			videoViewCallback.onCustomViewHidden();
		}
		isVideoFullscreen = false;
		videoView = null;
		videoViewCallback = null;
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
	}

	/**
	 * Leaves full screen on back; returns whether the back press was used for that.
	 */
	public boolean onBackPressed() {
		if (isVideoFullscreen) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
