/*
 * Test activity that lists notes through a CursorLoader on SPDataContract.Note.CONTENT_URI and
 * offers buttons for probing the data layer. Loader 1 feeds its cursor into NotepadAdapter in
 * onLoadFinished and clears it in onLoaderReset, and the Refresh button notifies observers
 * registered for that URI. Start and Stop open and end a transaction on the database returned by
 * SPDataProvider.getDB. Insert parses a queue buffer file off the main thread, and Make Bitmap
 * allocates large bitmaps in the background.
 */
package ruslan.research.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.FileNotFoundException;

import ru.bossnote.R;

import ruslan.research.data.SPCacheWrapper;
import ruslan.research.db.SPDataContract;
import ruslan.research.db.SPDataProvider;
import ruslan.research.db.SPEntityHolder;
import ruslan.research.restore.SPEntityProcessor;
import ruslan.research.sync.queue.SPFileBuffer;
import ruslan.research.sync.queue.SPQueueInfo;
import ruslan.research.sync.queue.SPQueueParser;

public class NotepadTest extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = NotepadTest.class.getSimpleName();

    private Button btnRefresh;
    private Button btnStart;
    private Button btnStop;
    private Button btnInsert;
    private Button btnMakeBitmap;

    private ListView list;

    private CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notepad_test);

        list = (ListView) findViewById(R.id.list);

        // The adapter starts with a null cursor, so rows appear only after onLoadFinished swaps in
        // the loader's cursor.
        adapter = new NotepadAdapter(this, null, 0);
        list.setAdapter(adapter);

        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btnRefresh");
                // This only notifies content observers for the notes URI; the list reloads only if
                // the loaded cursor is watching that URI.
                getContentResolver().notifyChange(SPDataContract.Note.CONTENT_URI, null);
            }
        });

        btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btnStart");

                // Start and Stop each fetch the database from SPDataProvider.getDB and may get
                // null, which is only logged.
                SQLiteDatabase db = SPDataProvider.getDB(NotepadTest.this);

                if (db == null) {
                    Log.d(TAG, "db == null");
                } else {
                    // The transaction stays open across clicks and is ended only by the Stop
                    // button. Nothing marks it successful, so endTransaction rolls it back, and
                    // each extra Start click nests one more level.
                    db.beginTransaction();
                    Log.d(TAG, "db.inTransaction() = " + db.inTransaction());
                }
            }
        });

        btnStop = (Button) findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btnStop");

                SQLiteDatabase db = SPDataProvider.getDB(NotepadTest.this);

                if (db == null) {
                    Log.d(TAG, "db == null");
                } else {
                    Log.d(TAG, "before db.inTransaction() = " + db.inTransaction());
                    // The inTransaction check avoids the IllegalStateException that endTransaction
                    // throws when no transaction is open. Each click ends one nesting level, so
                    // three Start clicks need three Stop clicks.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }

                    Log.d(TAG, "after db.inTransaction() = " + db.inTransaction());
                }
            }
        });

        btnInsert = (Button) findViewById(R.id.btnInsert);
        btnInsert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btnInsert");

                // Parses the queue buffer file from external storage in the background
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        SPEntityHolder db = new SPEntityHolder(NotepadTest.this);
                        SPCacheWrapper cacheWrapper = new SPCacheWrapper(NotepadTest.this);
                        // Each click builds a fresh chain: the processor is given the entity
                        // holder and the cache wrapper, and the parser is given the processor.
                        SPEntityProcessor processor = new SPEntityProcessor(db, cacheWrapper);
                        SPQueueParser parser = new SPQueueParser(processor);

                        // The buffer is read from queueBuffer.txt at the root of external storage.
                        String bufferPath = Environment.getExternalStorageDirectory() + "/queueBuffer.txt";

                        SPFileBuffer fileBuffer = new SPFileBuffer(bufferPath);

                        try {
                            SPQueueInfo queueInfo = new SPQueueInfo("0.0", 0, 0,
                                    0, 0);
                            parser.parseRequest(fileBuffer.load(), queueInfo);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                }.execute();
            }
        });

        btnMakeBitmap = (Button) findViewById(R.id.btnMakeBitmap);
        btnMakeBitmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btnMakeBitmap");

                // Allocates large bitmaps to put pressure on memory
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Each 2500x2500 ARGB_8888 bitmap needs 2500*2500*4 = 25,000,000 bytes, so
                        // the three ask for about 75 MB in total. No reference is kept, so each
                        // becomes collectable as soon as it is created.
                        Bitmap.createBitmap(2500, 2500, Bitmap.Config.ARGB_8888);
                        Bitmap.createBitmap(2500, 2500, Bitmap.Config.ARGB_8888);
                        Bitmap.createBitmap(2500, 2500, Bitmap.Config.ARGB_8888);
                        return null;
                    }
                }.execute();
            }
        });

        // Loader id 1 starts the notes query or reconnects to an existing one, and this activity
        // receives the onCreateLoader, onLoadFinished and onLoaderReset callbacks for it.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.d(TAG, "onCreateLoader");

        // The projection holds only _id, which CursorAdapter requires, and message, which
        // NotepadAdapter reads. No selection or sort order is given, so all notes come back in the
        // provider's default order.
        CursorLoader loader = new CursorLoader(this, SPDataContract.Note.CONTENT_URI,
                new String[]{"_id", "message"},
                null,
                null,
                null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished");
        // Unlike changeCursor, swapCursor does not close the old cursor, which the loader owns and
        // closes itself.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
        // Dropping the cursor here, before the loader closes it, keeps the list from reading a
        // closed cursor.
        adapter.swapCursor(null);
    }
}
