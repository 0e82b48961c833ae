/*
 * Test activity that wires up the sync, storage and access stack on creation, then signs in in the
 * background and opens NotepadTest. start builds app and run info and joins a URL builder and a
 * header attacher into an SPSyncContext. It then creates the entity holder, cache, processor,
 * queue parser, file buffer and queue request. An SPAccessManager is built over the sync context
 * and a per-user file store, and four components are registered as its listeners. An AsyncTask
 * then tries local authentication, falling back to the server, and afterwards starts NotepadTest
 * whatever the outcome.
 */
package ruslan.research;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import ru.bossnote.R;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.utils.BNUtils;

import ruslan.research.access.SPAccessInfoSaveHelper;
import ruslan.research.access.SPAccessManager;
import ruslan.research.data.SPCacheWrapper;
import ruslan.research.db.SPEntityHolder;
import ruslan.research.restore.SPEntityProcessor;
import ruslan.research.sync.SPHeadersAttacher;
import ruslan.research.sync.SPSyncContext;
import ruslan.research.sync.SPUrlBuilder;
import ruslan.research.sync.queue.SPFileBuffer;
import ruslan.research.sync.queue.SPQueueInfoSaveHelper;
import ruslan.research.sync.queue.SPQueueParser;
import ruslan.research.sync.queue.SPQueueRequest;
import ruslan.research.ui.NotepadTest;

public class MainActivity extends Activity {

    public static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // [] setContentView
        setContentView(R.layout.activity_ruslan_test);

        // [] start
        start(this);

    }

    /**
     * Static, so it can be called with any Context. Every object is built fresh on each call. ct
     * is captured by the background task and used to start the next activity.
     */
    public static void start(final Context ct){

        Log.d(TAG, "start()");


        // [] app info
        SPAppInfo appInfo = new SPAppInfo(ct);

        // [] run info
        String runID = UUID.randomUUID().toString();
        // Each call gets a new random run ID, so two calls never share run info.
        final SPRunInfo runInfo = new SPRunInfo(ct, runID);

        // [] sync context
        SPUrlBuilder urlBuilder = new SPUrlBuilder(ct, appInfo, runInfo, null);

        SPHeadersAttacher headerAttacher = new SPHeadersAttacher(ct, appInfo, runInfo, null);

        final SPSyncContext sync = new SPSyncContext(appInfo, runInfo, null , headerAttacher , urlBuilder);


        // [] holder
        // EntityHolder
        final SPEntityHolder holder = new SPEntityHolder(ct);

        // CacheWrapper
        SPCacheWrapper cacheWrapper = new SPCacheWrapper(ct);

        // EntityProcessor
        SPEntityProcessor processor = new SPEntityProcessor(holder, cacheWrapper);

        // QueueParser
        SPQueueParser parser = new SPQueueParser(processor);

        // FileBuffer
        String bufferPath = Environment.getExternalStorageDirectory() + "/queueBuffer.txt";
        // The queue buffer file sits directly in the root of external storage.
        SPFileBuffer fileBuffer = new SPFileBuffer(bufferPath);

        // InfoHolder
        SPQueueInfoSaveHelper infoHolder = new SPQueueInfoSaveHelper(appInfo, runInfo, null);

        // QueueRequest
        new SPQueueRequest(sync, fileBuffer, parser, infoHolder);

        // [] access manager
        // AccessInfoSaveHelper
        SPAccessInfoSaveHelper accessInfoHolder = new SPAccessInfoSaveHelper(runInfo);

        // AccessManager
        final SPAccessManager accessor = new SPAccessManager(sync, accessInfoHolder);

        // Listeners are added before the auth task is started, so any change the manager reports
        // during authentication can reach them.
        accessor.addListener(urlBuilder);
        accessor.addListener(infoHolder);
        accessor.addListener(sync);
        accessor.addListener(holder);


        // [] auth
        new AsyncTask<Void, Void, Void>(){


            @Override
            protected Void doInBackground(Void... arg0) {

                String email = "huge";
                String pass = "huge";
                // Only the BNUtils.md5 hash of the password is passed to either auth call.
                String passHash = BNUtils.md5(pass);


                try {

                    // serverAuth is reached only when localAuth returns false. An exception thrown
                    // by localAuth skips the server attempt entirely.
                    boolean success = accessor.localAuth(email, passHash);


                    if (!success) {

                        accessor.serverAuth(email, passHash);

                    }


                } catch (KeyManagementException e) {
                    // Every failure, down to any Throwable, is only printed, so doInBackground
                    // always returns null and onPostExecute always runs.
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return null;

            }

            @Override
            protected void onPostExecute(Void result) {


                // Runs on the main thread after the background work, whether or not authentication
                // succeeded.
                Intent intent = new Intent(ct, NotepadTest.class);
                ct.startActivity(intent);

            };
        }.execute();

    }

}
