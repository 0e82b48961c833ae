/*
 * Progress dialog fragment with an indeterminate spinner and a wait message, shown by
 * SPAuthorization during login. The blocked flag decides whether the fragment may be cancelled,
 * and an optional listener is told whenever the back key goes down.
 */
package ru.selrotor.entry.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import ru.bossnote.R;

public class SPWaitDialog extends DialogFragment {
	
	public static final String TAG=SPWaitDialog.class.getSimpleName();
	private boolean isBlocked;
	public interface OnDialogCanceledListener {
	    public void dialogCanceled();
	}
	private OnDialogCanceledListener listener;
	
	/**
	 * isBlocked true makes the fragment non-cancelable once onCreateDialog runs.
	 */
	public SPWaitDialog(boolean isBlocked) {
		super();
		this.isBlocked=isBlocked;
	}

	
	public SPWaitDialog() {
		super();
		isBlocked=false;
	}
	
	@Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) 
	  {
	    final ProgressDialog dialog = new ProgressDialog(getActivity(),ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getText(R.string.bugreport_wait));
		dialog.setIndeterminate(true);

		dialog.setCancelable(false);
		// The fragment's cancel flag follows isBlocked, so a blocked dialog is not cancelable.
		this.setCancelable(!isBlocked);
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) 
			{
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		        {
			            if (listener != null)
			            {
			            	listener.dialogCanceled();
			            }
		        }
				// Returning false leaves the back press to normal handling; the listener fires
				// even when the dialog is blocked.
				return false;
			}
		});
	    return dialog;
	  }
	  
	  public void setDialogCanceledListener(OnDialogCanceledListener listener)
	  {
		  this.listener=listener;
	  }
}
