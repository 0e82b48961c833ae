/*
 * Manages attachment files for notes. It copies or moves a source file into the per-user
 * attachment folder, writes a JPEG preview of at most 1280x1280, and asks SPSyncManager to post
 * each stored view with a version number. SPAttach supplies the id, versions and original-file
 * path, SPFileUtils builds the preview paths from authMgr.userDir, and SPImageUtils scales,
 * rotates and saves bitmaps. The instance lives in SPApplication and is fetched through
 * getInstance. The static helpers compute folder paths and delete attachment folders.
 */
package ru.selrotor.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import params.Ant;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPHelper;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.filebrowser.FileChecker;
import ru.selrotor.imageloader.SPImageUtils;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.sync.SPSyncManager;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.DateTime;

public class SPFileManager {

    /** Layers constants */
    public static final int VIEW_FILE = 1;           //оригинальный файл
    /**
     * View ids double as file names inside an attachment folder: getViewUri turns view 2 into
     * .../attachments/<id>/2.spdata.
     */
    public static final int VIEW_1280x1280 = 2;      //максимальное приближение
    public static final int VIEW_250x250 = 4;        //просмотр иконок (для размера в сеточке по 250)
    public static final int VIEW_125x125 = 8;        //просмотр в сеточке по 125 (средней)

    private static final String TAG = SPFileManager.class.getSimpleName();

    public static final String ICON_CONTENT_TYPE = "image/png";
    public static final String PRIVIEW_CONTENT_TYPE = "image/jpeg";

    /**
     * Asset subfolder holding the <extension>.png icons that getIcon reads.
     */
    public static final String ICONS_FOLDER = "icons";

    SPSyncManager syncMgr;
    SPAuthManager authMgr;
    /**
     * Used by getIcon for assets and by getViewUri to look up the user id and the root folder.
     */
    Context ct;

    /**
     * Returns the instance stored in SPApplication.fileMgr. A cast failure throws
     * ClassCastException if the application context is not an SPApplication.
     */
    public static SPFileManager getInstance(Context ct) {
        SPApplication app = (SPApplication) ct.getApplicationContext();
        return app.fileMgr;
    }

    public SPFileManager(Context ct, SPAuthManager authMgr, SPSyncManager syncMgr) {
        this.syncMgr = syncMgr;
        this.authMgr = authMgr;
        this.ct = ct;
    }

    /**Method for attaching file to the note.
     * Copies the file into the attachment folder and posts it with view id 1 (original file);
     * optionally creates and posts a max preview with view id 2.
     * Returns null if the original file does not exist.
     * @throws IOException */

