/*
 * Scrolling amplitude bar graph. addNewAmplitude scales each sample, keeps the latest 700 and
 * requests a redraw. onDraw paints one vertical line per sample, the newest at the left edge and
 * each older one 2 pixels further right, centered on the middle row with a length proportional to
 * the value.
 */
package ru.selrotor.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

import params.EMP;

public class AmplitudeVisualizerView extends View {

	private static final String LOG_TAG = AmplitudeVisualizerView.class.getSimpleName();
	
	private LinkedList<Double> data;
	private Paint paint;
	private Rect rect;
	int x3;
	int x2;

	int y3;
	int x1;
	int y2;

	int y1;

	public AmplitudeVisualizerView(Context context) {
		super(context);
		init(context);
	}

	public AmplitudeVisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AmplitudeVisualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		data = new LinkedList<Double>();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff333333);
		paint.setStrokeWidth(1f);

	}

	public void addNewAmplitude(double amp) {
		EMP.d(LOG_TAG, "addNewAmplitude("+amp/14+");");
		// Dividing by 15 means an amplitude of 15 gives 1.0, a line spanning the full height,
		// while 7.5 spans half of it.
		data.addLast(amp / 15d);
		if (data.size() > 700) {
			data.removeFirst();
		}
		EMP.d(LOG_TAG, data.size()+" : "+data.getLast());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < data.size()-1; i++) {
			// Lines stop at the view width; with at most 700 samples they reach x = 1396 at most.
			if (i*2>canvas.getWidth()) {
				break;
			}
			canvas.drawLine(i*2, canvas.getHeight() / 2 + (float)(data.get(data.size() - 1 - i) * canvas.getHeight() / 2),
					i*2, canvas.getHeight() / 2 - (float)(data.get(data.size() - 1 - i) * canvas.getHeight() / 2),
					paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
	}
	

}
