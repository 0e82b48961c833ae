/*
 * Gives access to note rows through the note URI of SPDataContract. load queries rows by ID, save
 * inserts one converted entity, and applyBatch runs the operations that SPEntityBatch queues using
 * the shared converter from getEntityConverter. As an access listener it connects SPDataProvider
 * for the user ID when access info arrives and disconnects it when access is cleared.
 */
package ruslan.research.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;

public class SPEntityHolder implements SPAccessChangeListener {

	private Context ct;
	private SPEntityConverter converter;

	public SPEntityHolder(Context ct) {
		this.ct = ct;
		converter = new SPEntityConverter();
	}

	public Cursor load(String ID, String type) {
		String selection = "ID = ? ";
		String[] args = { ID };

		// ID is passed as a bound argument rather than joined into the SQL. The caller owns the
		// returned Cursor and must close it.
		Cursor cr = ct.getContentResolver().query(SPDataContract.Note.CONTENT_URI, null, selection, args, null);

		return cr;
	}

	public void save(JsonObject entity) {
		ContentValues cv = converter.convert(entity);
		ct.getContentResolver().insert(SPDataContract.Note.CONTENT_URI, cv);
	}

	public void delete(String type, String ID) {
	}

	/**
	 * Exceptions propagate to the caller; SPEntityBatch.apply catches and prints them.
	 */
	public void applyBatch(ArrayList<ContentProviderOperation> operations) throws RemoteException,
			OperationApplicationException {
		ct.getContentResolver().applyBatch("com.selrotor.provider.SPDataProvider", operations);
	}

	public SPEntityConverter getEntityConverter() {
		return converter;
	}

	@Override
	public void accessChanged(SPAccessInfo accessInfo) {
		// A null accessInfo means access was cleared, so the provider is disconnected instead of
		// being connected for a user.
		if (accessInfo != null) {
			SPDataProvider.connect(ct, accessInfo.getUserID());
		}
		else {
			SPDataProvider.disconnect(ct);
		}	
		
	}

}