    @Deprecated
    public SPAttach attach(Context ct, String noteID, String filePath, boolean makeMaxPreview, SPAttach attach) throws IOException {
        SPLog.d(TAG, "attach file", false);

        //init|update attach;
        if (attach == null) {
            // create attach
            attach = new SPAttach(ct, noteID);

        } else {
            // Re-attaching over an existing SPAttach bumps both versions. The posts below and the
            // preview path then use the new numbers.
            attach.fileVer++;
            attach.prevVer++;
        }

        File file = new File (filePath);
        // Checked after the version bump but before anything is copied or posted. For a missing
        // source, a passed-in attach keeps its incremented versions, yet nothing is stored.
        if( !file.exists() ) {
            SPLog.e(TAG, "Original file not found: "+file.getPath(), false);
            return null;
        } else {
            attach.fileName = file.getName();
            attach.fileSize = file.length();
            // getting link on absolute path of file
            attach.fileContentType = SPFileUtils.getMimeType(ct, Uri.fromFile(file));
            Ant.d(TAG, "contentType = " + attach.fileContentType);
            // path string to apply to user dir
            String attachFilePath = attach.getFilePath(ct, VIEW_FILE);
            // copy file to project dircetory
            SPFileUtils.copy (filePath, attachFilePath);
            Ant.d(TAG, "attachPath : " + attachFilePath + "\n filePath :" + filePath);
            // post file to note
            syncMgr.postFile(noteID, attach.id, VIEW_FILE, attach.fileVer, attach.fileName, attach.fileContentType);

            // The type comes from the source file, which still exists because it was copied rather
            // than moved.
            FileChecker.FILE_TYPE fileType = FileChecker.getFileType(file);
            Log.d(TAG, "filetpe = " + fileType);

            // Computed for both branches. When makeMaxPreview is false nothing is written here,
            // and the existence log below reports false.
            String attachMaxPrevPath = SPFileUtils.makeAbsolutelyPath(authMgr.userDir, attach.id, VIEW_1280x1280, attach.prevVer);
            switch (fileType) {
                case IMAGE:
                    if(makeMaxPreview){
                        // The preview is decoded from the source and then rotated by the EXIF
                        // orientation degree, so the saved JPEG is stored upright.
                        Bitmap maxPreviewBmp = SPImageUtils.makeMaxPreview(filePath);
                        int orientation = SPImageUtils.getOrientationDegreeFromExif(filePath);
                        SPLog.d(TAG, "orientation = " + orientation, false);
                        Bitmap rotatedMaxPreviewBmp = SPImageUtils.rotate(orientation, maxPreviewBmp);
                        SPImageUtils.saveBitmap(attachMaxPrevPath, rotatedMaxPreviewBmp,  Bitmap.CompressFormat.JPEG, 100);
                        // Both bitmaps are freed only after saveBitmap has written the JPEG.
                        rotatedMaxPreviewBmp.recycle();
                        maxPreviewBmp.recycle();
                        syncMgr.postFile(noteID, attach.id, VIEW_1280x1280, attach.prevVer, attach.fileName, attach.fileContentType);
                    }
                    break;

                default:
                    if(makeMaxPreview){
                        // Non-image files get the placeholder drawable scaled to 1280x1280 as
                        // their max preview.
                        Bitmap  maxPrevBmp = BitmapPreview.makeUnsupportedFilePreview(ct, 1280, 1280);
                        SPImageUtils.saveBitmap(attachMaxPrevPath, maxPrevBmp, Bitmap.CompressFormat.JPEG, 100);
                        maxPrevBmp.recycle();
                        syncMgr.postFile(noteID, attach.id, VIEW_1280x1280, attach.prevVer, attach.fileName, attach.fileContentType);
                    }
            }

            File fileMaxPreview = new File(attachMaxPrevPath);

            boolean bbbb = fileMaxPreview.exists();
            SPLog.d(TAG, "fileMaxPreview: "+attachMaxPrevPath+" "+attach.id+" exists = "+bbbb, false);
        }
       return attach;
    }

    /**
     * Attaches a photo. Unlike attach, it always creates a new SPAttach and moves the source
     * instead of copying it. Both views are posted as version 1, and the title and modify
     * timestamp are taken from the file name.
     */
    public SPAttach attachPhoto(Context ct, String noteID, String filePath, boolean makeMaxPreview) throws IOException {
        SPLog.d(TAG, "attach file", false);

        // create attach
        SPAttach attach = new SPAttach(ct, noteID);

        File file = new File (filePath);
        if( !file.exists() ) {
            SPLog.e(TAG, "Original file not found: "+file.getPath(), false);
            return null;
        } else {
            // Keeps the text after the last '/' up to and including the last '.'. If the name has
            // no dot, the end index becomes 0, and substring throws
            // StringIndexOutOfBoundsException whenever the start index is above 0.
            String timestampInFileName = filePath.substring(filePath.lastIndexOf('/')+1, filePath.lastIndexOf('.')+1);
            Ant.d(TAG, "timestamp in photopath = " + timestampInFileName);
            // parse reads only the leading characters it needs, so the trailing dot is ignored. A
            // name that does not begin in yyyyMMdd_HHmmss form falls back to the current time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            long timestamp = System.currentTimeMillis();
            try {
                Date res =  sdf.parse(timestampInFileName);
                timestamp = Long.valueOf(res.getTime());
            } catch (ParseException e) {
                timestamp  = System.currentTimeMillis();
                e.printStackTrace();
            }
            attach.fileName = file.getName();
            // The title is the localized photo string followed by the timestamp in milliseconds.
            attach.title = ct.getResources().getString(R.string.photo) + String.valueOf(timestamp);
            attach.fileSize = file.length();
            // getting link on absolute path of file
            attach.fileContentType = SPFileUtils.getMimeType(ct, Uri.fromFile(file));
            // setttin modify timestamp in sec from epoch
            attach.fileModifyTS = DateTime.msTOts(timestamp);
            Ant.d(TAG, "contentType = " + attach.fileContentType);
            // path string to apply to user dir
            String attachFilePath = attach.getFilePath(ct, VIEW_FILE);
            // move file to project dircetory
            boolean result = SPFileUtils.move(file, new File(attachFilePath));
            // The move result is only logged, and posting goes ahead even when it is false.
            Ant.d(TAG, "file path after rename = " + file.getAbsolutePath() + "w result = " + result);
            Ant.d(TAG, "attachPath : " + attachFilePath + "\n filePath :" + filePath);

            // post file to note
            syncMgr.postFile(noteID, attach.id, VIEW_FILE, 1, attach.fileName, attach.fileContentType);

            FileChecker.FILE_TYPE fileType = FileChecker.getFileType(file);
            Log.d(TAG, "filetpe = " + fileType);

            // Uses prevVer as the SPAttach constructor left it, while the posts here send a
            // literal 1.
            String attachMaxPrevPath = SPFileUtils.makeAbsolutelyPath(authMgr.userDir, attach.id, VIEW_1280x1280, attach.prevVer);

            if(makeMaxPreview){
                // Built from attachFilePath because, after a successful move, the file no longer
                // exists at the original filePath.
                Bitmap maxPreviewBmp = SPImageUtils.makeMaxPreview(attachFilePath);
                int orientation = SPImageUtils.getOrientationDegreeFromExif(attachFilePath);
                SPLog.d(TAG, "orientation = " + orientation, false);
                Bitmap rotatedMaxPreviewBmp = SPImageUtils.rotate(orientation, maxPreviewBmp);
                SPImageUtils.saveBitmap(attachMaxPrevPath, rotatedMaxPreviewBmp,  Bitmap.CompressFormat.JPEG, 100);
                rotatedMaxPreviewBmp.recycle();
                maxPreviewBmp.recycle();
                syncMgr.postFile(noteID, attach.id, VIEW_1280x1280, 1, attach.fileName, attach.fileContentType);
            }

            File fileMaxPreview = new File(attachMaxPrevPath);

            boolean bbbb = fileMaxPreview.exists();
            SPLog.d(TAG, "fileMaxPreview: "+attachMaxPrevPath+" "+attach.id+" exists = "+bbbb, false);
        }
        return attach;
    }


