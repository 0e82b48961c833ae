/*
 * Loads a typeface from the app's "fonts" asset folder and applies it to views. The constructor
 * loads the default file and caches the folder listing, and setFontName swaps the shared typeface.
 * The static helpers fetch the instance held by SPApplication, so that a Paint or a whole view
 * tree gets the current typeface.
 */
package ru.selrotor.application;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

import params.EMP;

public class SPFontManager {

    private static final String LOG_TAG = SPFontManager.class.getSimpleName();
    /**
     * The default file loaded by the constructor; setFontName changes the typeface but not this
     * field.
     */
    private String fontname = "HelveticaLight.ttf";
    private String[] fontnames;

    private AssetManager asset;
    private Typeface typeface;


    public SPFontManager(Context context) {

        asset = context.getAssets();
        typeface = Typeface.createFromAsset(asset, "fonts/" + fontname);

        getFontNames();
    }

    public static void setTypeFaceForPaint(Context context, Paint paint) {
        paint.setTypeface(SPApplication.getApp(context).getFontManager().typeface);
    }

    public static void applyFont(View v) {
        SPApplication.getApp(v.getContext()).getFontManager().apply(v);
    }

    /**
     * Lists the fonts folder once and caches the result. After an IOException it returns null and
     * tries again on the next call.
     */
    public String[] getFontNames() {
        if (fontnames == null) {
            try {
                fontnames = asset.list("fonts");
            } catch (IOException e) {
                EMP.e(LOG_TAG, e.getLocalizedMessage() + " ");
                e.printStackTrace();
            }
        }
        return fontnames;
    }

    /**
     * Needs an exact file name match, such as "HelveticaLight.ttf". If none matches, it throws and
     * the current typeface stays.
     */
    public void setFontName(String fontname) throws Resources.NotFoundException {

        for (String f : getFontNames()) {
            if (f.equals(fontname)) {
                typeface = Typeface.createFromAsset(asset, "fonts/" + fontname);
                return;
            }
        }
        throw new Resources.NotFoundException("Font " + fontname + " not found in assets folder");

    }

    /**
     * Walks ViewGroups recursively and sets the typeface only on the TextViews it finds.
     */
    private void apply(View v) {

        try {
            if (v instanceof ViewGroup) {

                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {

                    View child = vg.getChildAt(i);
					/*
					 * recursive call
					 */
                    apply(child);
                }

            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(typeface);
            }
        } catch (Exception e) {
            // Each recursion level catches its own exceptions, so a failure inside one child's
            // subtree does not stop its siblings.
            e.printStackTrace();
        }

    }


}
