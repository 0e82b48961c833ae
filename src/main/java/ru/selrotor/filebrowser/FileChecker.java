/*
 * Classifies files into coarse categories (image, video, audio, document, archive, geo, spdata)
 * from an extension or a MIME string, and tells whether an extension can have a preview.
 * getFileType scans a map from each category to its extension list, and that map is built lazily
 * on the first call. File and MIME inputs are first reduced to an extension string. A MIME string
 * whose top-level type is image, text, audio or video is mapped directly, with no lookup.
 */
package ru.selrotor.filebrowser;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import params.EMP;

public class FileChecker {
	private static final String LOG_TAG = FileChecker.class.getSimpleName();
	
	/**
	 * Category-to-extensions map. It stays null until the first getFileType call fills it through
	 * init.
	 */
	private static Map<FILE_TYPE, String[]> extensionsSource;
	
	private static final String[] imageFormats = new String[]{"jpeg", "jpg", "png", "gif", "tiff", "ps"};
	private static final String[] videoFormats = new String[]{"3gp", "mp4", "avi", "flv", "wmv", "mkv", "mov", "vob"};
	private static final String[] audioFormats = new String[]{"aac", "mp3", "wav", "amr", "m4a", "m4b", "m4p", "m4r", "mid", "ape", "wma", "ogg", "flac", "mpeg"};
	private static final String[] docFormats = new String[]{"doc", "docx", "docm", "xls", "xlsx", "xlsm", "txt", "odt", "sxw", "fb2", "pdf", "djvu"};
	private static final String[] archiveFormats = new String[]{"7z", "rar", "zip"};
	private static final String[] geoFormats = new String[]{"geo", "json"};
	
	/**
	 * Extensions for which canHavePreview answers true; both also appear in imageFormats.
	 */
	private static final String[] supportPreviewExts = new String[]{"jpg", "png"};
	
	public static enum FILE_TYPE {
		IMAGE,
		VIDEO,
		AUDIO,
		DOC,
		ARCHIVE,
		GEO,
		SPDATA,
		/**
		 * Returned when no list holds the extension.
		 */
		UNSUPPORTED
	}
	
	/**
	 * Hashtable iteration order is not insertion order, so the category scanned first is not
	 * fixed. The lists shown share no entry, so that order doesn't change any result.
	 */
	private static void init(){
		extensionsSource = new Hashtable<FileChecker.FILE_TYPE, String[]>();
		extensionsSource.put(FILE_TYPE.IMAGE, imageFormats);
		extensionsSource.put(FILE_TYPE.VIDEO, videoFormats);
		extensionsSource.put(FILE_TYPE.AUDIO, audioFormats);
		extensionsSource.put(FILE_TYPE.DOC, docFormats);
		extensionsSource.put(FILE_TYPE.ARCHIVE, archiveFormats);
		extensionsSource.put(FILE_TYPE.GEO, geoFormats);
		extensionsSource.put(FILE_TYPE.SPDATA, new String[]{"spdata"});
	}
	
	/**
	 * A match needs the extension to be all lowercase or all uppercase. For example, "photo.JPG"
	 * gives "JPG", which equals "jpg" uppercased, so the result is IMAGE, while "Jpg" matches
	 * nothing and gives UNSUPPORTED. The method is synchronized so the lazy init runs once even
	 * with concurrent callers.
	 */
	public static synchronized FILE_TYPE getFileType(String ext){
		if (extensionsSource == null) init();
		FILE_TYPE fileType = FILE_TYPE.UNSUPPORTED;
		
		for (Map.Entry<FILE_TYPE, String[]> type: extensionsSource.entrySet())
			for (String extension : type.getValue()) {
				if (extension.equals(ext) || extension.toUpperCase(Locale.ENGLISH).equals(ext)){
					fileType = type.getKey();
					break;
				}
			}
		
		EMP.d(LOG_TAG, "getFileType("+ext+"); fileType: "+fileType);
		return fileType;
	}
	
