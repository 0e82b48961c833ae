/*
 * Describes one file attached to a note: its metadata, version counters for the file and its
 * preview, and the local paths these map to. New attachments and new versions are made by cloning
 * and bumping fileVer and prevVer. The source file is then copied to the path of the new version,
 * a JPEG preview is rendered, and both are handed to SPSyncManager for upload. toJson and parse
 * map the fields to and from Gson objects, and the array parser supplies noteID from its caller.
 * Relative paths are cached per view in a four-slot array that is filled on first request.
 */
package ru.selrotor.entity.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import params.EMP;

import ru.selrotor.audio.utils.AudioUtils;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.entity.SPObject;
import ru.selrotor.filebrowser.FileChecker;
import ru.selrotor.files.SPFileUtils;
import ru.selrotor.imageloader.SPImageUtils;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.sync.SPSyncManager;
import ru.selrotor.utils.BNUtils;
import ru.selrotor.utils.DateTime;

public class SPAttach extends SPObject {

	public static final String LOG_TAG = SPAttach.class.getSimpleName();

	public static final String FILE_EXTENSION_SP = ".spdata";

	/**
	 * These view codes are passed to the path, sync and request methods; VIEW_FILE selects fileVer
	 * and every other code selects prevVer.
	 */
	public static final int VIEW_FILE       =  1;
	public static final int VIEW_1280x1280  =  2;
	public static final int VIEW_250x250    =  4;
	public static final int VIEW_125x125    =  8;

	public static final int DEFAULT_VERSION = 1;
	 
	public String   id = UUID.randomUUID().toString();
	public String   noteID = "";
	public String   title = "";
	public String   desc = "";
	public String   fileName = "";
	public long     fileSize = 0;
	public long     fileModifyTS = 0;
	public int      fileUploaded = 0;//TODO change to boolean
	public String   fileContentType = "";
	public int      fileVer = DEFAULT_VERSION;
	/**
	 * A string, not a parsed array; it is written and read as a plain JSON string property.
	 */
	public String   fileInfo = "[]";
	public long     prevSize = 0;
	public int      prevVer = DEFAULT_VERSION;
	public String   devID = "";
	/**
	 * 100 marks a removed attachment; parse keeps 1 when the JSON has no status.
	 */
	public int      status = 1;

	/**
	 * Cache slots per view, indexed by getRelativePathIndex; every constructor and clone makes a
	 * fresh array, so nothing cached carries over.
	 */
	private String[] relativePath;

	//attach selection state in any collection
	public boolean isSelected = false;

	/**
	 * Used by parse and clone, which set the persisted fields themselves; id holds a random UUID
	 * from its initializer until they overwrite it.
	 */
	private SPAttach() {
		this.relativePath = new String[4];
	}

	public SPAttach(Context context, String noteID) {
		this.relativePath = new String[4];
		this.noteID = noteID;
		this.id = UUID.randomUUID().toString();
		this.title = "";
		this.desc = "";
		this.fileName = "";
		this.fileSize = 0;
		// Timestamp in seconds, not milliseconds.
		this.fileModifyTS = System.currentTimeMillis() / 1000;
		this.fileUploaded = 0;
		this.fileContentType = "";
		this.fileVer = DEFAULT_VERSION;
		this.fileInfo = "[]";
		this.prevSize = 0;
		this.prevVer = DEFAULT_VERSION;
		this.devID = SPInfoUtils.getDeviceID(context);
		this.isSelected = false;
	}

	public static SPAttach createNewAttachment(Context context, String noteID, String originFilePath, String originPreviewPath) throws FileNotFoundException {
		SPAttach attachment = new SPAttach(context, noteID);
		// Both counters start at DEFAULT_VERSION - 1, that is 0, so the increments in
		// createNewVersionOfAttachment make the first version 1.
		attachment.fileVer--;
		attachment.prevVer--;
		return createNewVersionOfAttachment(context, attachment, originFilePath, originPreviewPath);
	}

