/*
 * Static Android file helpers: create, copy, move and recursively delete files; hash a stream with
 * MD5; resolve MIME types and extensions; measure free storage; build per-user attachment paths;
 * turn picker or share Intents and content URIs into path strings; and download a URL or content
 * stream into a subfolder of the public Pictures directory. The only shared state is the constant
 * buffer size and the hex digit table. The path builders compose: getUserDir gives the user
 * folder, which makeAbsolutelyPath and makeTempPath take as userDir and extend with
 * attachments/<id>/<version>_<view>.spdata. getPathsForFiles chooses one of three Intent shapes
 * and passes each URI to getPath(Uri, Context), which reads the provider's DATA column and
 * otherwise falls back to the URI string.
 */
package ru.selrotor.files;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

import params.Ant;
import params.EMP;

import ru.selrotor.filebrowser.FileChecker;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.BNUtils;

public class SPFileUtils {

    /**
     * Chunk size in bytes that copy reads and writes per pass.
     */
    public static final int BUFF_SIZE = 16384;
    /**
     * Log tag used only by getMimeType(Context, Uri); the other methods log under TAG.
     */
    private static final String LOG =  "SPFileUtils_crop";

    private static final String TAG = SPFileUtils.class.getSimpleName();

    /**
     * создает файл по path
     */
    public static File createFile (String path) throws IOException {
        SPLog.d(TAG, "createFile path = " + path, false);
        File f = new File(path);

        // An existing file is returned as is, never truncated, so callers that need empty content
        // must clear it themselves.
        if (!f.exists()) {
            // The path needs a parent directory component, because getParentFile returns null for
            // a bare file name.
            File folder = f.getParentFile();

            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (!f.exists()) {
                // createNewFile returns false without throwing if the file appeared in the
                // meantime, so the repeated exists check only skips a needless call.
                f.createNewFile();
            }
        }
        return f;
    }

