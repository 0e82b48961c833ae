/*
 * A dialog fragment that shows a centred failure message with one OK button. Both OK and the back
 * key call the close listener, which SPBugReport sets to finish its screen. textID supplies the
 * message string.
 */
package ru.selrotor.ticket.bagreport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import ru.bossnote.R;

public class SPFailSendDialog extends DialogFragment {
	
	public static final String TAG = SPFailSendDialog.class.getSimpleName();

	public interface OnDialogCloseListener {
		public void onClose();
	}
	
	private OnDialogCloseListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TextView textView = new TextView(getActivity());
		textView.setText(textID());
		textView.setPadding(10, 10, 10, 10);
		textView.setGravity(Gravity.CENTER);		
		textView.setTextSize(18f);

		// OK always calls the close listener.
		Dialog dialog = new AlertDialog.Builder(getActivity()).setView(textView).setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onClose();
				}
			}
		}).create();

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(true);
		// A back-key press calls the listener, and returning false lets the key continue to normal
		// handling.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (listener != null) {
						listener.onClose();
					}
				}
				return false;
			}
		});
		return dialog;
	}

	/**
	 * A null listener is allowed; OK then only closes the dialog.
	 */
	public void setDialogCloseListener(OnDialogCloseListener listener) {
		this.listener = listener;
	}

	/**
	 * Protected so a subclass can return a different message string.
	 */
	protected int textID() {
		return R.string.bugreport_fail;
	}
}
