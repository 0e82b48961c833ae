/*
 * Decodes the image at the path given by openMe and lets the user draw red strokes on a mutable
 * copy of it inside PaintView. The save button writes that copy as a JPEG into the cache folder
 * and returns the file's path. PaintView maps each touch from view to image coordinates, so
 * strokes land in the bitmap's own pixels at any zoom. The saved file keeps the image's full size.
 */
package ru.selrotor.paint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.bossnote.R;

/**
 * Shows an image, draws strokes on it by touch and saves the result as a new JPEG; the result
 * intent carries its path under "filePath".
 */
public class PaintActivity extends Activity implements View.OnClickListener {

	public static final String KEY_FILE_PATH = "filePath";

	private PaintView paintView;

	public static void openMe(Activity activity, String imagePath, int requestCode) {
		Intent intent = new Intent(activity, PaintActivity.class);
		intent.putExtra(KEY_FILE_PATH, imagePath);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap source = BitmapFactory.decodeFile(getIntent().getStringExtra(KEY_FILE_PATH));
		// A missing or undecodable file gives null, and the screen closes with a message.
		if (source == null) {
			Toast.makeText(this, R.string.failed_open, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Drawing needs a mutable bitmap, so the decoded one is copied as ARGB_8888.
		paintView = new PaintView(this, source.copy(Bitmap.Config.ARGB_8888, true));
		Button save = new Button(this);
		save.setText(R.string.media_save);
		save.setOnClickListener(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 lets the view take all the space the button leaves.
		root.addView(paintView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(save, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	@Override
	public void onClick(View v) {
		// The name holds the current time in ms, so each save makes a new file.
		File out = new File(getCacheDir(), "paint_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				// JPEG at quality 90 of 100.
				paintView.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				// The stream is closed even when compress throws; a failing close also ends in the
				// toast.
				fos.close();
			}
		} catch (IOException e) {
			// On failure no result is set and the screen stays open.
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(KEY_FILE_PATH, out.getAbsolutePath()));
		finish();
	}

	/**
	 * The image fitted into the view; each touch stroke is drawn into the image itself.
	 */
	static class PaintView extends View {
		/**
		 * The mutable image: the canvas draws into it and onClick saves it.
		 */
		final Bitmap bitmap;
		private final Canvas canvas;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * toView fits the image into the view and toImage is its inverse; onSizeChanged sets both.
		 */
		private final Matrix toView = new Matrix();
		private final Matrix toImage = new Matrix();
		private final Path path = new Path();

		PaintView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			this.canvas = new Canvas(bitmap);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			// The stroke is 1% of the image width, with a minimum of 4 image pixels; e.g. a 2000
			// px wide image gets 20.
			paint.setStrokeWidth(Math.max(4, bitmap.getWidth() / 100f));
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The smaller ratio fits the whole image; e.g. a 1000x500 view and a 2000x2000 image
			// give scale 0.25, and the 500x500 result is moved 250 right and 0 down.
			float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			toView.setScale(scale, scale);
			toView.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
			toView.invert(toImage);
		}

		@Override
		protected void onDraw(Canvas c) {
			c.drawBitmap(bitmap, toView, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float[] p = { event.getX(), event.getY() };
			// Touch points come in view coordinates; mapping them back gives image pixels.
			toImage.mapPoints(p);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.reset();
				path.moveTo(p[0], p[1]);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				path.lineTo(p[0], p[1]);
				// Each segment is drawn into the bitmap at once and the path restarts at its end,
				// so a stroke is a chain of short segments, not one growing path.
				canvas.drawPath(path, paint);
				path.reset();
				path.moveTo(p[0], p[1]);
				break;
			}
			// Redraws the view so the new segment shows.
			invalidate();
			return true;
		}
	}
}