    /**
     * Копирует файл srcPath в destPath
     */
    public static void copy (String srcPath, String destPath) throws IOException {
        EMP.d(TAG, "copy(src: " + srcPath + ", trgt: " + destPath + ");");
        SPLog.d(TAG, "copy srcPath = " + srcPath + " destPath = " + destPath, false);
        // Comparing the strings first stops the source from being opened for output, which would
        // truncate it before it is read.
        if (srcPath.equals(destPath)) return;
        File src = new File(srcPath);
        // The destination is created, with its parent folders, before the source is opened, so a
        // missing source still leaves an empty destination file behind when FileInputStream
        // throws.
        File dest = createFile(destPath);

        // Catches paths that differ only as strings, for example "/a/b/" and "/a/b", which File
        // normalizes to the same path.
        if (src.equals(dest)) return;

        InputStream in = new FileInputStream(src);
        // FileOutputStream truncates the destination, so any earlier content is replaced rather
        // than appended to.
        OutputStream out = new FileOutputStream(dest);

        try {
            byte[] buf = new byte[BUFF_SIZE];
            int len;
            // read returns -1 at end of stream and at least one byte otherwise for a non-empty
            // buffer, so the loop ends exactly at end of file.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
        EMP.d(TAG, "src size:  " + src.length() + ", \ntrgt size: " + dest.length());

    }

    /**
     * Рекурсивное удаление директорий
     *
     * @param file - путь к директории
     * @return true, если файл был удален, false в противном случае
     * */
    public static boolean delete(File file) {
        // File.delete fails on a non-empty directory, so the contents are removed first, depth
        // first.
        if (file.exists() && file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // The result of deleting a subfolder is ignored; any failure surfaces only
                        // as the final delete of this folder returning false.
                        delete(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        // Returns false if the path did not exist or if anything inside it could not be removed.
        return file.delete();
    }

    /**
     * Перемещение папок и файлов
     *
     * @param source - абсолютный путь к файлу или директории
     * @param destination - абсолютный путь к файлу или директории
     * @return true, если файл или папка были перемещены
     * */
    public static boolean move(final File source, final File destination) {
        final boolean isMove;
        // A null or missing source, or a null destination, gives false with nothing touched.
        if (source != null && source.exists() && destination != null) {
            if (source.isDirectory()) {
                final File[] files = source.listFiles();
                for (int i = 0, size = files.length; i < size; i++) {
                    final File srcSubFile = files[i];
                    final File dstSubFile = new File(destination, srcSubFile.getName());
                    // Each child moves to the same name under destination; the destination folder
                    // itself is made by a child's mkdirs. Example: moving a/ holding x.txt to b/
                    // calls move(a/x.txt, b/x.txt), which creates b and renames. An empty source
                    // folder is deleted without any folder being created at destination.
                    move(srcSubFile, dstSubFile);
                }
                // The result reflects only whether the now-emptied source folder was removed,
                // which succeeds only if every child was moved out.
                isMove = source.delete();
            } else {
                File dstParent = destination.getParentFile();
                if (!dstParent.exists()) {
                    dstParent.mkdirs();
                }
                // renameTo returns false rather than throwing when the rename cannot be done, for
                // example across file systems, and no copy is tried instead.
                isMove = source.renameTo(destination);
            }
        } else {
            isMove = false;
        }
        return isMove;
    }

    /**
     * Возвращает максимальный объем памяти, доступный приложению, в байтах
     */
	public static long getAvailableMemoryInBytes() {
		
		// maxMemory is the largest heap the VM will try to use, not the memory currently free.
		long maxMemory = Runtime.getRuntime().maxMemory();
		
		SPLog.d(TAG, "Runtime.getRuntime().maxMemory()= " 
				+ BNUtils.humanReadableByteCount(maxMemory), false);
		return maxMemory;
	}

	/**
	 * Lower-case hex lookup table that md5 indexes with a nibble value from 0 to 15.
	 */
	private static char[] hexDigits = "0123456789abcdef".toCharArray();
	/**
	 * Возвращает md5 хэш потока, при ошибке пустую строку
	 */
	public static String md5(InputStream is) throws IOException {
		
		SPLog.d(TAG, "md5(InputStream is)", false);
		// Stays empty if any exception occurs, including read errors and a missing MD5 algorithm,
		// so callers must treat "" as failure; read IOExceptions are caught here and never reach
		// the throws clause.
		String md5 = ""; 
		try {
			byte[] bytes = new byte[4096];
	        int read = 0;
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        // Reads the stream to its end without closing it; the caller keeps ownership of the
	        // stream.
	        while ((read = is.read(bytes)) != -1) {
	            digest.update(bytes, 0, read);
	        }
	        byte[] messageDigest = digest.digest();
	        StringBuilder sb = new StringBuilder(32);
	        for (byte b : messageDigest) {
	            // Masking after the shift undoes sign extension. Example: byte 0xA7 is -89, -89 >>
	            // 4 is -6, and -6 & 0xf is 10, giving 'a', then the low nibble 7 gives '7'.
	            // Sixteen digest bytes yield 32 characters, hence the builder capacity.
	            sb.append(hexDigits[(b >> 4) & 0xf]);
	            sb.append(hexDigits[b & 0xf]);
	        }
	        md5 = sb.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return md5;
		
	}

    /**
     * Возвращает true, если доступна SD карта
     * */
    public static boolean availableSD(final Context ct) {
        final String sd = Environment.getExternalStorageState();

        SPLog.d(TAG, "availableSD = " + sd, false);
        // Only MEDIA_MOUNTED counts, so read-only storage gives false; the Context argument is not
        // used.
        return sd.equals(Environment.MEDIA_MOUNTED);
    }

    public static String getMimeType(final File file, final Context ct) {

        String type = null;
        // Lower-cased so "JPG" and "jpg" look up the same key.
        final String extension = FileChecker.getExtension(file).toLowerCase();
        if (extension != null) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        // MimeUtils is asked only when the platform map has no entry for the extension.
        if (type == null || type.equals("")) {
            type = MimeUtils.getMimeType(extension, ct);
        }

        // Normalizes a failed lookup to "", so callers never receive null.
        type = (type == null) ? "" : type;
        return type;
    }
	
	/**
     * Возвращает mime-тип файла по uri, пустую строку, если тип не определен
	 */
	public static String getMimeType(final Context ct, final Uri uri) {
        String mimeType;

        Ant.d(LOG, "gettimg mime from file: " + uri.toString());

        final String uriStr = uri.toString();

        final int dotIndex = uriStr.lastIndexOf(".");
        String extension = dotIndex >= 0 ? uriStr.substring(dotIndex).toLowerCase() : "";
        Ant.d(LOG, "extension == " + extension);

        // getFileExtensionFromUrl turns ".jpg" into "jpg", and returns "" when the text holds
        // characters outside its allowed file-name set.
        extension = MimeTypeMap.getFileExtensionFromUrl(extension);

        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);


        // When the extension gives no type, the ContentResolver is asked, which for content URIs
        // consults the owning provider.
        if (mimeType == null || mimeType.isEmpty()) {
            final ContentResolver cr = ct.getContentResolver();
            mimeType = cr.getType(uri);
            // Like the File overload, this returns "" instead of null when the type is unknown.
            mimeType = (mimeType == null) ? "" : mimeType;
            Ant.d(LOG, "mimeType = " + mimeType);
        }

        return mimeType;
	}

	/**
	 * Возвращает расширение файла
	 */
	public static String getFileExtension(String path) {

		int i = path.lastIndexOf('.');
		// Takes the last separator of either style, so both "/" and "\" paths work.
		int p = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));

		String extension = "";
		// The dot must follow the last separator. Examples: "a/b.tar.gz" gives "gz",
		// "dir.v2/readme" (dot 3, slash 6) gives "", "/x/.rc" gives "rc", and no dot (-1) gives
		// "".
		if (i > p) {
			extension = path.substring(i+1);
		}
		
		SPLog.d(TAG, "getFileExtension ext = " + extension, false);
		return extension;
	}

	/**
     * Возвращает размер свободного места на внешнем накопителе в байтах.
	 * @return свободное место на внешней памяти
	 */
	public static long getExternalFreeSpace() {
		
		final String path = Environment.getExternalStorageDirectory().getPath();
		
		SPLog.d(TAG, "external path: " + path, false);
		
		return getSpaceForFile(path);
	}
	
	/**
	 * Возвращает размер свободного места на внутреннем накопителе в байтах.
	 * @return свободное место на внутренней памяти
	 */
	public static long getInternalFreeSpace() {
		
		final String path = Environment.getDataDirectory().getPath();

		SPLog.d(TAG, "internal path: " + path, false);
		
		return getSpaceForFile(path);
	}
	
	/**
	 * Returns free space for file
	 */
	private static long getSpaceForFile(final String path) {

		final StatFs sf=new StatFs(path);
		final int blocks=sf.getAvailableBlocks();
		
		SPLog.d(TAG, "blocks=" + blocks, false);

		final int blockSize=sf.getBlockSize();

		SPLog.d(TAG, "blockSize=" + blockSize, false);

		// Casts to long before multiplying because the int product overflows. Example: 1,000,000
		// blocks of 4096 bytes is 4,096,000,000, above Integer.MAX_VALUE.
		final long totalBytes = (long) blocks * blockSize;

		SPLog.d(TAG, "Utils, free space=" + totalBytes, false);

		return totalBytes;
	}
	
	/**
	 * Возвращает путь к дериктории с файлами аттачей
	 * @param ct			- контекст приложения
	 * @param userID	- ид пользователя
	 * @return путь к дериктории с файлами аттачей
	 */
	public static String getUserAttachsDir(	final Context ct, 
											final String userID) {
		
		final StringBuilder b = new StringBuilder();
		
		// The result has no trailing slash, for example root + "/users/7/attachments".
		b.append(SPFileUtils.getUserDir(ct, userID))
						.append("/attachments");
		
		final String dir = b.toString();

		SPLog.d(TAG, "getUserAtachsDir uID:"+ userID +" dir:"+dir, false);
		return dir;
	}
	
	/**
	 * Возвращает путь к дериктории с информацией о пользователи
	 * @param ct			- контекст приложения
	 * @param userID	- ид пользователя
	 * @return путь к дериктории с информацией о пользователи
	 */
	public static String getUserDir(final Context ct, 
									final String userID ) {
		
		// userID is appended unchecked, so a null id yields a path ending in "null".
		final String root = SPInfoUtils.getRootFolder(ct).getPath();
		final StringBuilder b = new StringBuilder();
		
		b.append(root)
			.append("/users/")
			.append(userID);
		
		return b.toString();
	}
	
	/**
	 * Просто выводит в лог местоположение директорий
	 */
	public static void showDirectoriesPath(final Context ct) {
		
		SPLog.d(TAG, "showDirectoriesPath", false);
		
		final File root = Environment.getRootDirectory();
		SPLog.d(TAG, "root=" + root, false);
		
		final File data = Environment.getDataDirectory();
		SPLog.d(TAG, "data=" + data, false);
		
		final File cache = Environment.getDownloadCacheDirectory();
		SPLog.d(TAG, "cache=" + cache, false);
		
		final String sdState = Environment.getExternalStorageState();
		SPLog.d(TAG, "sdState=" + sdState, false);
		
		// The external storage folder is logged only while storage is mounted.
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			
		    final File sd = Environment.getExternalStorageDirectory();
		    
		    SPLog.d(TAG, "sd=" + sd, false);
		}
		
		final File ch = ct.getCacheDir();
		SPLog.d(TAG, "getCacheDir()=" + ch, false);
		
		 // getExternalCacheDir may be null when shared storage is unavailable; it is then logged
		 // as "null".
		 File extCache = ct.getExternalCacheDir();
		SPLog.d(TAG, "getExternalCacheDir()=" + extCache, false);
		
		 File files = ct.getFilesDir();
		SPLog.d(TAG, "getFilesDir()=" + files, false);
	}

