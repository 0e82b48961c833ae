/*
 * Methods exposed to page script; the page calls them to hand back its data, result, URL, state
 * and form path as strings.
 */
package ru.selrotor.webform.engine;

import android.webkit.JavascriptInterface;

public interface SPJSCallBack
{
	@JavascriptInterface
	void returnData(String rawData);
	
	@JavascriptInterface
	void returnResult(String result);
	
	@JavascriptInterface
	void returnURL(String url);
	
	@JavascriptInterface
	void reportState(String state);
	
	@JavascriptInterface
	void returnFormPath(String path);
	
}
