/*
 * Normalizes incoming entities against the note model, passes each through merge and writes the
 * result through the SPEntityHolder. process handles one entity at a time, and processArray
 * handles many as a single batch. Both paths run restoreFromModel before merge, which guarantees
 * that the ID field merge reads exists.
 */
package ruslan.research.restore;

import android.database.Cursor;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ruslan.research.data.SPCacheWrapper;
import ruslan.research.db.SPEntityBatch;
import ruslan.research.db.SPEntityHolder;
import ruslan.research.sync.queue.SPQueueInfo;

public class SPEntityProcessor
{
	public static final String TAG = SPEntityProcessor.class.getSimpleName();

	private SPEntityHolder holder;
	private SPCacheWrapper cacheWrapper;

	public SPEntityProcessor(SPEntityHolder holder, SPCacheWrapper cacheWrapper)
	{
		this.holder = holder;
		this.cacheWrapper = cacheWrapper;
	}

	public boolean process(JsonObject rawEntity)
	{
		// restore
		SPRestoreUtils.restoreFromModel(rawEntity, "note");

		// FIXME merge here

		JsonObject merged = merge(rawEntity);

		// save synchronous
		holder.save(merged);

		return false;
	}

	public String processArray(JsonReader jr, SPQueueInfo queueInfo) throws JsonParseException, IOException
	{
		String lastQTS = "0.0";

		int count = 0;

		long parseAndMakeBatchTime = System.currentTimeMillis();

		SPEntityBatch batch = new SPEntityBatch(holder);

		List<JsonObject> list = new ArrayList<JsonObject>();

		// Expects the reader to be positioned inside an array. The loop stops at the array's end
		// or when the thread is interrupted, and Thread.interrupted clears that flag. Entities
		// parsed before an interrupt are still applied below.
		while(!Thread.interrupted() && jr.hasNext())
		{
			// parsing rawObject for current iteration
			JsonObject obj = (JsonObject) Streams.parse(jr);

			Log.d(TAG, "obj:" + obj);

			// get core object
			JsonObject rawEntity = obj.getAsJsonObject("entity").getAsJsonObject();

			// restore
			SPRestoreUtils.restoreFromModel(rawEntity, "note");

			// FIXME merge here

			JsonObject merged = merge(rawEntity);

			batch.add(merged);
			list.add(merged);

			count++;
		}

		long delay = System.currentTimeMillis() - parseAndMakeBatchTime;

		Log.e(TAG, "PARSE AND MAKE BATCH (count = " + count + " time = " + delay + " ms )");

		long insertTime = System.currentTimeMillis();

		// save batch synchronous
		batch.apply();

		delay = System.currentTimeMillis() - insertTime;

		Log.e(TAG, "INSERT BATCH (count = " + count + " time = " + delay + " ms )");

		// FIXME get lastQTS

		return lastQTS;
	}

	private JsonObject merge(JsonObject guest)
	{
		// load
		String id = guest.get("ID").getAsString();
		// ID is present here because restoreFromModel adds every note key first, and a non-string
		// ID arrives as the empty-string default. The cursor is closed right after loading so it
		// is not left open.
		Cursor cr = holder.load(id, "");

		if(cr != null)
		{
			cr.close();
		}

		// FIXME stub
		return guest;
	}
}