	public static boolean isImage (String path) {
		// The comparison is case-sensitive and getFileExtension keeps case, so "photo.PNG" gives
		// false.
		final String[] imageExts = {"jpg", "jpeg", "png"};
		final String ext = getFileExtension(path);

		boolean isImage = java.util.Arrays.asList(imageExts).contains(ext);
		SPLog.d(TAG, "isImage " + isImage, false);
		return isImage;
	}
	
	/**
	 * Возвращает relativity path
	 * @param attachID	- параметр path
	 * @param view		- значение параметра view
	 * @param version	- значение параметра version
     *
     * debug
     * attachments/QdFSN6veknaNeu8zC/0_0.spdata
     *
	 * @return inline path
	 */
	public static String makeRelativePath(final String attachID, 
											final int view, 
											final int version) {
		
		// Version comes before view in the file name. Example: id "abc", view 2, version 5 gives
		// "attachments/abc/5_2.spdata", which equals makeAbsolutelyPath minus its userDir and
		// slash prefix.
		StringBuilder sb = new StringBuilder(60);
		sb.append("attachments")
			.append("/")
			.append(attachID)
			.append("/")
			.append(version)
			.append("_")
			.append(view)
			.append(".spdata");
		return sb.toString();
	}

	/**
	 * Формирует абсольтный путь к файлу.
	 *
	 * @param userDir путь к пользовательской папке, см. {@link #getUserDir}
	 *
	 * @param attachID	- параметр path
	 * @param view		- значение параметра view
	 * @param version	- значение параметра version
     *
	 * @return absolutely path
	 */
	public static String makeAbsolutelyPath(final String userDir, 
											final String attachID, 
											final int view, 
											final int version) {
		// Delegates to the String overload, so both overloads share one name format.
		return makeAbsolutelyPath(userDir, attachID, 
									String.valueOf(view), String.valueOf(version));
	}

