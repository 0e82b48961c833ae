/*
 * Keeps every user's record in one JSON object stored in a file in the app's private files
 * directory, with each record keyed by user id. All lookups and changes first read the whole file
 * through loadAll. save and remove then change one entry in memory and rewrite the whole file
 * through saveAll. Lookups either index the object by id or scan every entry for a matching
 * "auth_email" value. Read, parse and write errors are swallowed, so callers get null or no change
 * instead of an exception.
 */
package ru.selrotor.auth;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import ru.selrotor.utils.BNUtils;

public class SPAuthUtils {

    /**
     * These key constants are not read by this class; the email field matched in loadByEmail is
     * the literal "auth_email".
     */
    public static final String RECIVE_SERVER_ENV = "serverEnvironment";
    public static final String RECIVE_USER_ENV = "userEnvironment";

    public static final String RECIVE_SAVE_PASS = "savepasswrd";

    public static final String RECIVE_EMAIL = "email";
    public static final String RECIVE_PASS_HASH = "passwrdHash";
    public static final String RECIVE_USER_ID = "userID";

    public static final String USERS_FILE_PATH = "/users/";
    public static final String USERS_FILE_NAME = "users.bndata";


    /**
     * Returns the first entry, in the object's iteration order, whose "auth_email" string equals
     * userEmail. Entries that are not objects, or whose field is missing or not a string, are
     * skipped through the empty catch. The result is null when nothing matches or the file cannot
     * be read.
     */
    static JsonObject loadByEmail(Context ct, String userEmail){
        JsonObject allUsersInfo = loadAll(ct);
        if(allUsersInfo!=null){
			Set<Map.Entry<String,JsonElement>> allUsersInfoSet = allUsersInfo.entrySet();
			for (Map.Entry<String, JsonElement> userInfoEntry : allUsersInfoSet) {
				JsonElement element = userInfoEntry.getValue();
				if(element.isJsonObject()){
					JsonObject userInfo = element.getAsJsonObject();
					try{
						String uEmail = userInfo.get("auth_email").getAsString();
						if(userEmail.equals(uEmail)){
							return userInfo;
						}
					}catch(Throwable e){}
				}
			}
        }
        return null;
    }

    static JsonObject loadByID(Context ct, String userId){
        JsonObject allUsersInfo = loadAll(ct);
        // A missing id gives null, and so does a value stored under the id that is not an object,
        // such as a JSON null.
        if(allUsersInfo!=null && allUsersInfo.has(userId)){
            JsonElement userInfo = allUsersInfo.get(userId);
            if(userInfo.isJsonObject()){
				return userInfo.getAsJsonObject();
			}
        }
        return null;
    }
    
    /**
     * Adding under an existing id replaces that record. A missing or unreadable file counts as
     * empty, so the rewrite then holds only this entry.
     */
    static void save(Context ct, String userId, JsonObject userInfo){
    	JsonObject allUsersInfo = loadAll(ct);
    	if(allUsersInfo == null){
    		allUsersInfo = new JsonObject();
    	}
    	allUsersInfo.add(userId, userInfo);
    	saveAll(ct, allUsersInfo);
    }
    
    static void remove(Context ct, String userId){
    	JsonObject allUsersInfo = loadAll(ct);
    	// The file is rewritten only when the id was present.
    	if(allUsersInfo != null && allUsersInfo.has(userId)){
    		allUsersInfo.remove(userId);
    		saveAll(ct, allUsersInfo);
    	}
    }
    
    /**
     * Returns null both when the file is absent and on any read or parse failure. A top-level
     * value that is not an object fails the cast and is caught the same way.
     */
    static JsonObject loadAll(Context ct){
    	JsonObject object = null;
        File usersFile = getUsersFile(ct);
        if(usersFile.exists()){
        	try {
        		String content = BNUtils.toString(new FileInputStream(usersFile), "UTF-8");
        		JsonParser parser = new JsonParser();
        		object = (JsonObject) parser.parse(content);
			} catch (Exception e) {
			}
        }
        return object;
    }
    
    static void saveAll(Context ct, JsonObject allUsersInfo){
    	File usersFile = getUsersFile(ct);
    	try{
    		// The parent "users" folder is made first so that createNewFile has a directory to
    		// create the file in.
    		if(!usersFile.exists()){
    			File parentFolder = usersFile.getParentFile();
    			if(!parentFolder.exists()){
    				parentFolder.mkdirs();
    			}
    			usersFile.createNewFile(); 
    		}
    		OutputStream outputStream = new FileOutputStream(usersFile);
    		Writer writer = new OutputStreamWriter(outputStream);
    		writer.write(allUsersInfo.toString());
    		writer.close();
    		outputStream.close();
    	}catch(IOException e){
    		
    	}
    }
    
    static File getUsersFile(Context ct){
    	File rootDir = ct.getFilesDir();
    	// The child path begins with a slash but is resolved under rootDir, giving
    	// filesDir/users/users.bndata.
    	File usersFile = new File(rootDir, USERS_FILE_PATH+USERS_FILE_NAME);
    	return usersFile;
    }


}
