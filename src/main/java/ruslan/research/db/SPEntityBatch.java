/*
 * Collects insert operations for note JSON objects and applies them together through the holder.
 * The converter comes from the holder. Each add converts one entity to ContentValues and queues an
 * insert on the note URI. apply then hands the whole list to the holder, printing failures rather
 * than propagating them.
 */
package ruslan.research.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class SPEntityBatch {

	private SPEntityHolder holder;
	private SPEntityConverter converter;
	private ArrayList<ContentProviderOperation> operations;

	public SPEntityBatch(SPEntityHolder holder) {
		this.holder = holder;
		converter = holder.getEntityConverter();
		operations = new ArrayList<ContentProviderOperation>();
	}

	public void add(JsonObject entity) {
		int status = entity.get("status").getAsInt();
		ContentValues cv = converter.convert(entity);

		ContentProviderOperation op = ContentProviderOperation.newInsert(SPDataContract.Note.CONTENT_URI)
				.withValues(cv).build();

		operations.add(op);
	}

	/**
	 * The list is kept after apply, so calling it again resubmits every queued insert.
	 */
	public void apply() {
		try {
			holder.applyBatch(operations);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}
}
