package ru.selrotor.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.bossnote.R;

/**
 * Numeric keypad that inflates its own layout and maps button clicks to key codes: digits 0 to 9,
 * then KEY_CANCEL and KEY_DELETE.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener
{
	/**
	 * Codes 11 and 12 sit above the digit range so a callback can tell them from digits 0 to 9.
	 */
	public static final int KEY_CANCEL = 11;
	public static final int KEY_DELETE = 12;
	
	/** connect grid of IDs with IDs we look for with findViewById() **/
	private int[] IDs = {	R.id.keyboardButton0, R.id.keyboardButton1, R.id.keyboardButton2, 
							R.id.keyboardButton3, R.id.keyboardButton4, R.id.keyboardButton5, 
							R.id.keyboardButton6, R.id.keyboardButton7, R.id.keyboardButton8, 
							R.id.keyboardButton9
						};
	
	private int delete_id = R.id.keyboardButtonDelete; // delete button
	private int cancel_id = R.id.keyboardButtonCancel; // cancel button
	
	private KeyboardCallback mCallback; // callback
	
	public KeyboardView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		construct(context);
	}
	
	public KeyboardView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		construct(context);
	}
	
	public KeyboardView(Context context) 
	{
		super(context);
		construct(context);
	}
	
	private void construct(Context context) 
	{	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches to this view, so the ids below are found among its children; the layout must
		// contain every id in the table or the listener setup fails.
		inflater.inflate(R.layout.sp_keyboard_view, this, true);
		this.setOrientation(LinearLayout.VERTICAL);
		
		// 0 -> 9
		for(int i=0; i<IDs.length; i++) findViewById(IDs[i]).setOnClickListener(this);
		
		// delete and cancel
		findViewById(delete_id).setOnClickListener(this);
		findViewById(cancel_id).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{	
		int id = v.getId();
		
		// search buttons for this view id
		for(int i=0; i<IDs.length; i++)
			if(id == IDs[i]) {sendKey(i); return;}
			
		// check if it's a delete button
		if(id == delete_id) {sendKey(12); return;}
		
		// check if it's a cancel button
		if(id == cancel_id) {sendKey(11); return;}
	}
	
	/**
	 * Clicks made before a callback is set are dropped.
	 */
	private void sendKey(int val)
	{
		// simple callback if not null
		if(mCallback != null) mCallback.onKey(val);
	}
	
	/** public methods **/
	public void setKeyboardCallback(KeyboardCallback callback) {this.mCallback = callback;}
	
	/** KeyboardCallback class - simple keyboard callback **/
	public static interface KeyboardCallback
	{
		void onKey(int key);
	}
}
