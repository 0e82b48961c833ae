/*
 * Shows four buttons that each open a web form for an account operation, passing the signed-in
 * user's ID and email from the app-wide auth manager. onCreate makes this activity the listener
 * for every button. onClick maps the clicked button to a command string, and openForm hands that
 * command to SPWebForm.
 */
package com.selrotor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import ru.bossnote.R;
import ru.selrotor.application.SPHelper;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.webform.SPWebForm;

public class AccountTestActivity extends Activity implements OnClickListener {
	public final static String TAG = AccountTestActivity.class.getSimpleName();
	private Button btnSignIn;
	private Button btnChangePasswrd;
	private Button btnForgetPasswrd;
	private Button btnDeleteAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_test);
		
		btnSignIn = (Button)findViewById(R.id.btnSignIn);
		btnSignIn.setOnClickListener(this);
		btnChangePasswrd = (Button)findViewById(R.id.btnChangePasswrd);
		btnChangePasswrd.setOnClickListener(this);
		btnForgetPasswrd = (Button)findViewById(R.id.btnForgetPasswrd);
		btnForgetPasswrd.setOnClickListener(this);
		btnDeleteAccount = (Button)findViewById(R.id.btnDeleteAccount);
		btnDeleteAccount.setOnClickListener(this);
	}
	
	private void openForm(String cmd) {
		// The manager is read on each click, so the form gets the user ID and email current at
		// that moment rather than those seen at onCreate.
		SPAuthManager authMgr = SPHelper.getApp(this).authMgr;
		SPWebForm.open(this, cmd, authMgr.mUserID, authMgr.mEmail, null);
	}

	@Override
	public void onClick(View v) {
		String cmd = null;
		switch (v.getId()) {
		case R.id.btnSignIn:
			cmd = "signUp";
			break;
		case R.id.btnChangePasswrd:
			cmd = "changePasswrd";
			break;
		case R.id.btnForgetPasswrd:
			cmd = "forgotPasswrd";
			break;
		case R.id.btnDeleteAccount:
			cmd = "deleteAccount";
			break;

		default:
			break;
		}
		
		// A view whose id matches no case leaves cmd null, so no form opens.
		if (cmd != null) openForm(cmd);
		
	}
}