	/**
	 * Формирует абсольтный путь к файлу.
	 *
	 * @param userDir путь к пользовательской папке, см. {@link #getUserDir}
	 *
	 * @param attachID	- параметр path
	 * @param view		- значение параметра view
	 * @param version	- значение параметра version
     *
	 * @return absolutely path
	 */
	public static String makeAbsolutelyPath(final String userDir, 
											final String attachID, 
											final String view, 
											final String version) {
		final StringBuilder b = new StringBuilder();
		
		// No separator normalization is done; a userDir ending in "/" produces "//" in the result.
		b.append(userDir).append("/attachments/")
			.append(attachID).append("/")
			.append(version).append("_").append(view)
			.append(".spdata");
		
		return b.toString();
	}
	
	/**
	 * Возвращает путь к временной папке аттачей
	 * 
	 * @param userDir 	- путь к пользовательской папке, см. {@link #getUserDir}
	 *
	 * @param attachID	- ид аттача
	 * @param view		- значение параметра view
	 * @param version	- значение параметра version

	 * @return absolutely path
	 */
	public static String makeTempPath(final String userDir, 
										final String attachID, 
										final int view, 
										final int version) {
		// Same delegation as makeAbsolutelyPath, so the int and String forms always agree.
		return	SPFileUtils.makeTempPath(userDir, attachID, 
				String.valueOf(view), String.valueOf(version));
	}
	
	
	