    /**
     * Calls the deprecated attach with no preview of its own, then builds the max preview from the
     * separate previewPath image. Returns null when the source file is missing.
     */
    public SPAttach attach(Context ct, String noteID, String filePath, String previewPath, SPAttach attach) throws IOException {
        SPLog.d(TAG, "attach file and max preview", false);
        //init|update attach;

        attach = attach(ct, noteID, filePath, false, attach);
        if (attach == null) {
            return null;
        }

        // create preview max 1280x1280
        Bitmap bmp = SPImageUtils.makeMaxPreview(previewPath);
        // save preview file
        String attachMaxPrevPath = SPFileUtils.makeAbsolutelyPath(authMgr.userDir, attach.id, VIEW_1280x1280, attach.prevVer);
        // The returned File supplies prevSize. Unlike the image branch of attach, this preview is
        // not rotated by EXIF.
        File file = SPImageUtils.saveBitmap(attachMaxPrevPath, bmp,  Bitmap.CompressFormat.JPEG, 100);
        bmp.recycle();
        //post preview file
        syncMgr.postFile(noteID, attach.id, VIEW_1280x1280, attach.prevVer, attach.fileName, attach.fileContentType);
        attach.prevSize = file.length();
        return attach;
    }


    /**
     * Attach preview of provided bitmap to note with attach
     * @return path of the saved preview file
     */
    public String attachPreview(Context ct, SPAttach attachment, Bitmap initialBmp) throws IOException {
        // create preview size 1280x1280 = max_preview_size
        Bitmap bmp = SPImageUtils.makeMaxPreview(initialBmp);
        // update version
        attachment.prevVer++;
        // save preview file
        String attachMaxPrevPath = SPFileUtils.makeAbsolutelyPath(authMgr.userDir, attachment.id, VIEW_1280x1280, attachment.prevVer);
        // The path uses the already incremented prevVer, so an attachment entering with prevVer 3
        // has its preview written and posted as version 4.
        File file = SPImageUtils.saveBitmap(attachMaxPrevPath, bmp,  Bitmap.CompressFormat.JPEG, 100);
        attachment.prevSize = file.length();
        bmp.recycle();
        //post file to server
        syncMgr.postFile(attachment.noteID, attachment.id, VIEW_1280x1280, attachment.prevVer, attachment.fileName, attachment.fileContentType);
        return attachMaxPrevPath;
    }

    /**
     * Works like attachPreview but posts nothing. The .spdata suffix from makeAbsolutelyPath is
     * replaced with .jpg, and prevVer is still incremented on every call.
     */
    public String saveToFile(Context ct, SPAttach attachment, Bitmap initialBmp) throws IOException {
        // create preview size 1280x1280 = max_preview_size
        Bitmap bmp = SPImageUtils.makeMaxPreview(initialBmp);
        // update version
        attachment.prevVer++;
        // save preview file
        String attachMaxPrevPath = SPFileUtils.makeAbsolutelyPath(authMgr.userDir, attachment.id, VIEW_1280x1280, attachment.prevVer).replace(".spdata", ".jpg");
        File file = SPImageUtils.saveBitmap(attachMaxPrevPath, bmp,  Bitmap.CompressFormat.JPEG, 100);
        attachment.prevSize = file.length();
        bmp.recycle();
        return attachMaxPrevPath;
    }