	/**
	 * This method create copy of given attachment, copy given file, generate a local preview
	 * and upload both: file and preview
	 * @param context - context
	 * @param oldAttachment - attachment from witch will be created new 
	 * @param originFilePath - original file path
	 * @param originPreviewPath - original preview path. If null - original file will be used for preview generation
	 * @return new attachment modified new file metadata (size, modify_time, version) in comparison to given attachment,
	 * 		or null if the file could not be copied
	 * @throws FileNotFoundException if there is no file at originFilePath
	 */
	public static SPAttach createNewVersionOfAttachment (Context context, SPAttach oldAttachment, String originFilePath, String originPreviewPath) throws FileNotFoundException {
		File originFile = new File(originFilePath);
		if (!originFile.exists()) throw new FileNotFoundException("no file for given path: "+originFilePath);
		
		// The clone keeps id, so the new version's paths differ from the old ones only by the
		// bumped version numbers.
		SPAttach newAttachment = oldAttachment.clone();
		// uptade newAttachment file data
		newAttachment.prevVer++;
		newAttachment.fileVer++;
		newAttachment.fileName = originFile.getName();
		newAttachment.fileSize = originFile.length();
		newAttachment.fileContentType = SPFileUtils.getMimeType(context, Uri.fromFile(originFile));
		newAttachment.fileModifyTS = DateTime.msTOts(System.currentTimeMillis());
		EMP.d(LOG_TAG, "fileContentType: "+newAttachment.fileContentType);
		// copy original file 
		String newFilePath = newAttachment.getFilePath(context, VIEW_FILE);
		try {
			SPFileUtils.copy(originFilePath, newFilePath);
		} catch (IOException e1) {
			EMP.e(LOG_TAG, "failed to copy. ", e1);
			return null;
		}
		// generate preview
		newAttachment.generatePreview(context, originPreviewPath, newAttachment.fileContentType);
		// If no preview was written, File.length() on the missing path gives 0.
		newAttachment.prevSize = new File (newAttachment.getFilePath(context, VIEW_1280x1280)).length();
		// upload to server
		newAttachment.syncAttachment(context);
		EMP.d(LOG_TAG, newAttachment.toJson().toString());
		return newAttachment;
	}

	/**
	 * This method generate preview and saves it to the preview path of the current version (prevVer)
	 * @param context
	 * @param originPreviewPath - path that contains original preview image, else uses original file
	 * @param fileContentType - content type of original file
	 * @return false if no preview image could be produced, true otherwise (also when reading or saving failed)
	 */
	public boolean generatePreview(Context context, String originPreviewPath, String fileContentType) {
		String oirginFilePath = getFilePath(context, VIEW_FILE); 
		String newPreviewFilePath = getFilePath(context, VIEW_1280x1280);
		Bitmap previous = null;
		// create preview
		try {
			// A given preview image takes priority; otherwise the preview is rendered from the
			// file at the current fileVer path according to its content type.
			if (originPreviewPath != null) previous = SPImageUtils.makeMaxPreview(originPreviewPath);
			else previous = SPAttach.generatePreviewForFileType(oirginFilePath, fileContentType);
			if (previous != null) SPImageUtils.saveBitmap(newPreviewFilePath, previous, Bitmap.CompressFormat.JPEG, 100);
			else return false;
		} catch (IOException e) {
			// I/O failures are not reported as a missing preview
		} finally {
			// The bitmap is recycled on every exit, including the early false return, because it
			// is only needed until it is saved.
			if (previous != null && !previous.isRecycled()) previous.recycle();
		}
		return true;
	}

	/**
	 * Uploads the file and its preview.
	 */
	public void syncAttachment(Context context) {
		SPSyncManager syncManager = SPSyncManager.getInstance(context);
		// Without an SPSyncManager instance nothing is queued.
		if (syncManager == null) return;
		
		syncManager.postAttachment(this, VIEW_FILE);
		syncManager.postAttachment(this, VIEW_1280x1280);
	}

	public void requestFile(Context context, int view) {
		SPSyncManager syncManager = SPSyncManager.getInstance(context);
		syncManager.getFile(this, view);
	}

