/*
 * Holds relative paths under cacheres/ for the rtf folders and the editor asset folder, plus two
 * file helpers: one unpacks a zip file into a folder, and the other copies one asset to a file
 * path.
 */
package ru.selrotor.note.view;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class SPRtfUtils {


	/**
	 * These paths are relative strings; folder constants end with a separator so that file names
	 * can be appended directly.
	 */
	public static final String 	CACHERES_DIR 			= "cacheres/",
			RTF_TEMP_DIR 			= CACHERES_DIR + "rtf/temp/",
			RTF_NEW_DIR 			= CACHERES_DIR + "rtf/new/",
			RTF_ZIP_DIR 			= CACHERES_DIR + "rtf/zip/",
			RTF_CURRENT_DIR 		= CACHERES_DIR + "rtf/current/",
			RTF_CURRENT_INDEX_FILE 	= RTF_CURRENT_DIR + "index.html",
			RTF_CURRENT_BUILD_FILE 	= RTF_CURRENT_DIR + "build.json",
			RTF_ZIP_TEMP 			= RTF_ZIP_DIR + "temp/archive.zip",
			RTF_ZIP_DOWNLOAD 		= RTF_ZIP_DIR + "download/archive.zip";

	public static final String	ASSERT_RTF_DIR = "editor",
			ASSERT_RTF_LIST_FILE = ASSERT_RTF_DIR + "/list.json",
			BUILD_FILE_NAME = "build.json",
			BUILD_MEMBER = "BUILD";
	
	public static int DEFAULT_BUILD_NUMBER = 1;

	public static void unzip(File zipfileM, File outFolderM)
			throws IOException {

		InputStream is = new FileInputStream(zipfileM);
		try {

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			try {

				ZipEntry ze;
				byte[] buffer = new byte[1024];

				FileOutputStream fout;

				// Every entry must resolve under this canonical root plus a separator. That
				// rejects a sibling folder such as "out2" for "out", and any "../" or linked path
				// that resolves elsewhere makes the method throw before that entry is written.
				String outRoot = outFolderM.getCanonicalPath() + File.separator;

				ze = zis.getNextEntry();
				while (ze != null) {
					String filename = ze.getName();

					// reject entries that would land outside the target folder
					if (!new File(outFolderM, filename).getCanonicalPath()
							.startsWith(outRoot))
						throw new IOException("Zip entry outside target folder: " + filename);

					if (!ze.isDirectory()) {
						File outFile = new File(outFolderM, filename);
						// Creates parent folders for file entries whose directory has no entry of
						// its own in the archive.
						outFile.getParentFile().mkdirs();
						fout = new FileOutputStream(outFile);
						try {
							int count;
							// Reads until the current entry ends, since ZipInputStream returns -1
							// at each entry boundary.
							while ((count = zis.read(buffer)) != -1) {
								fout.write(buffer, 0, count);
							}
						} finally {
							fout.close();
						}
						zis.closeEntry();
					} else {
						File fmd = new File(outFolderM, filename);
						fmd.mkdirs();
					}
					ze = zis.getNextEntry();

				}

			} finally {
				zis.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Copies the asset named in to the file path out, creating the file's parent folders first;
	 * buffered bytes are flushed when bos is closed.
	 */
	public static void copyFile(Context ct, String in, String out)
			throws IOException {

		AssetManager mgr = ct.getAssets();

		InputStream is = mgr.open(in);
		InputStream bis = new BufferedInputStream(is);

		File fM = new File(out);
		fM.getParentFile().mkdirs();

		OutputStream os = new FileOutputStream(fM);
		OutputStream bos = new BufferedOutputStream(os);

		byte[] data = new byte[1024];
		int count;
		while ((count = bis.read(data)) != -1) {
			bos.write(data, 0, count);
		}

		bis.close();
		bos.close();

	}

}
