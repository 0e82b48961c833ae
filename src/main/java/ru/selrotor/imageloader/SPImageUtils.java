/*
 * Static helpers that decode image files into bitmaps, measure and save them, read and write EXIF
 * orientation, and build two kinds of preview: a max preview whose longest side is capped at
 * MAX_PREV_SIDE_LIMIT and a square small preview. The path-based methods first read bounds or
 * decode through loadBitmap, then pass the bitmap to the matching scaleTo method.
 * makeImageMaxPreview also rotates the result to match the EXIF orientation. Calls share no state;
 * only the constants live at class level.
 */
package ru.selrotor.imageloader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import ru.selrotor.files.SPFileUtils;
import ru.selrotor.ticket.SPLog;

public class SPImageUtils {

    public static final String TAG = SPImageUtils.class.getSimpleName();

    /**
     * Fraction of the longer side kept in scaleToSmallPreview when an image is too elongated.
     */
    public static final double SCALE_PERCENT = 0.8;
    /**
     * Compared with an integer long-to-short side ratio, so only ratios of 2 or more exceed it.
     */
    public static final double MAX_ALLOW_RATIO = 1.5;
    public static final int SMALL_250_PREV_SIDE = 250;
    public static final int SMALL_125_PREV_SIDE = 125;
    /**
     * Longest side allowed for a max preview. It is used both to pick the decode sample size and
     * as the final scale target.
     */
    public static final int MAX_PREV_SIDE_LIMIT = 1280;

    @TargetApi(12)
	public static int getBitmapSize(Bitmap bitmap) {		
		// getByteCount exists from API 12; on older releases the row stride times the height gives
		// the size of the pixel buffer.
		int size = Build.VERSION.SDK_INT >= 12 ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
        SPLog.d(TAG, "getBitmapSize size = " + size, false);
		return size;
	}	

	public static Bitmap loadBitmap(String path, int inSampleSize, Bitmap.Config config) throws IOException {
		SPLog.d(TAG, "LOAD IMAGE (" + path + " ) iss: " + inSampleSize, false);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false; // Decode bitmap with inSampleSize set
		options.inPreferredConfig = config;
		// inScaled false stops the decoder from applying density scaling, so inSampleSize is the
		// only reduction.
		options.inScaled = false;

		FileInputStream fis = new FileInputStream(path);

		Bitmap bmp = null;

		// The stream is closed even when decoding throws. A file the decoder cannot read yields
		// null rather than an exception, so callers must check the result.
		try {
			bmp = BitmapFactory.decodeStream(fis, null, options);
		} finally {
			fis.close();
		}
		
		SPLog.d(TAG, "LOAD IMAGE (" + path + " ) SUCCESS = " + (bmp != null), false);

		return bmp;
	}	
	
	public static BitmapFactory.Options getBitmapOptions(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decode: the decoder fills outWidth and outHeight without allocating pixels,
		// which lets makeMaxPreview pick a sample size cheaply.
		options.inJustDecodeBounds = true;

		FileInputStream fis = new FileInputStream(path);	
		try {
			BitmapFactory.decodeStream(fis, null, options);
			SPLog.d(TAG, "getImageResolution path = " + path + " w = " + options.outWidth + " h = " + options.outHeight, false);
		} finally {
			fis.close();
		}
		
		return options;
	}

	public static File saveBitmap(String path, Bitmap preview, Bitmap.CompressFormat cf, int quality) throws IOException {
		SPLog.d(TAG, "saveBitmap path: " + path + " quality: " + quality, false);
		// The file comes from SPFileUtils.createFile, and the stream is closed even if compress
		// throws.
		File file = SPFileUtils.createFile(path);
		FileOutputStream os = new FileOutputStream(file);
		try {
			preview.compress(cf, quality, os);
		} finally {
			os.close();
		}
		return file;
	}

