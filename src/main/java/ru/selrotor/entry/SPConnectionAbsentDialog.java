/*
 * Builds a modal dialog fragment that shows the connection-absent text in a centered, padded
 * TextView with a single OK button. The host can register one close listener through the setter.
 * That listener is notified both when OK is pressed and when the back key goes down, so either
 * path reaches the same onClose callback.
 */
package ru.selrotor.entry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import ru.bossnote.R;

public class SPConnectionAbsentDialog extends DialogFragment {

	/**
	 * Callback fired on OK or on back press. The listener is optional, and every call site checks
	 * it for null.
	 */
	public interface OnDialogCloseListener {
	    public void onClose();
	}
	
	public static final String TAG=SPConnectionAbsentDialog.class.getSimpleName();
	
	AlertDialog dialog;
	
	private OnDialogCloseListener listener;
	
	  @Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
		  TextView tvWarning=new TextView(getActivity());
		  tvWarning.setText(getString(R.string.connection_absent));
		  tvWarning.setPadding(10,10,10,10);
		  tvWarning.setGravity(Gravity.CENTER);
		  tvWarning.setTextSize(18);

		  
	    dialog = new AlertDialog.Builder(
	        getActivity())
        .setView(tvWarning)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	        	  if (listener != null) listener.onClose();
	          }
	        })
	        .create();
	    dialog.setCancelable(false);
	    this.setCancelable(true);
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (listener != null) listener.onClose();
				}
				// Returning false leaves the back press unconsumed, so the listener is told about
				// it and normal back handling still runs.
				return false;
			}
		});
	    return dialog;
	  }
	  
	  public void setDialogCloseListener(OnDialogCloseListener listener)
	  {
		  this.listener=listener;
	  }
	  
}