	public static Bitmap generatePreviewForFileType(String filePath, String mime) throws IOException {
		Bitmap previewImageBitmap = null;
		// A null mime falls back to detecting the type from the file path.
		final FileChecker.FILE_TYPE fileType = (mime == null) ? FileChecker.getFileType(filePath) : FileChecker.getFileTypeFromMime(mime);
		final FileChecker.MimeType mimeType = new FileChecker.MimeType(mime);
		EMP.d(LOG_TAG, "fileType: "+fileType+", mime: "+mimeType);
		switch (fileType) {
		case AUDIO:
			EMP.d(LOG_TAG, "preview for audio");
			previewImageBitmap = AudioUtils.generateAudioPreview(filePath, mimeType.subType, -1);
			break;
		case IMAGE:
			EMP.d(LOG_TAG, "preview for image");
			previewImageBitmap = SPImageUtils.makeImageMaxPreview(filePath);
			break;
		case VIDEO:
			EMP.d(LOG_TAG, "preview for video");
			previewImageBitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
			break;
		// Types that are not recognised are still tried as images.
		default:
			EMP.d(LOG_TAG, "I don't know what to do with: "+mime+", "+filePath);
			previewImageBitmap = SPImageUtils.makeImageMaxPreview(filePath);
			break;
		}
		return previewImageBitmap;
	}

