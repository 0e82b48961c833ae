/*
 * Copies the bundled sounds into a cache folder and keeps, for each action, which sound file is
 * chosen; it then plays the chosen file when an action code is passed to play. cacheSounds does
 * all setup on an AsyncTask thread: the loader fills the cache, the action-to-options map is read
 * from the cached map file, the chosen names are read from and written back to the settings
 * content provider, and the final file paths are built. play only reads the paths map, so nothing
 * is heard for an action until that setup has filled its entry.
 */
package ru.selrotor.settings.sound;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selrotor.application.SPApplication;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.settings.SettingSharedPreferences;
import ru.selrotor.ticket.SPLog;

public class SPSound {

    public static final String TAG = SPSound.class.getSimpleName();

    private Context ct;

    private SPRunInfo runInfo;

    private SPSoundPlayer soundPlayer;
    private SPSoundLoader soundLoader;

    /**
     * Action key, the decimal string of an action code, mapped to the file names offered for it,
     * in map-file order.
     */
    private Map<String, List<String>> sounds = new HashMap<String, List<String>>();

    /**
     * Chosen file name per action key; null means no choice was stored.
     */
    private Map<String, String> names = new HashMap<String, String>();
    /**
     * Full cached file path per action key; play reads only this map.
     */
    private Map<String, String> paths = new HashMap<String, String>();

    public SPSound(Context ct, SPRunInfo runInfo) {
        this.ct = ct;
        this.runInfo = runInfo;
        this.soundPlayer = new SPSoundPlayer();
        this.soundLoader = new SPSoundLoader(ct, this.runInfo);
    }

    /**
     * Requires the application context to be an SPApplication, otherwise the cast throws
     * ClassCastException.
     */
    public static SPSound getInstance(Context ct) {
        return ((SPApplication) ct.getApplicationContext()).sound;
    }

    /**
     * Called at login, when the user's settings can be read.
     */
    public void cacheSounds(String userDir) {
        SPLog.d(TAG, "cacheSounds(" + userDir + ")", false);
        // The steps depend on each other in order: loadFromDB and saveToDB walk the sounds map, so
        // it must be read first, and fillPaths needs both sounds and names.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    soundLoader.copyFromAssetsIfNeed();
                    sounds = soundLoader.getSoundMap();
                    loadFromDB();
                    saveToDB();
                    fillPaths();
                } catch (IOException e) {
                    // On an IOException the later steps are skipped, so paths keeps whatever it
                    // held before.
                    SPLog.x(TAG, "Init sounds exception", e, false);
                }
                return null;
            }
        }.execute();
    }

    public void play(Context ct, int action) {
        SPLog.d(TAG, "play(" + action + ")", false);
        // Action 2 looks up key "2"; an action with no path is silently not played.
        String soundPath = paths.get(String.valueOf(action));
        if (soundPath != null) {
            soundPlayer.playSound(action, soundPath);
        }
    }

    /**
     * The path of the chosen sound of each action in the cache folder; with no choice, the first
     * sound of the action.
     */
    private void fillPaths() {
        for (Map.Entry<String, List<String>> entry : sounds.entrySet()) {
            String name = names.get(entry.getKey());
            if (name == null && !entry.getValue().isEmpty()) {
                name = entry.getValue().get(0);
            }
            if (name != null) {
                // For key "1" and name "a.ogg" this gives rootFolder/cacheres/sounds/1/a.ogg.
                paths.put(entry.getKey(), new File(runInfo.getRootFolder(),
                        SPSoundLoader.CACHE_SOUND_DIR + entry.getKey() + "/" + name).getPath());
            }
        }
    }

    private void loadFromDB() {
        Log.d(TAG, "loadFromDB()");
        // Only the first row of the settings provider is read; its key_sound column holds a JSON
        // object from action key to chosen file name.
        Cursor cr = ct.getContentResolver().query(
                SettingSharedPreferences.CONTENT_URI, null, null, null, null
        );
        try {
            cr.moveToFirst();
            String soundJson = cr.getString(cr.getColumnIndex("key_sound"));
            Log.d(TAG, "str: " + soundJson);
            if (soundJson == null || soundJson.isEmpty()) {
                for (Map.Entry<String, List<String>> entry : sounds.entrySet()) {
                    names.put(entry.getKey(), null);
                }
            } else {
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(soundJson).getAsJsonObject();
                // Only actions in the sound map are recorded; extra JSON keys are ignored, and
                // missing or non-primitive values become null, which makes fillPaths fall back to
                // the first option.
                for (Map.Entry<String, List<String>> entry : sounds.entrySet()) {
                    JsonElement element = obj.get(String.valueOf(entry.getKey()));
                    String name = null;
                    if (element != null && element.isJsonPrimitive()) {
                        name = element.getAsString();
                    }
                    names.put(entry.getKey(), name);
                }
            }
            Log.d(TAG, "default values: " + names);
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    private void saveToDB() {
        Log.d(TAG, "saveToDB()");

        JsonObject obj = new JsonObject();
        // Rewrites key_sound so it has exactly one property per action of the current map,
        // dropping keys for actions no longer listed.
        for (String action : sounds.keySet()) {
            obj.addProperty(action, names.get(action));
        }

        ContentValues cv = new ContentValues();
        cv.put("key_sound", obj.toString());
        Log.d(TAG, "cv: " + cv.toString());

        ct.getContentResolver().insert(SettingSharedPreferences.CONTENT_URI, cv);
    }

}
