/*
 * Streams a queue answer with Gson's JsonReader, so the entities are never all held in memory at
 * once. Top-level fields fill the passed SPQueueInfo as they arrive. The "data" array is handed to
 * the processor while the reader sits inside it, and the processor's return value becomes lastQTS.
 * Unknown fields are skipped. An IOException is logged and swallowed, leaving whatever fields were
 * already set.
 */
package ruslan.research.sync.queue;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ruslan.research.restore.SPEntityProcessor;

/**
 * Reads a queue answer ({srvMessageCode, status, srvTime, data: [...]}) into the queue info and
 * hands the entities of "data" to the processor as they are read.
 */
public class SPQueueParser {

    public static final String TAG = SPQueueParser.class.getSimpleName();

    private final SPEntityProcessor processor;

    public SPQueueParser(SPEntityProcessor processor) {
        this.processor = processor;
    }

    public void parseRequest(InputStream is, SPQueueInfo queueInfo) {
        try {
            JsonReader jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
            try {
                jr.beginObject();
                while (jr.hasNext()) {
                    String name = jr.nextName();
                    if ("srvMessageCode".equals(name)) {
                        queueInfo.srvMessageCode = jr.nextInt();
                    } else if ("srvTime".equals(name)) {
                        queueInfo.srvTime = jr.nextLong();
                    } else if ("status".equals(name)) {
                        // status is read whole as an object. notesCount is read as a double and
                        // then cast, so 12 and 12.0 both give 12.
                        JsonObject status = (JsonObject) Streams.parse(jr);
                        if (status.has("notesCount")) {
                            queueInfo.notesCount = (int) status.get("notesCount").getAsDouble();
                        }
                    } else if ("data".equals(name) && jr.peek() == JsonToken.BEGIN_ARRAY) {
                        jr.beginArray();
                        queueInfo.lastQTS = processor.processArray(jr, queueInfo);
                        // The processor may stop early, so the remaining entities are skipped and
                        // endArray then finds the array's end.
                        while (jr.hasNext()) {
                            jr.skipValue();
                        }
                        jr.endArray();
                    } else {
                        jr.skipValue();
                    }
                }
                jr.endObject();
            } finally {
                jr.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "parseRequest", e);
        }
    }
}
