/*
 * Writes note JSON objects to the notes content provider, either one at a time through save or as
 * a batch of insert operations. The converter turns each JsonObject into ContentValues. Batching
 * needs makeButch first to start a fresh operation list, then add for each entity, then flush to
 * apply the list in one applyBatch call. Failures from applying the batch are printed, not
 * rethrown.
 */
package ruslan.research.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import ru.selrotor.provider.Contract;

public class SPCPWrapper {

	private Context ct;
	private SPEntityConverter converter;
	private ArrayList<ContentProviderOperation> operations;

	public SPCPWrapper(Context ct, SPEntityConverter converter) {
		this.ct = ct;
		this.converter = converter;
	}

	public void save(JsonObject entity) {
		ContentValues cv = converter.convert(entity);
		ct.getContentResolver().insert(Contract.Notes.CONTENT_URI, cv);
	}

	/**
	 * Replaces any pending list, so operations added earlier and not yet flushed are dropped; add
	 * and flush need this call first, because operations stays null until it runs.
	 */
	public void makeButch() {
		operations = new ArrayList<ContentProviderOperation>();
	}

	public void add(JsonObject entity) {
		int status = entity.get("status").getAsInt();
		ContentValues cv = converter.convert(entity);

		ContentProviderOperation op = ContentProviderOperation.newInsert(Contract.Notes.CONTENT_URI).withValues(cv)
				.build();

		operations.add(op);
	}

	/**
	 * The list is not cleared here, so a second flush without a new makeButch submits the same
	 * inserts again.
	 */
	public void flush() {
		try {
			ct.getContentResolver().applyBatch("com.selrotor.provider.SPProvider", operations);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

}
