package ru.selrotor.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import ru.bossnote.R;
import ru.selrotor.filebrowser.FileChecker;

public class BitmapPreview {

	private static final int PREV_SIZE = 100;
	public static final String URI_PREFIX = "file://";

	private static final boolean allowPreview = false;

	/**
	 * Returns true when FileChecker classifies the file as IMAGE and its display is handed to
	 * imageLoader. For any other type it sets the placeholder drawable directly on the view and
	 * returns false.
	 */
	public static boolean createPreview(File file, ImageView mIcon_IV, ImageLoader imageLoader, Context context) {
		boolean noResorse = true;
		
		switch (FileChecker.getFileType(file)) {
		case IMAGE:
			imageLoader.displayImage(URI_PREFIX + file.getAbsolutePath(), mIcon_IV);
			noResorse = true;
			break;
		default:
			mIcon_IV.setImageResource(R.drawable.attachment_nofile);
			noResorse = false;
			break;
		}
		
		return noResorse;
	}

	/**
	 * Returns the PREV_SIZE square placeholder whatever the URI holds. A malformed or non-file URI
	 * is only printed and does not change the return.
	 */
	public static Bitmap createPreview(Uri fileUri, Context context) {
		URI uri;
		File file = null;
		try {
			uri = new URI(fileUri.toString());
			file = new File(uri);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e2) {
			e2.printStackTrace();
		}
		
		return makeUnsupportedFilePreview(context, PREV_SIZE, PREV_SIZE);
	}
	

	/*
	 * Draw resource
	 */
	public static Bitmap makeUnsupportedFilePreview(Context context, int width, int height) {
		return makeAnyPreviewFromDrawables(context, width, height, R.drawable.attachment_nofile);
	}

	

	/**
	 * Make a scaled bitmap from the drawable resource with the given id.
	 */
	private static Bitmap makeAnyPreviewFromDrawables(Context context, int width, int height,int drawableID) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableID);
		Bitmap scaledBm = Bitmap.createScaledBitmap(bm	, width, height, true);
		// The full-size decoded resource is recycled once scaling is done, because only the scaled
		// copy is returned.
		bm.recycle();
		return scaledBm;
	}
}
