package ru.selrotor.ticket.bagreport;

import ru.bossnote.R;

/**
 * Tells the user the report was sent.
 */
public class SPSuccessSendDialog extends SPFailSendDialog {

	public static final String TAG = SPSuccessSendDialog.class.getSimpleName();

	@Override
	protected int textID() {
		return R.string.bugreport_thx;
	}
}