	/**
	 * "image/webp" returns IMAGE from the switch without looking at "webp". "application/pdf"
	 * falls through to getFileType("pdf") and gives DOC. An unrecognised top-level type leaves
	 * mediaType null and also falls through to the subtype lookup.
	 */
	public static FILE_TYPE getFileTypeFromMime(String mime) {
		EMP.d(LOG_TAG, "getFileTypeFromMime("+mime+");");
		MimeType mimeType = new MimeType(mime);
		if (mimeType.mediaType != null) switch(mimeType.mediaType) {
			case IMAGE: return FILE_TYPE.IMAGE;
			case TEXT: return FILE_TYPE.DOC;
			case AUDIO: return FILE_TYPE.AUDIO;
			case VIDEO: return FILE_TYPE.VIDEO;
			default: break;
		}
		return getFileType(mimeType.subType);
	}
	
	public static FILE_TYPE getFileType(File file) {
		// A null file is reported as unsupported instead of being dereferenced.
		if (file == null) return FILE_TYPE.UNSUPPORTED;
		return getFileType(getExtension(file));
	}
	
	/**
	 * Same case rule as getFileType: "png" and "PNG" qualify, "Png" does not.
	 */
	public static boolean canHavePreview(String ext){
		boolean result = false;
		for (String supported : supportPreviewExts)
			if (supported.equals(ext) || supported.toUpperCase(Locale.ENGLISH).equals(ext)) {
				result = true;
				break;
			}
		return result;
	}
	
	public static boolean canHavePreview(File f) {
		return canHavePreview(getExtension(f));
	}
	
	public static String getExtension(File f) {
		String filename = f.getName();
		return getExtension(filename);
	}
	
	/**
	 * Returns everything after the last dot, so "a.tar.gz" gives "gz". With no dot, lastIndexOf is
	 * -1 and the whole string comes back, and a trailing dot gives an empty string.
	 */
	public static String getExtension(String path) {
		return path.substring(
				path.lastIndexOf('.') + 1, path.length()
				);
	}
	
	/**
	 * Splits a MIME string at "/" into a known top-level type (or null) and the text of the second
	 * segment.
	 */
	public static class MimeType {
		public final MEDIATYPE mediaType;
		public final String subType;
		
		/**
		 * The input must contain a '/', because splitted[1] is read unconditionally. For
		 * "text/plain; charset=utf-8" the subtype keeps the parameter text.
		 */
		public MimeType(String mime) {
			String[] splitted = mime.split("/");
			String type = splitted[0];
			
			mediaType = MEDIATYPE.fromString(type);
			subType = splitted[1];
		}
		
		@Override
		public String toString(){
			return mediaType.toString() + "/" + subType;
		}
		
		public static enum MEDIATYPE{
			APPLICATION,
			AUDIO,
			EXAMPLE,
			IMAGE,
			MESSAGE,
			MODEL,
			MULTIPART,
			TEXT,
			VIDEO;
			
			/**
			 * Case-insensitive. Any other name gives null rather than an exception, and
			 * getFileTypeFromMime checks for that null.
			 */
			static MEDIATYPE fromString(String str) {
				String s = str.toLowerCase(Locale.ENGLISH);
				return "application".equals(s)	? APPLICATION :
					"audio".equals(s)			? AUDIO 	:
					"example".equals(s)			? EXAMPLE 	:
					"image".equals(s)			? IMAGE 	:
					"message".equals(s)			? MESSAGE 	:
					"model".equals(s)			? MODEL 	:
					"multipart".equals(s)		? MULTIPART	:
					"text".equals(s)			? TEXT	 	:
					"video".equals(s)			? VIDEO 	:
					
					null;
			}
			
			@Override
			public String toString(){
				// Lowercases the constant name so MimeType.toString rebuilds strings like
				// "image/png".
				return super.toString().toLowerCase(Locale.ENGLISH);
			}
		}
	}
}
