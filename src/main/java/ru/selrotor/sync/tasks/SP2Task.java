/*
 * Base for queued sync tasks: holds the app, run and access info, the header attacher and the last
 * reply, with the context and logout listener held weakly so a task does not keep them alive.
 * Subclasses write respCode, respData and selected into their rows; respCode starts at
 * DEFAULT_RESPONSE_CODE and selected at true until setSelected changes it.
 */
package ru.selrotor.sync.tasks;

import android.content.Context;

import java.lang.ref.WeakReference;

import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.newly.SPLogOutListener;

import ruslan.research.access.SPAccessInfo;
import ruslan.research.sync.SPHeadersAttacher;

public abstract class SP2Task implements Runnable {
	public static final int			EXCEPTION_RESPONSE_CODE	= -50;
	public static final int			DEFAULT_RESPONSE_CODE	= -100;

	/**
	 * Integer values stored in the selected column of the task tables.
	 */
	public static final int			SELECT_OFF				= 0;
	public static final int			SELECT_ON				= 1;

	protected WeakReference<Context> wContext;

	protected SPHeadersAttacher			ha;
	protected WeakReference<SPLogOutListener> wLogOutListener;
	protected SPAppInfo			appInfo;
	protected SPRunInfo			runInfo;
	protected SPAccessInfo		accessInfo;
	protected String			respData;
	protected int				respCode				= DEFAULT_RESPONSE_CODE;
	protected boolean			selected				= true;

	public SP2Task(Context ct, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo, SPLogOutListener logOutListener, SPHeadersAttacher ha) {
		wContext = new WeakReference<Context>(ct);
		this.appInfo = appInfo;
		this.runInfo = runInfo;
		this.accessInfo = accessInfo;
		this.ha = ha;
		wLogOutListener = new WeakReference<SPLogOutListener>(logOutListener);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
