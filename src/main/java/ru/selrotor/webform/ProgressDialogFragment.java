/*
 * A dialog fragment whose dialog is an indeterminate spinner showing the loading message. When the
 * user cancels it, onCancel passes the cancel on to the listener set through
 * setDialogCanceledListener.
 */
package ru.selrotor.webform;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.bossnote.R;

/**
 * The spinner the web form shows while its page loads; cancelling it tells the listener.
 */
public class ProgressDialogFragment extends DialogFragment {

	public interface OnDialogCanceledListener {
		void dialogCanceled();
	}

	private OnDialogCanceledListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getText(R.string.webform_loading));
		dialog.setIndeterminate(true);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The listener is optional: with none set, a cancel only closes the dialog.
		if (listener != null) {
			listener.dialogCanceled();
		}
	}

	public void setDialogCanceledListener(OnDialogCanceledListener listener) {
		this.listener = listener;
	}
}
