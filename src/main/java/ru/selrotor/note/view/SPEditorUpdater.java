/*
 * Keeps a rich text editor bundle on disk under the run root's cacheres/rtf tree and refreshes it
 * in the background. Each call seeds the current directory from bundled assets when it is empty
 * and promotes any previously staged new directory into current. It then requests an archive for
 * the installed build, unpacks it into temp and stages the result as new. A download is therefore
 * only put into current on the following call, and the build number read from current/build.json
 * is sent in the request URL.
 */
package ru.selrotor.note.view;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import ru.selrotor.files.SPFileUtils;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.sync.SPSyncUtils;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.BNUtils;

public class SPEditorUpdater {
	public static final String TAG = SPEditorUpdater.class.getSimpleName();
	
	private SPRunInfo runInfo;
	private SPAppInfo appInfo;
	private Context ct;
	
	public SPEditorUpdater(Context ct, SPAppInfo appInfo, SPRunInfo runInfo){
		this.ct = ct;
		this.appInfo = appInfo;
		this.runInfo = runInfo;
	}

	public void updateIfNeed(){
		SPLog.d(TAG, "updateIfNeed()", false);
		// The whole sequence runs off the main thread, and any Throwable is logged and swallowed,
		// so the directories stay as far as the steps got.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					
					// Seeding comes first so current holds files before fetchBuildNumber looks for
					// current/build.json.
					if (emptyDir(getCurrDir())){
						copyRtfFromAssetsToCurrent();
					}

					//move a previously downloaded editor into current
					if (!emptyDir(getNewDir())) {
						move(getNewDir(), getCurrDir());
					}
					
					//request new editor archive
					requestNewRtf();
					
					//unzip
					if(getDownloadZipFile().exists()) {
						// unzipRtf deletes the archive even when extraction fails, so a bad
						// archive is not retried from disk.
						unzipRtf();
						// move clears new before moving temp into it, so any older staged editor
						// is replaced.
						move(getTempDir(), getNewDir());
					}
					
					//delete zip folder
					SPFileUtils.delete(getZipDir());
					
				} catch (Throwable e) {
					SPLog.x(TAG, "updateIfNeed exception", e, false);
				}
				return null;
			}
			
		}.execute();
	}
	
	private void requestNewRtf()
		throws Throwable
	{
		SPLog.d(TAG, "requestNewRtf()", false);
		// The build is read before the request so the server sees the version now in current.
		int build=fetchBuildNumber();
		int code;
				
		try {
			URL url = makeRtfUrl(build);
			SPLog.d(TAG, "URL: "+url, false);
			
			// The body is first written to zip/temp and renamed to zip/download only on success,
			// so updateIfNeed never unzips a partial or error response.
			File temp = this.getTempZipFile();
			temp.getParentFile().mkdirs();
			temp.createNewFile();
		    FileOutputStream fos = new FileOutputStream(temp, false);
			
			code = SPSyncUtils
				.getFile(url, fos, null)
				.get("srvMessageCode").getAsInt();
						
			// Integer division accepts every code from 200 to 299, for example 204/100 = 2, while
			// 304/100 = 3 leaves the temp file to be deleted below.
			if (code/100 == 2) {
				File download = this.getDownloadZipFile();
				download.getParentFile().mkdirs();
				temp.renameTo(download);
			}
		} finally {
			//delete temp file if it exists
			SPFileUtils.delete(this.getTempZipFile());
		}
		// Reached only when no exception was thrown, since the finally block does not catch.
		SPLog.d(TAG, "code = "+code, false);
	}
	
	private void unzipRtf() throws IOException {
		File arch = getDownloadZipFile();
		try {
			SPRtfUtils.unzip(arch, getTempDir());
		} finally {
			//delete archive
			arch.delete();
		}
	}

	/**
	 * A missing file or an IOException yields DEFAULT_BUILD_NUMBER, while malformed JSON or a
	 * missing BUILD key throws at runtime up to updateIfNeed's catch.
	 */
	private int fetchBuildNumber(){
		File buildf = getCurrBuildFile();
		int build;
		if (!buildf.exists()) {
			build = SPRtfUtils.DEFAULT_BUILD_NUMBER;
		}
		else {
			try {
				String data = BNUtils.toString(new FileInputStream(buildf), "UTF-8");
				JsonParser p = new JsonParser();
				build = p.parse(data).getAsJsonObject().get("BUILD").getAsInt();
			} catch (IOException e) {
				SPLog.d(TAG, "Parse build exception", e, false);
				build = SPRtfUtils.DEFAULT_BUILD_NUMBER;
			}
		}
		return build;
	}
	
	/**
	 * Deleting dest first makes src replace it wholly instead of merging with old files.
	 */
	private void move(File src, File dest){
		SPLog.d(TAG, "move( "+src+" -> "+dest+" )", false);
		SPFileUtils.delete(dest);
		SPFileUtils.move(src, dest);
	}
	
	private File getCurrDir(){
		return new File(this.runInfo.getRootDir() + "/cacheres/rtf/current/");
	}
	
	private File getNewDir(){
		return new File(this.runInfo.getRootDir() + "/cacheres/rtf/new/");
	}
	
	private File getZipDir(){
		return new File(this.runInfo.getRootDir() + "/cacheres/rtf/zip/");
	}
	
	private File getTempDir(){
		return new File(this.runInfo.getRootDir() + "/cacheres/rtf/temp/");
	}
	
	private File getDownloadZipFile(){
		return new File(this.runInfo.getRootDir() + "/cacheres/rtf/zip/download/archive.zip");
	}
	
	private File getTempZipFile(){
		return new File(this.runInfo.getRootDir() + "/cacheres/rtf/zip/temp/archive.zip");
	}
	
	private File getCurrBuildFile(){
		return new File(this.runInfo.getRootDir() + "/cacheres/rtf/current/build.json");
	}
	
	/**
	 * A directory that does not exist counts as empty.
	 */
	private boolean emptyDir(File rootDir){
		boolean res = !rootDir.exists() || rootDir.list().length == 0;
		SPLog.d(TAG, "emptyDir("+rootDir.getPath()+") = "+res, false);
		return res;
	}

	/**
	 * Each entry of editor/list.json is a relative path copied from assets editor/<path> to
	 * current/<path>, for example "js/a.js" goes to …/current/js/a.js.
	 */
	private void copyRtfFromAssetsToCurrent() 
		throws Throwable
	{
		SPLog.d(TAG, "copyRtfFromAssetsToCurrent()", false);
		JsonArray listArray = loadListFile();
		SPLog.d(TAG, "listArray: "+listArray, false);
		String rtfCurrent = getCurrDir().getPath();
		long len = listArray.size();
		for (int i = 0; i < len; ++i){
			String path = listArray.get(i).getAsString();
			String file1 = "editor/"+path;
			String file2 = rtfCurrent+"/"+path;
			
			SPLog.d(TAG, file1+" -> "+file2, false);
			SPRtfUtils.copyFile(ct, file1, file2);
		}
	}
	
	private JsonArray loadListFile() throws IOException{
		String data = BNUtils.toString(ct.getResources().getAssets().open("editor/list.json"), "UTF-8");
		JsonParser p = new JsonParser();
		JsonArray array = p.parse(data).getAsJsonArray();
		return array;
	}
	
	/**
	 * Uri.Builder encodes each query value, and the "_" parameter carries the current time so
	 * every request URL differs.
	 */
	private URL makeRtfUrl(int build) throws MalformedURLException{
		String UPD_URL = ru.selrotor.info.SPInfoUtils.getAuthAddr() + "/richEditor/";
		Uri uri = Uri.parse(UPD_URL);
		uri = uri.buildUpon()
			.appendQueryParameter("do", appInfo.getDevOS())		//OS
			.appendQueryParameter("dt", String.valueOf(appInfo.getDevType()))	//device type
			.appendQueryParameter("a", String.valueOf(appInfo.getAppCode()))	//app code
			.appendQueryParameter("dp", String.valueOf(appInfo.getDevPlatform()))	//dev platform		
			.appendQueryParameter("d", appInfo.getDevID())		//device id
			.appendQueryParameter("l", runInfo.getLocale())	//device locale
			.appendQueryParameter("t", runInfo.getTZName())	//timezone
			.appendQueryParameter("dm", appInfo.getDevModel())	//device model
			.appendQueryParameter("ab", appInfo.getBuildNumber())		//app build
			.appendQueryParameter("av", appInfo.getVersionName())		//version name
			.appendQueryParameter("build", String.valueOf(build))		//build of rich text editor
			.appendQueryParameter("_", String.valueOf(System.currentTimeMillis()))
			.build();

		URL url = new URL(uri.toString());
		
		return url;
	}
}
