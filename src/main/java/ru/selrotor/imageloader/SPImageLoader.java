/*
 * Declares the contract for loading images into Android views. The URL overloads grow by trailing
 * parameters: default width and height, then a default image resource id, then an animation flag,
 * each repeated with a BitmapFactory.Options argument for decode settings. Other sources are a set
 * of fileFormUrl, word, imageId, ServerVersion and Mobile values, or a note attachment with a
 * position.
 */
package ru.selrotor.imageloader;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import ru.selrotor.calendar.week.view.DayView;
import ru.selrotor.entity.note.SPAttach;

public interface SPImageLoader {
    void displayImage(String url, ImageView imageView, int defWidth, int defHeight);
    void displayImage(String url, ImageView imageView, int defWidth, int defHeight, int defImageResId);
    void displayImage(String url, ImageView imageView, int defWidth, int defHeight, int defImageResId, boolean isAnimation);
    void displayImage(String url, ImageView imageView, BitmapFactory.Options opt, int defWidth, int defHeight);
    void displayImage(String url, ImageView imageView, BitmapFactory.Options opt, int defWidth, int defHeight, int defImageResId);
    void displayImage(String url, ImageView imageView, BitmapFactory.Options opt, int defWidth, int defHeight, int defImageResId, boolean isAnimation);
    void displayImage(String fileFormUrl, String word, String imageId, int ServerVersion, int Mobile, ImageView imageView, int width, int height);
    void displayImage(SPAttach attach, int position, ImageView imageView, BitmapFactory.Options opt, int width, int height);
    void displayImage(String fileFormUrl, String word, String imageId, int ServerVersion, int Mobile, ImageView imageView, BitmapFactory.Options opt, int width, int height);

    /**
     * Unlike the other overloads, the target is a DayView and a cell's event info, not an
     * ImageView.
     */
    void displayImage(DayView.CalendarCellInfo event, DayView dayView, int width, int height);
    void displayImage(DayView.CalendarCellInfo event, DayView dayView, BitmapFactory.Options opt, int width, int height);
}
