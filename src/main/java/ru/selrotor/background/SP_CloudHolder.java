/*
 * Holds one cloud's bitmap, position and speed, and moves it a step each time one of its draw
 * methods runs. When the cloud leaves the bounding rectangle it wraps to the opposite edge, and
 * the other coordinate is re-randomised. The speed rises with the cloud's index, so higher-index
 * clouds move faster. The parallax variant also adds offsets that are weighted by the index.
 */
package ru.selrotor.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

public class SP_CloudHolder {
	private int id = 0;
	private int max = 0;
	private Bitmap bitmap = null;
	private float speed = 1;
	private int width = 0;
	private int height = 0;
	private float x;
	private float y = 0;
	private Rect parentRect;
	Random random;

	public SP_CloudHolder(Context context, int id, int max, Bitmap bitmap, Rect parentRect){
		this.id = id;
		this.max = max;
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		random = new Random();
		
		// With max=4, id 0 moves at 1.25 times windSpeed and id 3 at 2.0.
		speed = ((float)(id+1)/(float)max)+1;
		// The start x is in [0, (id+1)*200), for example 0 to 599 for id 2.
		x = random.nextInt((id+1)*200);
		// For a 100-pixel-high bitmap, y falls between -90 and 10, so the cloud begins mostly
		// above the top edge.
		y = (random.nextFloat()-0.9f) * height;
		this.parentRect = parentRect;
	}
	
	/**
	 * A cloud moving right that passes the right edge reappears one bitmap width left of the left
	 * edge, and the reverse holds for leftward wind. A windSpeed of zero never wraps.
	 */
	public void draw(Canvas canvas, float windSpeed, Rect parentRect, float baseline){
		x = x + speed * windSpeed;
		if(windSpeed < 0 && x<parentRect.left-width){
			x = parentRect.right;
			y = baseline + (random.nextFloat()-0.9f) * height;
		}else if(windSpeed > 0 && x>parentRect.right){
			x = parentRect.left-width;
			y = baseline + (random.nextFloat()-0.9f) * height;
		}
		canvas.drawBitmap(bitmap, x, y, null);
	}

	/**
	 * Moves horizontally and vertically. Crossing the top or bottom edge jumps the cloud to the
	 * opposite edge without changing x.
	 */
	public void draw(Canvas canvas, float windSpeedX, float windSpeedY, Rect parentRect){
		x = x + speed * windSpeedX;
		if(windSpeedX < 0 && x<parentRect.left-width){
			x = parentRect.right;
			y = (random.nextFloat()) * (parentRect.bottom - parentRect.top);
		}else if(windSpeedX > 0 && x>parentRect.right){
			x = parentRect.left-width;
			y = (random.nextFloat()) * (parentRect.bottom - parentRect.top);
		}
		y = y + speed * windSpeedY;
		if(windSpeedY < 0 && y<parentRect.top-height){
			y = parentRect.bottom;
		}else if(windSpeedY > 0 && y>parentRect.bottom){
			y = parentRect.top;
		}
		canvas.drawBitmap(bitmap, x, y, null);
	}
	
	public void parallax(Canvas canvas, float windSpeedX, float windSpeedY, float deltaX, float deltaY, Rect parentRect){
		// deltaX is weighted by id/max, so cloud 0 gets no horizontal parallax, while deltaY uses
		// (id+1)/max.
		x = x + speed * windSpeedX + (float)id * deltaX / (float)max;
		if(x < parentRect.left - width){
			x = parentRect.right;
			y = (random.nextFloat()) * (parentRect.bottom - parentRect.top);
		}else if(x > parentRect.right){
			x = parentRect.left-width;
			y = (random.nextFloat()) * (parentRect.bottom - parentRect.top);
		}
		y = y + speed * windSpeedY +  (float)(id+1) * deltaY / (float)max;
		if(y < parentRect.top-height){
			y = parentRect.bottom;
			x = random.nextFloat() * (parentRect.right - parentRect.left);
		}else if(y > parentRect.bottom){
			y = parentRect.top;
			x = random.nextFloat() * (parentRect.right - parentRect.left);
		}
		canvas.drawBitmap(bitmap, x, y, null);
	}

    /**
     * Returns 1 or -1 with equal chance.
     */
    private int randomSign(){
        return (int) Math.pow(-1, random.nextInt(2));
    }

	/**
	 * Has no body, so the bitmap this holder draws is freed only by SP_BackGroundView, which
	 * recycles it.
	 */
	public void clear() {

	}


}