    public static int getOrientationDegreeFromExif(String imagePath) {
        ExifInterface ei = null;
        int orientDegree = 0;
        try {
            ei = new ExifInterface(imagePath);
            // A missing tag defaults to ORIENTATION_NORMAL. Mirrored and transposed codes fall
            // through the switch and leave 0 degrees.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientDegree = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    orientDegree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientDegree = 180;
                    break;
            }
        } catch (IOException e) {
            // An unreadable file is logged and treated as unrotated, so callers get 0 instead of
            // an exception.
            SPLog.x(TAG, "Unable to get image exif orientation", e, false);
        }
        SPLog.d(TAG, "getOrientationDegreeFromExif: " + imagePath, false);
        return orientDegree;
    }

    public static Bitmap rotate(int orient, Bitmap bmp) {
        SPLog.d(TAG, "rotate orient " + orient, false);
        Matrix matrix = new Matrix();
        // Rotating about the origin and letting createBitmap compute the output bounds gives a new
        // bitmap; for 90 and 270 its width and height are swapped. Filtering is on to smooth the
        // resampling.
        matrix.postRotate(orient);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        return rotatedBitmap;
    }
	
	public static int getOrientation(String path) throws IOException {
		// Unlike getOrientationDegreeFromExif, this returns the raw EXIF orientation code rather
		// than degrees, and it lets IOException propagate.
		ExifInterface exif = new ExifInterface(path);
		int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		SPLog.d(TAG, "getOrientation path = " + path + " orient = " + orient, false);
		return orient;
	}

	public static void setOrientation(String path, int orient) throws IOException {
		SPLog.d(TAG, "setOrientation path = " + path + " orient = " + orient, false);
		ExifInterface exif = new ExifInterface(path);
		// orient must be an EXIF orientation code, not degrees. saveAttributes writes the changed
		// tag back to the file.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orient));
		exif.saveAttributes();
	}

    public static Bitmap scaleToMaxPreview(Bitmap srcBmp) {
        int sw = srcBmp.getWidth();
        int sh = srcBmp.getHeight();
        Bitmap dstBmp = srcBmp;
        int roSide = sw > sh ? sw : sh;
        // A bitmap already within the limit is returned as the same instance, so callers cannot
        // assume they get a copy.
        if(roSide > MAX_PREV_SIDE_LIMIT) {
            // Both sides use one factor so the aspect ratio is kept: for 4000x3000, scale = 0.32,
            // giving 1280x960.
            double scale = (double)MAX_PREV_SIDE_LIMIT / (double)roSide;
            int dw = (int)((double)sw * scale);
            int dh = (int)((double)sh * scale);
            SPLog.d(TAG, "scaleToMaxBitmap sw:" + sw + " sh:" + sh + " dw:" + dw + " dh:" + dh, false);
            dstBmp = Bitmap.createScaledBitmap(srcBmp, dw, dh, false);
        }
        return dstBmp;
    }

    public static Bitmap makeMaxPreview(Bitmap srcBmp) {
        SPLog.d(TAG, "makeMaxPreview", false);
        Bitmap dstBmp = scaleToMaxPreview(srcBmp);
        return dstBmp;
    }

    public static Bitmap makeMaxPreview(String srcPath) throws IOException {
        SPLog.d(TAG, "makeMaxPreview srcPath = " + srcPath, false);
        BitmapFactory.Options options = getBitmapOptions(srcPath);
        int rw = options.outWidth;
        int rh = options.outHeight;
        int rwh = (rw > rh ? rw : rh);
        // Integer division gives a coarse sample size. For 4000x3000, iss = 3, which the decoder
        // rounds down to a power of two, so it decodes 2000x1500 and scaleToMaxPreview finishes at
        // 1280x960. For images under 1280, iss is 0, which the decoder treats as 1.
        int iss = rwh / MAX_PREV_SIDE_LIMIT;
        SPLog.d(TAG, " rw:" + rw + " rh:" + rh + " iss:" + iss, false);
        Bitmap srcBmp = loadBitmap(srcPath, iss, Bitmap.Config.ARGB_8888);
        Bitmap dstBmp = srcBmp == null ? null : scaleToMaxPreview(srcBmp);
        return dstBmp;
    }

    public static Bitmap makeImageMaxPreview(String path) throws IOException {
        Bitmap bitmap = makeMaxPreview(path);
        if (bitmap == null) return null;
        // Rotation comes after scaling, so the smaller bitmap is the one rotated. The tag is read
        // from the file because the decoded bitmap carries no orientation.
        int orient = SPImageUtils.getOrientationDegreeFromExif(path);
        Bitmap rotatedBitmap = SPImageUtils.rotate(orient, bitmap);
        return rotatedBitmap;
    }

    public static Bitmap scaleToSmallPreview(Bitmap srcBmp, int sideLength) {
        SPLog.d(TAG, "scaleToSmallPreview sideLength = " + sideLength, false);

		int sw = srcBmp.getWidth();
		int sh = srcBmp.getHeight();
		int maxSide = sw > sh ? sw : sh;
		int minSide = sw < sh ? sw : sh;
		// Integer division: 3000x1000 gives 3 and takes the pre-scale branch, while 1500x1000
		// gives 1 and skips it.
		int ratio = maxSide / minSide;
		SPLog.d(TAG, "ratio = " + ratio, false);
		if(ratio > MAX_ALLOW_RATIO) {
			int aw = sw;
			int ah = sh;
			// Only the longer side is shrunk by SCALE_PERCENT, so the centred crop below keeps
			// more of the image's length: 3000x1000 becomes 2400x1000.
			if(sw > sh) {
				aw = (int)((double)sw * SCALE_PERCENT);
			}
			else {
				ah = (int)((double)sh * SCALE_PERCENT);
			}
			SPLog.d(TAG, "sw:" + sw + " sh:" + sh + " aw:" + aw + " ah:" + ah, false);
			srcBmp = Bitmap.createScaledBitmap(srcBmp, aw, ah, false);
		}

		int bw = srcBmp.getWidth();
		int bh = srcBmp.getHeight();
		int x = 0;
		int y = 0;
		// minSide comes from the unscaled bitmap and still fits, because scaling touched only the
		// longer side. The crop is centred: for 2400x1000, x = 700 and the square is 1000x1000.
		int squareSide = minSide;
		if(bw > bh) {
			x = (bw - squareSide) / 2; 
		} 
		else {
			y = (bh - squareSide) / 2; 
		}
		SPLog.d(TAG, "squareSide = " + squareSide + " x:" + x + " y:" + y, false);
		Bitmap cropedBmp = Bitmap.createBitmap(srcBmp, x, y, squareSide, squareSide);
		// The square is resized to sideLength by sideLength without filtering.
		Bitmap destBmp = Bitmap.createScaledBitmap(cropedBmp, sideLength, sideLength, false);
		return destBmp;
	}

    public static Bitmap makeSmallPreview(Bitmap srcBmp, int sideLength) throws IOException {
		SPLog.d(TAG, "makeSmallPreview sideLength = " + sideLength, false);
		Bitmap dstBmp = scaleToSmallPreview(srcBmp, sideLength);
        return dstBmp;
	}

    public static Bitmap makeSmallPreview(String srcPath, int sideLength) throws IOException {
        SPLog.d(TAG, "makeSmallPreview srcPath = " + srcPath + " sideLength = " + sideLength, false);
		// Decoded at full resolution (sample size 1), so the whole image is in memory before
		// cropping.
		Bitmap srcBmp = loadBitmap(srcPath, 1, Bitmap.Config.ARGB_8888);		
		return srcBmp == null ? null : scaleToSmallPreview(srcBmp, sideLength);		
	}

    public static Bitmap decodeMutableBitmapFromPath(Context ctx, String path) {
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Asks the decoder for a mutable bitmap directly. If it still returns an immutable one,
        // convertToMutable copies it through a temp file.
        bitmapOptions.inMutable = true;
        bitmapOptions.inScaled = false;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path, bitmapOptions);
        if(bitmap != null && !bitmap.isMutable()) {
            bitmap = convertToMutable(ctx, bitmap);
        }
        return bitmap;
    }

    /**
     * The pixels are copied to a memory-mapped temp file in the cache directory, and the input is
     * recycled. A new bitmap of the same size and config, which is mutable, is then filled back
     * from that mapping. Callers must not use imgIn after this call. Any exception returns null,
     * and the finally block deletes the temp file on every exit.
     */
    public static Bitmap convertToMutable(Context ctx, Bitmap imgIn) {
        int width = imgIn.getWidth();
        int height = imgIn.getHeight();
        Bitmap.Config type = imgIn.getConfig();
        Bitmap bitmap = null;
        File outputFile = null;
        File outputDir = ctx.getCacheDir();
        try {
            outputFile = File.createTempFile(
                    Long.toString(System.currentTimeMillis()),
                    null,
                    outputDir);
            outputFile.deleteOnExit();
            RandomAccessFile randomAccessFile = new RandomAccessFile(outputFile, "rw");
            FileChannel channel = randomAccessFile.getChannel();

            MappedByteBuffer map = channel.map(
                    FileChannel.MapMode.READ_WRITE,
                    0,
                    imgIn.getRowBytes() * height);

            imgIn.copyPixelsToBuffer(map);
            imgIn.recycle();
            // The input is recycled before the copy is allocated, so both pixel buffers are not on
            // the heap at once. The buffer position is then rewound because copyPixelsToBuffer
            // advanced it to the end.
            bitmap = Bitmap.createBitmap(width, height, type);
            ((Buffer) map).position(0);
            bitmap.copyPixelsFromBuffer(map);
            channel.close();
            randomAccessFile.close();
            outputFile.delete();
        } catch (Exception e) {
            return null;
        } finally {
            if (outputFile != null)
                outputFile.delete();
        }
        return bitmap;
    }

}
