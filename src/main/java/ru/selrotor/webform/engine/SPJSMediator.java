/*
 * Drives the page's script object from Java by loading javascript: URLs into the web view. call
 * invokes a function on window.sp, optionally with one quoted string argument. callWithResult
 * wraps that invocation so its return value goes to a handler on the window object named by
 * JSNAME. The page's answer therefore arrives later through the bridge callbacks. Each public
 * method pairs a request function with its matching return handler.
 */
package ru.selrotor.webform.engine;

import android.webkit.WebView;

import ru.selrotor.ticket.SPLog;

public class SPJSMediator
{
	public static final String TAG = SPJSMediator.class.getSimpleName();
	public static final String JSPREFIX = "javascript:";
	public static final String JSNAME = "andr";
	
	private WebView wv;

	public SPJSMediator(WebView webView)
	{
		this.wv = webView;
	}
	
	private void call(String method)
	{
		call(method, null);
	}
	
	private void call(String method, String data)
	{
		if (method == null)
		{
			throw new IllegalArgumentException();
		}
		
		// For method setData and data a'b the script is window.sp.setData( 'a\'b' ); null data
		// gives an empty argument list.
		String methodInvoke = "window.sp." + method + "( " + (data == null ? "" : "'"+escapeJs(data)+"'") + " )"; 
		String script = JSPREFIX + methodInvoke + ";";
		wv.loadUrl(script);
	}
	
	
	private void callWithResult(String method, String resultHandler)
	{
		callWithResult(method, resultHandler, null);
	}
	
	private void callWithResult(String method, String resultHandler, String data)
	{
		if (method == null)
		{
			throw new IllegalArgumentException();
		}
		
		String methodInvoke = "window.sp." + method + "( " + (data == null ? "" : "'"+escapeJs(data)+"'") + " )"; 
		// E.g. getData yields javascript:window.andr.returnData( window.sp.getData( ) ); so the
		// value returns asynchronously through the bridge.
		String script = JSPREFIX + "window." + JSNAME + "." + resultHandler + "( " + methodInvoke + " );";
		wv.loadUrl(script);
	}
	
	// escapes a value for a single-quoted JS string literal
	private static String escapeJs(String data)
	{
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again.
		return data.replace("\\", "\\\\").replace("'", "\\'");
	}

	public void getData()
	{
		SPLog.d(TAG, "getData()", false);
		callWithResult(SPJSMethods.GET_DATA, SPCallBackMethods.RET_DATA);
	}
	
	public void getResult()
	{
		SPLog.d(TAG, "getResult()", false);
		callWithResult(SPJSMethods.GET_RESULT, SPCallBackMethods.RET_RESULT);
	}
	
	public void getURL()
	{
		SPLog.d(TAG, "getURL", false);
		callWithResult(SPJSMethods.GET_URL, SPCallBackMethods.RET_URL);
	}
	
	public void setData(String data)
	{
		SPLog.d(TAG, "setData("+data+")", false);
		call(SPJSMethods.SET_DATA, data);
	}
	
	public void getFormPath()
	{
		SPLog.d(TAG, "getFormPath()", false);
		callWithResult(SPJSMethods.GET_FORM_PATH, SPCallBackMethods.RET_FORM_PATH);
	}
	
	
	
	
	
	
	
	
	
	
}
