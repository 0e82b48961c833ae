/*
 * A ViewPager page transformer. A page in [-1,0] is shown unchanged, a page in (0,1] stays in
 * place while it shrinks toward 0.9 and fades out, and pages further out are moved a page width
 * aside. Each branch sets the same properties through View on Honeycomb and later, and through
 * ViewHelper below it.
 */
package ru.selrotor.ui.widgets;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

import params.EMP;

public class DepthPageTransformer implements ViewPager.PageTransformer {
	private int currentPage;
    private static float MIN_SCALE = 0.9f;

    @SuppressLint("NewApi")
	public void transformPage(View view, float position) {
    	EMP.d("PageTransform",String.valueOf(position));
       int pageWidth = view.getWidth();     

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		view.setAlpha(0);
        		view.setTranslationX(-pageWidth);
        	} else {
        		ViewHelper.setAlpha(view, 0);
        		ViewHelper.setTranslationX(view, -pageWidth);
        	}
        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		// Resets every property, so a page that was scaled or faded earlier returns to
        		// normal.
        		view.setAlpha(1);
        		view.setTranslationX(0);
        		view.setScaleX(1);
        		view.setScaleY(1);
        	} else {
        		ViewHelper.setAlpha(view, 1);
        		ViewHelper.setTranslationX(view, 0);
        		ViewHelper.setScaleX(view, 1);
        		ViewHelper.setScaleY(view, 1);
        	}
        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            // Counteract the default slide transition
        	
            // Scale the page down (between MIN_SCALE and 1)
            float scaleFactor = MIN_SCALE
                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
            
            // At position 0.5: scale 0.95, alpha 0.5 and translateX of minus half the width. The
            // translation offsets the pager's own slide, so the page does not move sideways.
            float alpha = (float) (1 - position);
            
            float translateX = pageWidth * -position;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	        view.setAlpha(alpha);
            	view.setTranslationX(translateX);
            	view.setScaleX(scaleFactor);
            	view.setScaleY(scaleFactor);
            } else {
            	ViewHelper.setAlpha(view, alpha);
    	        ViewHelper.setTranslationX(view, translateX);
            	ViewHelper.setScaleX(view, scaleFactor);
            	ViewHelper.setScaleY(view, scaleFactor);
            }
            
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		// Pages beyond position 1 get half opacity and a one-width shift to the right.
        		view.setAlpha(0.5f);
        		view.setTranslationX(pageWidth);
        	} else {
        		ViewHelper.setAlpha(view, 0.5f);
        		ViewHelper.setTranslationX(view, pageWidth);
        	}
        }
    }
	
	private int getCurrenPage() {
		return currentPage;
	}
	
	public void setCurrentPage(int current) {
		this.currentPage = current;
	}
}
