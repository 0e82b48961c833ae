/*
 * A four-digit PIN dialog driven by an on-screen keypad, working in one of two modes chosen from
 * its arguments: an empty INTENT_PASSWORD opens EDIT mode, any other value CHECK mode. Key values
 * fill pass slot by slot as selected advances. In CHECK mode a full entry is compared with the
 * given PIN and closes the dialog on a match. In EDIT mode a full entry reveals the save button,
 * which hands the digits to the listener. In CHECK mode that button instead offers to drop the PIN
 * and log out. On a configuration change the layout is inflated again and the digits entered so
 * far are redrawn.
 */
package ru.selrotor.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import params.Ant;

import ru.bossnote.R;
import ru.selrotor.ui.widgets.CustomPasswordView;
import ru.selrotor.ui.widgets.KeyboardView;

public class SPPasswordFragment extends DialogFragment implements View.OnClickListener, KeyboardView.KeyboardCallback {
	
	private enum MODE {EDIT, CHECK};
	private MODE mode;
	public static String INTENT_MODE = "intent_mode";
	public static String INTENT_PASSWORD = "intent_password";
	private String password;

	private View v;
	private TextView bigButton;
	private int[] etID = new int[]{
			R.id.pw1,
			R.id.pw2,
			R.id.pw3,
			R.id.pw4
	};

	private CustomPasswordView[] et = new CustomPasswordView[etID.length];
	private int selected = 0;
	/**
	 * One char per field, holding the digit entered. A cleared slot holds ' ' and an untouched one
	 * holds 0; both are skipped when redrawing.
	 */
	private char[] pass = new char[etID.length];
	private int currOrientation;
	
	private PasswordListener listener;
	
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			getDialog().getWindow().setWindowAnimations(R.style.animated_dialog);
			setCancelable(false);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle b = getArguments();
		password = b.getString(INTENT_PASSWORD);

		// The arguments must carry INTENT_PASSWORD; otherwise password is null and this line
		// throws.
		if (password.equals("")){
			mode = MODE.EDIT;
			setCancelable(true);
		} else {
			mode = MODE.CHECK;
		}
		super.onCreate(savedInstanceState);
		Ant.d("PASSWORD","onCrate" );
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
		setRetainInstance(false);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.sp_passwordfragment, container, false);
		createUI(v);		
		return v;
	}
	
	private void createUI(View view){
		for (int i=0; i<etID.length; i++){
			et[i] = (CustomPasswordView)view.findViewById(etID[i]);
			et[i].setOnClickListener(this);
		}
				
		((KeyboardView) view.findViewById(R.id.keyboardView1)).setKeyboardCallback(this);
		
		bigButton = (TextView) v.findViewById(R.id.pass_save_btn); 
		// In EDIT mode the button stays as laid out until all four fields are filled.
		if (mode == MODE.CHECK){
			bigButton.setVisibility(View.VISIBLE);
			bigButton.setOnClickListener(this);
			bigButton.setText(R.string.password_drop);
		}
	}
	
	@Override
	public void onClick(View v) {		
		// A tap on a field only moves the cursor to it.
		for (int i=0; i<etID.length; i++){
			if (v.getId() == etID[i]){
				selected = i;
				return;
			}
		}
		if (v.getId() == R.id.pass_save_btn){
			if (mode == MODE.EDIT){
				if (listener != null){
					listener.setPassword(getTextFromFields(), false);
				}
				dismiss();
			} else {
				// Confirming drops the PIN through the hosting activity, which must implement
				// PasswordListener, and then logs the user out.
				new AlertDialog.Builder(getActivity())
				.setMessage(R.string.password_dialog_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PasswordListener) getActivity()).setPassword("", false);
						((SPApplication)getActivity().getApplication()).authMgr.logOut(true);
						dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();							
			}

		}
	}
	
	Toast t;
	@Override
	public void onKey(int value) {
		switch (value) {
		// Value 11 sends the whole task to the back in CHECK mode, leaving the dialog up, and
		// closes the editor in EDIT mode.
		case 11:
			if (mode == MODE.CHECK){
				getActivity().moveTaskToBack(true);
			} else {
				dismiss();
			}
			break;
		case 12:
			// If the current field is empty, the cursor steps back first. For example, after two
			// digits selected is 2 and field 2 is empty, so field 1 is cleared.
			if (!et[selected].isPassworded() && selected != 0){
				selected--;
			}
			et[selected].undraw();
			pass[selected] = ' ';
			
			// Clearing any digit hides the save button again, so an incomplete PIN can't be saved.
			if (mode == MODE.EDIT){
				bigButton.setVisibility(View.INVISIBLE);
				bigButton.setOnClickListener(null);
			}
			
			break;
		default:
			if (mode == MODE.CHECK){
				et[selected].drawCircle();
			} else {
				et[selected].drawNumber(value);
			}
						
			// Stores the first character of the value's decimal text, so a value from 0 to 9 maps
			// to exactly one char.
			pass[selected] = String.valueOf(value).toCharArray()[0];
			// selected stops at the last field, so further keys overwrite the fourth digit.
			if (selected < etID.length - 1){
				selected++;
			}
			if (allFieldsAreFilled()){
				if (mode == MODE.EDIT){
					bigButton.setVisibility(View.VISIBLE);
					bigButton.setOnClickListener(this);
				} else {
					sendPassword();
				}
			}
			break;
		}
	}

	/**
	 * A wrong entry leaves the digits in place. One Toast instance is created and shown again on
	 * each failure.
	 */
	private void sendPassword(){
		if (mode == MODE.CHECK){
			if (getTextFromFields().equals(password)){
				// dismissAllowingStateLoss lets the dialog close even after the activity state has
				// been saved.
				dismissAllowingStateLoss();
				
				if (t != null)
					t.cancel();
			} else {
				if (t == null)
					t = Toast.makeText(getActivity(), R.string.wrong_pass_bnaccdel, Toast.LENGTH_SHORT);
				t.show();
			}
		}
	}

	private String getTextFromFields(){		
		return new String(pass,0, pass.length);
	}

	/**
	 * True only when every field reports isPassworded.
	 */
	private boolean allFieldsAreFilled(){
		boolean result = true;
		for (CustomPasswordView field : et){
			if (!field.isPassworded()){
				result = false;
				continue;
			}
		}
		return result;
	}
	
	public void setPasswordListener(PasswordListener listener){
		this.listener = listener;		
	}
	
	@Override
	public void dismiss() {
		Ant.d("SPPasswordFragment", "dismiss dialog");
		super.dismiss();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Ant.d("password", "config changes");
		((ViewGroup)getView()).removeAllViewsInLayout();
		// Inflates into the fragment's own root view instead of recreating the fragment, so mode
		// and pass survive.
		v =  LayoutInflater.from(getActivity()).inflate(R.layout.sp_passwordfragment, (ViewGroup)getView());
		retainUI(v);
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Rebuilds the listeners, then redraws each filled slot as a circle in CHECK mode or as its
	 * digit in EDIT mode.
	 */
	private void retainUI(View v){
		createUI(v);
		for(int i=0;i<4; i++){
			Ant.d("password", "retain char "+pass[i]);
			if (pass[i]==' '||pass[i]==0) {continue;}
			
			if(mode==MODE.CHECK){			
				et[i].drawCircle();
			} else{
				et[i].drawNumber(Integer.valueOf(new String(pass, i, 1)));
			}
		}
	}
	
	/**
	 * Receives the new PIN from EDIT mode, and "" when the user drops the PIN.
	 */
	public interface PasswordListener {
		public void setPassword(String password, boolean savePass);
	}
}
