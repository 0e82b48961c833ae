/*
 * Copies the sound assets into a cache folder under the run root and parses the sound map file
 * that lists them. The map is a JSON object whose keys are action keys and whose values are arrays
 * of file names, for example {"0":["a.ogg","b.ogg"]}. Asset files live at sounds/<key>/<name> and
 * are copied to cacheres/sounds/<key>/<name>. getSoundMap reads the cached copy of the map, not
 * the asset, so the cache must be filled first, or FileInputStream throws FileNotFoundException.
 */
package ru.selrotor.settings.sound;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selrotor.info.SPRunInfo;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.BNUtils;

public class SPSoundLoader {

    public static final String TAG = SPSoundLoader.class.getSimpleName();

    public static final String ASSETS_SOUND_DIR = "sounds/";
    public static final String ASSETS_SOUND_MAP_FILE = ASSETS_SOUND_DIR + "map.json";

    public static final String CACHE_SOUND_DIR = "cacheres/sounds/";
    public static final String CACHE_SOUND_MAP_FILE = CACHE_SOUND_DIR + "map.json";

    private Context ct;

    private SPRunInfo runInfo;

    public SPSoundLoader(Context ct, SPRunInfo runInfo) {
        this.ct = ct;
        this.runInfo = runInfo;
    }

    public void copyFromAssetsIfNeed() throws IOException {
        File dir = getCacheSoundDir();
        // Copying happens only when the cache folder is absent or reports length 0; otherwise the
        // existing cache is used as is.
        if (!dir.exists() || dir.length() == 0) {
            File soundMapFile = getCacheSoundMapFile();
            // The map file is copied only if absent, and it must exist before getSoundMap on the
            // next line reads it.
            if (!soundMapFile.exists()) {
                copyFile(ct, ASSETS_SOUND_MAP_FILE, soundMapFile.getPath());
            }

            Map<String, List<String>> map = getSoundMap();
            for (Map.Entry<String, List<String>> actionSounds : map.entrySet()) {
                String assetsCategoryFolder = ASSETS_SOUND_DIR + actionSounds.getKey();
                String cacheCategoryFolder = getCacheSoundDir().getPath() + "/" +
                        actionSounds.getKey();
                List<String> soundOptions = actionSounds.getValue();
                // Every listed option is copied, overwriting any file already at the cache path.
                for (String name : soundOptions) {
                    String assetsPath = assetsCategoryFolder + "/" + name;
                    String cachePath = cacheCategoryFolder + "/" + name;
                    copyFile(ct, assetsPath, cachePath);
                }
            }
        }
    }

    private File getCacheSoundDir() {
        File dir = new File(runInfo.getRootFolder(), CACHE_SOUND_DIR);
        SPLog.d(TAG, "getSoundDir(): " + dir, false);
        return dir;
    }

    private File getCacheSoundMapFile() {
        File dir = new File(runInfo.getRootFolder(), CACHE_SOUND_MAP_FILE);
        SPLog.d(TAG, "getSoundMapFile(): " + dir, false);
        return dir;
    }

    public Map<String, List<String>> getSoundMap() throws IOException {
        File soundMapFile = getCacheSoundMapFile();
        FileInputStream fis = new FileInputStream(soundMapFile);
        String json = BNUtils.toString(new BufferedInputStream(fis), "UTF-8");
        return parseSoundMap(json);
    }

    /**
     * Option order from each JSON array is kept, which matters because SPSound uses the first
     * option as the default; a value that is not an array makes Gson throw IllegalStateException,
     * which is unchecked.
     */
    private Map<String, List<String>> parseSoundMap(String json) {
        SPLog.d(TAG, "initSoundMap()", false);
        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(json).getAsJsonObject();
        Map<String, List<String>> sounds = new HashMap<String, List<String>>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonArray array = entry.getValue().getAsJsonArray();
            int size = array.size();
            List<String> options = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                options.add(array.get(i).getAsString());
            }
            sounds.put(entry.getKey(), options);
        }
        return sounds;
    }

    /**
     * Copies one asset to outPath in 1024-byte chunks, creating missing parent folders first; an
     * existing file at outPath is replaced.
     */
    public static void copyFile(Context ct, String fileName, String outPath) throws IOException {

        AssetManager assetManager = ct.getAssets();
        InputStream is = assetManager.open(fileName);
        BufferedInputStream bis = new BufferedInputStream(is);

        File file = new File(outPath);
        file.getParentFile().mkdirs();

        OutputStream os = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(os);

        byte[] buffer = new byte[1024];
        int read;
        while(true) {
            read = bis.read(buffer);
            // read returns -1 only at end of stream, which ends the loop.
            if (read != -1) {
                bos.write(buffer, 0, read);
            } else {
                break;
            }
        }

        bis.close();
        bos.close();
    }

}
