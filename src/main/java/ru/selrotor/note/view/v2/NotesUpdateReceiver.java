package ru.selrotor.note.view.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import params.EMP;

/**
 * Класс для приёма через BroadcastReceiver строк с id-шниками изменённых заметок <br />
 * Данные, переданные через интент, должны иметь обязательный ключ "ID"
 */
public class NotesUpdateReceiver extends BroadcastReceiver {
	/**
	 * Action string that senders of note-change broadcasts must use for this receiver.
	 */
	public static final String EDITOR_NOTE_RECEIVER_ID = "note_EDITOR_NOTE_UPDATE";
	
	private static final String LOG_TAG = NotesUpdateReceiver.class.getSimpleName();
	private static boolean DEV = false;
	
	//-- MEMBERS ----------------------------------------------------------------------
	
	//- Callback, сохраняем единожды (при конструировании) и используем
	private OnNoteUpdateReceivedListener callback;
	
	//-- CONSTRUCTOR ----------------------------------------------------------------------
	public NotesUpdateReceiver(OnNoteUpdateReceivedListener callback){
		// Fails when the receiver is built, not later at the first broadcast.
		if (callback==null) throw new NullPointerException("Callback is null");
		this.callback = callback;
	}
	
	//-- ON ---------------------------------------------------------------------------
	@Override 
	public void onReceive(Context context, Intent intent) { 
		// A broadcast with no extras or without the "ID" key is silently ignored.
		if(intent.getExtras()!=null && intent.getExtras().containsKey("ID")) {
			// "ID" holds the changed note ids as a single string and is passed on without parsing.
			String changedNoteIDS = (String) intent.getExtras().getString("ID");
			EMP.d(LOG_TAG, DEV, "onReceive("+ changedNoteIDS.toString()+");");
			callback.onUpdate(changedNoteIDS);
		}
	}
	
	//-- CALLBACK ---------------------------------------------------------------------
	/** Callback на изменение заметки
	 * 
	 */
	public interface OnNoteUpdateReceivedListener{
		public void onUpdate(String changedNoteIds);
	}
}