	@Override
	public JsonObject toJson() {
		// noteID, isSelected and the path cache are not written; parse(JsonArray, String) restores
		// noteID.
		final JsonObject obj = new JsonObject();
		obj.addProperty("ID", id);
		obj.addProperty("title", title);
		obj.addProperty("desc", desc);
		obj.addProperty("file_name", fileName);
		obj.addProperty("file_contentType", fileContentType);
		obj.addProperty("file_size", fileSize);
		obj.addProperty("file_mTS", fileModifyTS);
		obj.addProperty("file_fileUploaded", fileUploaded);
		obj.addProperty("file_ver", fileVer);
		obj.addProperty("file_info", fileInfo);
		obj.addProperty("preview_size", prevSize);
		obj.addProperty("preview_ver", prevVer);
		obj.addProperty("devID", devID);
		obj.addProperty("file_info", fileInfo);
		obj.addProperty("status", status);
		return obj;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	public static SPAttach parse(JsonObject obj) {
		// Every key except status must be present, because get returns null for a missing key and
		// the following getAs call then throws; status keeps 1 when absent.
		SPAttach attach = new SPAttach();
		attach.id = obj.get("ID").getAsString();
		attach.title = obj.get("title").getAsString();
		attach.desc = obj.get("desc").getAsString();
		attach.fileName = obj.get("file_name").getAsString();
		attach.fileContentType = obj.get("file_contentType").getAsString();
		attach.fileSize = obj.get("file_size").getAsLong();
		// Read as an int, which holds a timestamp in seconds.
		attach.fileModifyTS = obj.get("file_mTS").getAsInt();
		attach.fileUploaded = obj.get("file_fileUploaded").getAsInt();
		attach.fileVer = obj.get("file_ver").getAsInt();
		attach.fileInfo = obj.get("file_info").getAsString();
		attach.prevSize = obj.get("preview_size").getAsLong();
		attach.prevVer = obj.get("preview_ver").getAsInt();
		attach.devID = obj.get("devID").getAsString();
		attach.fileInfo = obj.get("file_info").getAsString();
		if (obj.has("status")) attach.status = obj.get("status").getAsInt();
		return attach;
	}

	public static ArrayList<SPAttach> parse (JsonArray arr, String noteID) {
		ArrayList<SPAttach> list = new ArrayList<>();
		for (JsonElement obj : arr) {
			SPAttach attach = parse(obj.getAsJsonObject());
			// The JSON carries no note id, so each parsed attachment takes the caller's.
			attach.noteID = noteID;
			list.add(attach);
		}
		return list;
	}

	@Override
	public SPAttach clone() {
		// isSelected is not copied and the path cache starts empty, so a clone whose versions are
		// bumped afterwards computes its own paths.
		SPAttach newAttach = new SPAttach();
		newAttach.id = this.id;
		newAttach.noteID = this.noteID;
		newAttach.title = this.title;
		newAttach.desc = this.desc;
		newAttach.fileName = this.fileName;
		newAttach.fileSize = this.fileSize;
		newAttach.fileModifyTS = this.fileModifyTS;
		newAttach.fileUploaded = this.fileUploaded;
		newAttach.fileContentType = this.fileContentType;
		newAttach.fileVer = this.fileVer;
		newAttach.fileInfo = this.fileInfo;
		newAttach.prevSize = this.prevSize;
		newAttach.prevVer = this.prevVer;
		newAttach.devID = this.devID;
		newAttach.fileInfo = this.fileInfo;
		newAttach.status = this.status;
		return newAttach;
	}

	/**
	 * desc and isSelected are left out of the comparison; as an overload, this is chosen only when
	 * the argument's static type is SPAttach.
	 */
	public boolean equals(SPAttach attach) {
		return this.fileSize == attach.fileSize
				&& this.fileModifyTS == attach.fileModifyTS
				&& this.fileUploaded == attach.fileUploaded
				&& this.fileVer == attach.fileVer
				&& this.prevSize == attach.prevSize
				&& this.prevVer == attach.prevVer
				&& BNUtils.equals(this.id, attach.id)
				&& BNUtils.equals(this.noteID, attach.noteID)
				&& BNUtils.equals(this.title, attach.title)
				&& BNUtils.equals(this.fileName, attach.fileName)
				&& BNUtils.equals(this.fileSize, attach.fileSize)
				&& BNUtils.equals(this.fileContentType, attach.fileContentType)
				&& BNUtils.equals(this.fileInfo, attach.fileInfo)
				&& BNUtils.equals(this.devID, attach.devID)
				&& BNUtils.equals(this.status, attach.status);
	}

	public String getFileExtension() {
		// Takes the subtype after the slash, so image/png gives .png.
		return "." + fileContentType.split("/")[1];
	}

	public FileChecker.FILE_TYPE getAttachmentType() {
		return FileChecker.getFileTypeFromMime(fileContentType);
	}

	public String getFilePath(Context context, int view) {
		final SPAuthManager manager = SPAuthManager.getInstance(context);
		// VIEW_FILE uses fileVer and all other views use prevVer; the root is the user directory
		// held by SPAuthManager.
		int version = (view == VIEW_FILE) ? fileVer : prevVer;
		final String filePath = SPFileUtils.makeAbsolutelyPath(manager.userDir, id, view, version);
		return filePath;
	}

	private void makeRelativePath(int view) {
		int version;
		switch (view) {
		case VIEW_FILE:
			version = fileVer;
			break;

		default:
			version = prevVer;
			break;
		}
		final String path = SPFileUtils.makeRelativePath(id, view, version);
		relativePath[getRelativePathIndex(view)] = path;
	}

	public String getRelativePath(int view) {
		int index = getRelativePathIndex(view);
		// Filled lazily; the cached value keeps the version that was in effect at the first
		// request for that view.
		if (relativePath[index] == null) makeRelativePath(view);
		return relativePath[index];
	}

	private int getRelativePathIndex(int view) {
		int index;
		switch (view) {
		case VIEW_FILE:
			index = 0;
			break;
		case VIEW_1280x1280:
			index = 1;
			break;
		case VIEW_250x250:
			index = 2;
			break;
		// VIEW_125x125 and any unrecognised view share slot 3.
		default:
			index = 3;
			break;
		}
		return index;
	}

	public String getHumanReadableFileSize() {
		final int unit = 1024;
		String result;
		if (fileSize < unit) result = fileSize + " B";
		else {
			// exp is the largest power of 1024 not above fileSize. For 1536 bytes,
			// log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is k and the result is
			// 1.5 kB, formatted in the default locale.
			int exp = (int) (Math.log(fileSize ) / Math.log(unit));
			// The index is exp - 1 because sizes below 1024 were handled above.
			String pre = ("kMGTPE").charAt(exp-1) + "";
			result = String.format(Locale.getDefault(), "%.1f %sB", fileSize / Math.pow(unit, exp), pre);
		}
		return result;
	}
}
