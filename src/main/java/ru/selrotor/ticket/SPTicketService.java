/*
 * Runs on the IntentService worker thread and, for any intent, tries to upload each ticket folder
 * found in the outbox under the app root folder; the intent's contents are not read.
 */
package ru.selrotor.ticket;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

import ru.selrotor.info.SPInfoUtils;

public class SPTicketService extends IntentService{
	
	private static final String TAG = SPTicketService.class.getSimpleName();
	private File outboxFolder;
	
	public SPTicketService(){
		super("SPTicketService");
	}
	
	public SPTicketService(String name){
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		File rootFolder = SPInfoUtils.getRootFolder(this);
		outboxFolder = new File(rootFolder, "outbox/");
		if(!outboxFolder.exists()){
			return;
		}
		String[] ids = outboxFolder.list();
		for (String id : ids) {
			// Failures are caught per ticket, so one failed upload does not stop the loop over the
			// remaining ids.
			try {
				File ticketFolder = new File(rootFolder, "outbox/" + id + "/");
				SPTicketUtils.post(this, ticketFolder, id);
			} catch (Throwable t) {
				//тикет остается в исходящих
			}
		}
	}
}