	/**
	 * Возвращает путь к временной папке аттачей
	 * 
	 * @param userDir 	- путь к пользовательской папке, см. {@link #getUserDir}
	 *
	 * @param attachID	- ид аттача
	 * @param view		- значение параметра view
	 * @param version	- значение параметра version

	 * @return absolutely path
	 */
	public static String makeTempPath(	final String userDir, 
											final String attachID, 
											final String view, 
											final String version) {
		final StringBuilder b = new StringBuilder();
		
		// Temp files sit one level deeper under attachments/temp. Example: userDir "/r/users/7",
		// id "abc", view 0, version 1 gives "/r/users/7/attachments/temp/abc/1_0.spdata".
		b.append(userDir).append("/attachments/")
			.append("temp").append("/")
			.append(attachID).append("/")
			.append(version).append("_").append(view)
			.append(".spdata");
		
		return b.toString();
	}
	
	/**
	 * Создает папку для аттачей, если ее не существует
	 * @param ct - контекст приложения
	 * @return дескриптор папки аттачей
	 */
	public static File makeAttachsFolder(final Context ct, final String userID ) {
		
		// No separator is inserted, so the folder lands inside the user folder only when
		// makeUserDir's value ends with one.
		final File folder = new File(SPInfoUtils.makeUserDir(ct, userID) + "attachments/");

		if (!folder.exists()) {
			// The mkdirs result is not checked, so the returned File may not exist if creation
			// failed.
			folder.mkdirs();

		}
        return folder;
	}

    /**
     * getClipData needs API 16; the lint warning is suppressed because that call is guarded by an
     * SDK_INT check.
     */
    @SuppressLint("NewApi")
    public static ArrayList<String> getPathsForFiles (Context c, Intent data) {

        ArrayList<String> paths = new ArrayList<String>();

        // Logging only; it does not affect which branch below is taken.
        if (data.getAction() != null) {
            Ant.d("SPAttachManager", "intent hasExtra(Intent.EXTRA_STREAM) = " + data.hasExtra(Intent.EXTRA_STREAM));
        }

            // если несколько изображений
            if (    "android.intent.action.SEND_MULTIPLE".equals(data.getAction()) &&
                    data.hasExtra(Intent.EXTRA_STREAM)) {

                // SEND_MULTIPLE with EXTRA_STREAM is checked first; every Parcelable in the list
                // is cast to Uri and resolved through getPath.
                Ant.d(TAG, "intent with multiselect returns");
                // Get resource paths from intent
                ArrayList<Parcelable> list =
                        data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Parcelable parcel : list) {
                    Ant.d(TAG, "parse image" + (Uri) parcel);
                    Uri uri = ((Uri) parcel);
                    paths.add(getPath(uri, c));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                // ClipData carries multi-selection results from pickers, one URI per item.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    Ant.d(TAG, "uri from clipData = " + uri);
                    String path1 = getPath(uri, c);
                    Ant.d(TAG, "path1 = " + path1);
                    paths.add(getPath(uri, c));
                }
            } else if (data.getData() != null) {
                // Get data via the key
                Uri selectedImageUri = data.getData();
                Ant.d(TAG, "intent data = " + selectedImageUri);
                Ant.d(TAG, "uri.getPath = " + selectedImageUri.getPath());
                if (selectedImageUri.toString().startsWith("file://") ) {
                    paths.add(selectedImageUri.getPath());
                } else {
                    String path = getPath(selectedImageUri, c);
                    Ant.d(TAG, "path = " + path);
                    paths.add(path);
                }
            }

