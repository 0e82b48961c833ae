/*
 * Builds the URLs that the account forms open. makeUrl forms the command path and passes it to
 * addParams. addParams appends device, locale, run, app and time-zone query parameters taken from
 * the application's info objects, plus a millisecond timestamp. It adds the user ID and geo data
 * only when they are present. The engine also passes URLs that the page asks to open through
 * addParams.
 */
package ru.selrotor.webform.engine;

import android.content.Context;
import android.net.Uri;

import ru.selrotor.application.SPApplication;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;

import ruslan.research.sync.SPUrlBuilder;

public class SPWebFormUtils
{
	public static final String TAG = SPWebFormUtils.class.getSimpleName();
	
	public static String makeUrl(Context ct, String node, String cmd, String userID)
	{
		StringBuilder sb = new StringBuilder();
		
		// For cmd signUp the string is the node followed by /auth/v2/signUp/?, and the builder
		// appends the query parameters after it.
		sb.append(node).append("/auth/").append("v2").append('/').append(cmd).append("/?");
		
		Uri uri = Uri.parse(sb.toString());
		
		return addParams(ct, uri, userID).toString();
	}

	public static Uri addParams(Context ct, Uri uri, String userID)
	{
		SPAppInfo appInfo = SPApplication.getApp(ct).getAppInfo();
		SPRunInfo runInfo = SPApplication.getApp(ct).getRunInfoAware().getRunInfo();
      
		Uri.Builder builder = uri.buildUpon();
		
		builder.appendQueryParameter("d",     appInfo.getDevID());          //device ID
		builder.appendQueryParameter("l",     runInfo.getLocale());         //locale
		builder.appendQueryParameter("r",     runInfo.getRunID());          //run ID
		builder.appendQueryParameter("dn",   runInfo.getDevName());        //device name
		builder.appendQueryParameter("dt",   String.valueOf(appInfo.getDevType())); //device type
		builder.appendQueryParameter("dp", String.valueOf(appInfo.getDevPlatform())); //device platform
		builder.appendQueryParameter("do",     appInfo.getDevOS());    //device OS
		builder.appendQueryParameter("dm",  appInfo.getDevModel());       //device model
		builder.appendQueryParameter("an", appInfo.getAppName()); //app name
		builder.appendQueryParameter("av", appInfo.getVersionName()); //app version
		builder.appendQueryParameter("ab", appInfo.getBuildNumber()); //app build
		builder.appendQueryParameter("a", String.valueOf(appInfo.getAppCode())); //app code
		builder.appendQueryParameter("t", runInfo.getTZName());
		// Makes URLs built in different milliseconds differ even when every other parameter is the
		// same.
		builder.appendQueryParameter("_", String.valueOf(System.currentTimeMillis())); //timestamp
		

		// Optional values are left out rather than sent empty: there is no u without a user ID and
		// no geo without geo data.
		if (userID != null)
		{
			builder.appendQueryParameter("u", userID);
		}

		String geo = SPUrlBuilder.makeGeoData(ct);
		
		if (geo != null)
		{
			builder.appendQueryParameter("geo", geo);
		}
		
		return builder.build();
	}
	
	
	
}
