/*
 * Keeps process-wide static caches: one generated background drawable per orientation and one
 * blank ARGB_4444 bitmap used as a drawing base. createBgr takes the base from getCleanBackground
 * and lets a BackgroundDrawer scale it and draw the pattern. It stores the result under the
 * device's current orientation, where getBackground and hasBackground read it back.
 * removeBitmapsFromMemory recycles every cached bitmap and clears the references, so drawables
 * obtained earlier must not be used afterwards.
 */
package ru.selrotor.user.uiutils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public class BitmapHolder 
{
	private static BitmapDrawable background_portrait=null;
	private static BitmapDrawable background_landscape=null;
	private static Bitmap clean_background=null;
	
	
	private static int LINE_COLOR = 0xFF262626;
	
	/**
	 * width and height are not read here, and any orientation other than landscape is stored in
	 * the portrait slot.
	 */
	public static void setBitmap(Bitmap bitmap, Context context, int width, int height, int orientation)
	{
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			background_landscape = new BitmapDrawable(context.getResources(), bitmap);
		}
		else
		{
			background_portrait = new BitmapDrawable(context.getResources(), bitmap);
			
		}
	}
	
	public static BitmapDrawable getBackground(int orientation)
	{
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? background_landscape : background_portrait;
	}
	
	public static void setBitmapLandscape(BitmapDrawable input_bitmap)
	{
		background_landscape = input_bitmap;
	}
	
	public static void setBitmapPortrait(BitmapDrawable input_bitmap)
	{
		background_portrait = input_bitmap;
	}
	
	/**
	 * Here only PORTRAIT selects the portrait slot; any other value checks the landscape slot.
	 */
	public static boolean hasBackground(int orientation)
	{
		if(orientation == Configuration.ORIENTATION_PORTRAIT)
			return (background_portrait!=null) ? true : false;
		
		return (background_landscape!=null) ? true : false;
	}
	
	/**
	 * Created once with the size of the first call. Later calls return that same bitmap whatever
	 * width and height they pass, until removeBitmapsFromMemory clears it.
	 */
	public static Bitmap getCleanBackground(Context context, int width, int height)
	{
		if(clean_background == null)
		{
			Log.d("Bitmap", "new bgr");
			clean_background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		}
		
		return clean_background;
	}
	
	public static void removeBitmapsFromMemory()
	{
			Log.d("BITMAPS", "recycle start");
			// Recycling has to come before the references are nulled, or the bitmaps could no
			// longer be reached.
			recycleBitmaps();
			
			background_portrait=null;
			background_landscape=null;
			clean_background=null;
			Log.d("BITMAPS", "recycle done");
	}
	
	public static void checkSize()
	{
	}
	
	private static void recycleBitmaps()
	{
		if(background_portrait!=null) 
		{
			background_portrait.getBitmap().recycle();
		}
		
		if(background_landscape!=null) 
		{
			background_landscape.getBitmap().recycle();	
		}
		
		if(clean_background!=null) 
		{
			clean_background.recycle();
		}
		
		Runtime.getRuntime().gc();
	}
	
	public static void createBgr(int width, int height, Context context)
	{
		BitmapFactory.Options blurOpts = new BitmapFactory.Options();
        blurOpts.inPurgeable = true;  //Tell system to "purge" if you are running low on memory
        
        Bitmap bm = BitmapHolder.getCleanBackground(context, width, height);
        	
        // The pattern always starts at the fixed corner and uses a line width of 3.
        BackgroundDrawer bg = new BackgroundDrawer(BackgroundDrawer.xStart, BackgroundDrawer.yStart);
        bg.setPatternDrawer(LINE_COLOR, 3);
        
        bm = bg.createLinedBitmap(bm,width,height);
        BitmapHolder.setBitmap(bm, context, width, height, context.getResources().getConfiguration().orientation);
	}
	
}