        // Empty when the Intent matches none of the three shapes.
        return paths;
    }
	
	public static  String getPath(Uri uri, Context c) {


		Ant.d("SPAttachManager", "get path");

		String filePath = "";

		String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
		// The provider is queried with the URI as received; the gallery rewrite below changes only
		// the later prefix checks and the fallback string.
		Cursor cursor = c.getContentResolver().query(uri, projection, null, null, null);

		Ant.d("SPAttachManager", "get cursor w " + (cursor != null ? cursor.getCount() : 0) + " entrys");

		// провайдер старой галереи заменяется на провайдер Google
		if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
			// Rewrites the legacy gallery authority to the Google gallery authority, so the google
			// photo branch handles both.
			uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		}

		if (cursor != null) {
			Ant.d("SPAttachManager", "cursor != null");
			int column_index = 0;
			cursor.moveToFirst();
			// Throws IllegalArgumentException when the provider's cursor has no DATA column.
			column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

			// google photo
			if (uri.toString().startsWith("content://com.google.android.gallery3d")) {

                if (cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) != -1) {
					// For the gallery providers the result is the URI string, returned only when a
					// DISPLAY_NAME column exists.
					filePath = uri.toString();
				}
			} else {
				// DATA can be null for providers not backed by a local file; filePath then stays
				// null and control falls through to the URI-string fallback.
				filePath = cursor.getString(column_index);
				cursor.close();
			}

			if (filePath != null) {
				return filePath;
			}
		}

		Ant.d("SPAttachManager", "cursor not null");

		if (uri != null && uri.toString().length() > 0) {
			filePath = uri.toString();
			Ant.d("SPAttachManager", "filepath = " + filePath);
			if (filePath == null) {
				filePath = uri.toString();
			}
		} else {
			Ant.d("SPAttachManager", "handle url uri");
			filePath = uri.getPath();
		}

		return filePath;
	}

	// Выводит в лог значения колонок DATA и DISPLAY_NAME для uri
	public static void workaroundForGetPath(Uri uri, Context c) {
		// Diagnostic only: getColumnIndex returns -1 instead of throwing, so missing columns are
		// logged rather than failing the query.
		String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
		Cursor cursor = c.getContentResolver().query(uri, projection, null, null, null);
		Ant.d(TAG, "query " + uri.toString());
		if (cursor != null) {

				cursor.moveToFirst();

				int data_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (data_index != -1) {
					Ant.d(TAG, "DATA = " + cursor.getString(data_index));
				} else {
					Ant.d(TAG, "DATA index = -1");
				}

				int display_name_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				if (display_name_index != -1) {
					Ant.d(TAG, "DISPLAY_NAME = " + cursor.getString(display_name_index));
				} else {
					Ant.d(TAG, "DISPLAY_NAME index = -1");
				}

		}
	}

	public static ArrayList<String> getPath(ArrayList<Uri> uri, Context c) {
		ArrayList<String> paths = new ArrayList<String>();
		// MediaStore.Images.Media.DATA names the same column as MediaColumns.DATA; the list keeps
		// the input order, one entry per URI.
		String[] projection = {MediaStore.Images.Media.DATA};

		for (int i = 0; i < uri.size(); i++) {
			Cursor cursor = c.getContentResolver().query(uri.get(i), projection, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				String imagePath = cursor.getString(column_index);
				cursor.close();
				paths.add(imagePath);
			} else {
				// With no cursor the URI's path component is used, which is a real file path only
				// for file URIs.
				paths.add(uri.get(i).getPath());
			}
		}

		return paths;
	}

    public static String loadFileByUrl (Context c, String url) throws MalformedURLException, IOException{
        int last_slash;
        String content_pref = "content://com.google.android";

        final int BUFFER_SIZE = 1024;

        last_slash = url.lastIndexOf('/');
        String filename = url.substring(last_slash + 1, url.length());
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(  Environment.DIRECTORY_PICTURES), "Selrotor");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && mediaStorageDir.mkdirs() || mediaStorageDir.exists()) {


            // Reached when the folder already exists or mkdirs just created it; otherwise the else
            // branch returns null.
            InputStream is;
            // URIs with the content prefix are read through the ContentResolver; all others go
            // through URL.openStream, which handles schemes such as http, https and file.
            if (url.startsWith(content_pref)) {

                is = c.getContentResolver().openInputStream(Uri.parse(url));
                // Only on the content branch, ".jpg" is added when the name does not end in "jpg".
                // Example: ".../media/123" is saved as "123.jpg".
                if (!filename.endsWith("jpg")) {
                    Ant.d(TAG, "need to add extension");
                    filename += ".jpg";
                }

                Ant.d(TAG, "filename = " + filename);
            } else {
                URL link = new URL(url.toString());
                is = link.openStream();
            }

            File mediaFile =
                    new File(mediaStorageDir.getPath() + File.separator + filename);

            // An existing file with the same name is overwritten.
            OutputStream os = new FileOutputStream( mediaFile);
            try {
                byte data[] = new byte[BUFFER_SIZE];
                int len;
                while ((len = is.read(data)) != -1) {
                    os.write(data, 0, len);
                }
            } finally {
                is.close();
                os.close();
            }
            // Returns the saved file's path; no extension is added on the URL branch.
            return mediaFile.getPath();
        } else {
            Ant.e("SPAttachManager", "failed to create directory");
            return null;
        }

    }
}
