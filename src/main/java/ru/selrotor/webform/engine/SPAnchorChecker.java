/*
 * Turns a page state into a call on the registered callback. The state comes either from a URL's
 * fragment or is passed in directly. check parses the fragment and hands it to changeState, which
 * records the state and then dispatches on it. The engine reads that record back through
 * getLastState to decide how to treat data and results returned from the page. A callback must be
 * set first: without one, states are neither recorded nor dispatched.
 */
package ru.selrotor.webform.engine;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicReference;

import ru.selrotor.ticket.SPLog;

public class SPAnchorChecker
{
	public static final String TAG = SPAnchorChecker.class.getSimpleName();
	
	private SPAnchorCallback callback;
	/**
	 * Last dispatched state; atomic because bridge methods read it from the web view's background
	 * thread.
	 */
	private AtomicReference<String> refLastState = new AtomicReference<String>();

	public void setCallback(SPAnchorCallback callback)
	{
		this.callback = callback;
	}

	public void check(String url)
	{
		String anchor = retrieveAnchor(url);
		changeState(anchor);
	}
	
	public void changeState(String state)
	{
		if (callback != null)
		{
			// Recorded before dispatch, so handlers see the new state; unrecognised or null states
			// are still recorded but trigger no call.
			refLastState.set(state);
			
			if (SPAnchor.LOADED.equals(state))
			{
				callback.onLoaded();
			}
			else if (SPAnchor.CLOSE.equals(state))
			{
				callback.onClose();
			}
			else if (SPAnchor.ERROR.equals(state))
			{
				callback.onError();
			}
			else if (SPAnchor.FATAL.equals(state))
			{
				callback.onFatal();
			}
			else if (SPAnchor.WORK.equals(state))
			{
				callback.onWork();
			}
			else if (SPAnchor.GO_URL.equals(state))
			{
				callback.onGoUrl();
			}
			else if (SPAnchor.DONE.equals(state))
			{
				callback.onDone();
			}
		}
			
	}

	private String retrieveAnchor(String url)
	{
		Uri uri = Uri.parse(url);
		// Encoded fragment, e.g. close for a URL ending in #close; null when the URL has no
		// fragment.
		String anchor = uri.getEncodedFragment();
		SPLog.d(TAG, "ANCHOR: "+anchor, false);
		return anchor;
	}
	
	public String getLastState()
	{
		return refLastState.get();
	}
	

}