    /**
     * Reads the view-2 file that getFilePath returns and saves the scaled result to the path for
     * the current prevVer, without incrementing it. It then posts the preview and the original,
     * both as version 1.
     */
    public void generatePreviewsForAttachment(Context context, SPAttach attachment, String noteId) throws IOException {
        SPLog.d(TAG, "attach file and max preview", false);

        Bitmap bmp = SPImageUtils.makeMaxPreview(attachment.getFilePath(context, VIEW_1280x1280));
        // save preview file
        String attachMaxPrevPath = SPFileUtils.makeAbsolutelyPath(authMgr.userDir, attachment.id, VIEW_1280x1280, attachment.prevVer);
        File file = SPImageUtils.saveBitmap(attachMaxPrevPath, bmp, Bitmap.CompressFormat.JPEG, 100);
        bmp.recycle();
        //post preview file
        syncMgr.postFile(noteId, attachment.id, VIEW_1280x1280, 1, attachment.fileName, attachment.fileContentType);

        attachment.prevSize = file.length();
        // The original is posted after the preview and is not rewritten first.
        syncMgr.postFile(noteId, attachment.id, VIEW_FILE, 1, attachment.fileName, attachment.fileContentType);
    }





    /**
     * Deletes each attachment's whole folder in list order. A null list throws
     * NullPointerException.
     */
    public void removeAttachFiles(Context ct, List<String> attachIdList) {
        for (String id : attachIdList) {
            removeAttachFiles(ct, id);
        }
    }

    /**
     * Removes the folder given by getAttachDirPath for the current user. The delete status is only
     * logged, so a missing folder is not reported to callers.
     */
    public static void removeAttachFiles(Context ct, String attachID) {
        File file = new File (getAttachDirPath(ct, attachID));
        boolean deleteStatus = SPFileUtils.delete(file);
        Log.e(TAG, "deleteStatus = " + deleteStatus);
    }

    // Icon from assets for the extension, "default" if none exists
    Bitmap getIcon(String fileExtension) throws IOException {

        // jpeg and docx reuse the jpg and doc icons. Every other extension is matched exactly as
        // passed, including case.
        if (fileExtension.equals("jpeg")) {
            fileExtension = "jpg";
        } else if (fileExtension.equals("docx")) {
            fileExtension = "doc";
        }

        String[] result = ct.getAssets().list(ICONS_FOLDER);
        // Falls back to default.png when no <ext>.png is listed, e.g. "zip" with no zip.png in the
        // folder gives default.png.
        String iconName = (Arrays.asList(result).contains(fileExtension + ".png") ? fileExtension : "default") + ".png";
        InputStream is = ct.getAssets().open(ICONS_FOLDER +  File.separator + iconName);
        Bitmap bmp = BitmapFactory.decodeStream(is);

        return bmp;
    }

    /**
     * Builds <root>/users/<userID>/attachments/<attachID> from the stored user id and the app root
     * folder. removeAttachFiles deletes this same folder.
     */
    public static String getAttachDirPath(Context ct, String attachID) {
        String userID = SPHelper.getUserID(ct);
        String root = SPInfoUtils.getRootFolder(ct).toString();

        StringBuilder b = new StringBuilder();
        b.append(root).append("/users/").append(userID).append("/attachments/").append(attachID);

        return b.toString();
    }

    public String getViewUri(String attachID, int viewID) {
        String userID = SPHelper.getUserID(ct);
        String root = SPInfoUtils.getRootFolder(ct).getPath();

        StringBuilder b = new StringBuilder();
        b.append(BitmapPreview.URI_PREFIX);
        b.append(root).append("/users/").append(userID).append("/attachments/").append(attachID).append("/").append(viewID).append(".spdata");

        return b.toString();
    }

    /**
     * Only the first id in the list is used. A null or empty list yields null.
     */
    public String getViewUri(Context ct, List<String> attachIdList, int viewID){
        String uri = null;
        if (attachIdList != null && attachIdList.size() > 0) {
            String attachID = attachIdList.get(0);
            uri = getViewUri(attachID, viewID);
        }
        return uri;
    }
}
