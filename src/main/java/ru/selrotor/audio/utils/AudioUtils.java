/*
 * Turns an audio file into a waveform picture. loadFromFile decodes the file into a
 * CheapSoundFile. generateWaveForm smooths, normalizes and downsamples its per-frame gains into
 * pixel heights, and generateBitmap draws those heights as vertical lines centred on a canvas.
 * generateAudioPreview chains these at 1280x1024 and returns an empty bitmap of that size when
 * decoding gives null. saveWaveForm and readWaveForm store and restore a float array with Java
 * object serialization.
 */
package ru.selrotor.audio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import params.EMP;

public class AudioUtils {

    private static final String LOG_TAG = AudioUtils.class.getSimpleName();

    /**
     * Lowercase file extension strings, with ALL gathering the nine of them in one array.
     */
    public static class SupportedAudioFileTypes {
        public final static String AAC = "aac";
        public final static String M4A = "m4a";
        public final static String MP4 = "mp4";
        public final static String MPEG ="mpeg";
        public final static String THREE_GPP = "3gpp";
        public final static String THREE_GP = "3gp";
        public final static String AMR = "amr";
        public final static String MP3 = "mp3";
        public final static String WAV = "wav";

        public final static String ALL[] = {AAC,M4A,MP4,MPEG,THREE_GPP,THREE_GP,AMR,MP3,WAV};
    }

    /**
     * Static flag shared by every call of loadFromFile: it is set true before decoding and false
     * afterwards, and the progress listener returns its current value on each progress report.
     */
    static boolean loadingKeepGoing;

    /**
     * With these sizes the centre row is 512, so a full-amplitude column runs from row 52 (512 -
     * 460) to row 973 (512 + 1 + 460), inside the 1024-pixel height.
     */
    public static Bitmap generateAudioPreview(String path, String audioFileType, int color){
        int outHeight = 1024;
        int outWidth = 1280;

        int maxAmplitude = 460;

        CheapSoundFile cheapSoundFile = AudioUtils.loadFromFile(path);
        Bitmap wave;

        if(cheapSoundFile != null) {
            wave = AudioUtils.generateWaveForm(outHeight, outWidth, maxAmplitude, cheapSoundFile, color);
        } else {
            wave = getFakeWaveWorm(outHeight, outWidth);
        }

        return wave;
    }

    /**
     * Bitmap.createBitmap takes width before height, so the arguments are swapped relative to this
     * method's parameters.
     */
    public static Bitmap getFakeWaveWorm(int outHeight, int outWidth){
        return Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes the whole array as one serialized object, replacing any existing file at that path;
     * readWaveForm reads it back.
     */
    public static void saveWaveForm(String targePath, float[] data) throws IOException {
        File write = new File(targePath);

        FileOutputStream fileStream = new FileOutputStream(write.getPath());
        ObjectOutputStream outStream = new ObjectOutputStream(fileStream);

        outStream.writeObject(data);
        outStream.close();
    }

    public static float[] readWaveForm(String path) throws StreamCorruptedException,
            IOException,
            ClassNotFoundException {
        float result[];

        File read = new File(path);

        FileInputStream fileStream = new FileInputStream(read.getPath());
        ObjectInputStream inStream = new ObjectInputStream(fileStream);

        // The cast throws ClassCastException if the stored object is anything other than a float
        // array.
        result = (float[]) inStream.readObject();
        inStream.close();

        return result;
    }

    /**
     * Returns the decoded file, or null when CheapSoundFile.create throws an IOException (which
     * includes FileNotFoundException) or returns null; the exception is only printed.
     */
    public static CheapSoundFile loadFromFile(String soundFilePath) {
        EMP.d(LOG_TAG, "loadFromFile("+soundFilePath+");");

        final CheapSoundFile.ProgressListener listener =
            new CheapSoundFile.ProgressListener() {
                @Override
                public boolean reportProgress(double fractionComplete) {
                    return loadingKeepGoing;
                }
            };

        CheapSoundFile mSoundFile = null;
        File mFile = new File(soundFilePath);

        // Must be true before create runs, because the listener hands this value back on every
        // progress report.
        loadingKeepGoing = true;

        try {
            mSoundFile = CheapSoundFile.create(mFile.getAbsolutePath(), listener);
            loadingKeepGoing = false;
        } catch (FileNotFoundException e) {
            loadingKeepGoing = false;
            e.printStackTrace();
        } catch (IOException e) {
            loadingKeepGoing = false;
            e.printStackTrace();
        }
        // A null result is logged; the caller receives null.
        if (mSoundFile == null) {
            loadingKeepGoing = false;

            EMP.e("cheap", "null");
            String name = mFile.getName().toLowerCase();
            String[] components = name.split("\\.");
            if (components.length < 2) {
            }
        }

        return mSoundFile;
    }

    /**
     * Returns null only when cheapSoundFile is null; otherwise each frame's gain becomes one
     * column height between 0 and maxAmplitude at the chosen zoom level.
     */
    public static Bitmap generateWaveForm(int outHeight, int outWidth, int maxAmplitude, CheapSoundFile cheapSoundFile, int color){
        int[] mHeightsAtThisZoomLevel;
        int mZoomLevel;
        int mNumZoomLevels;
        int[] mLenByZoomLevel;
        double[][] mValuesByZoomLevel;
        double[] mZoomFactorByZoomLevel;

        // Make sure the values are within a reasonable range - larger than 1
        // and smaller than 256.  If the lowest/highest X% (for some smallish
        // X) are either all above or all below these values, we cap it, so
        // that a selection of loud music doesn't lose dynamic range during
        // loud parts and vice versa.
        if(cheapSoundFile != null) {
            int frameGains[] = cheapSoundFile.getFrameGains();

            int numFrames = cheapSoundFile.getNumFrames();

            double frameSurviveGains[] = new double[numFrames];

            // Three-point moving average, with two-point averages at the ends; gains 3, 6, 9
            // become 4.5, 6, 7.5.
            if (numFrames == 1) {
                frameSurviveGains[0] = frameGains[0];
            }
            else if (numFrames == 2) {
                frameSurviveGains[0] = frameGains[0];
                frameSurviveGains[1] = frameGains[1];
            }
            else if (numFrames > 2) {
                frameSurviveGains[0] = (frameGains[0] / 2.0 + frameGains[1] / 2.0);
                for (int i = 1; i < numFrames - 1; i++) {
                    frameSurviveGains[i] = (frameGains[i - 1] / 3.0 +
                            frameGains[i] / 3.0 +
                            frameGains[i + 1] / 3.0);
                }
                frameSurviveGains[numFrames - 1] =
                        (frameGains[numFrames - 2] / 2.0 +
                                frameGains[numFrames - 1] / 2.0);
            }

            // Starting at 1.0 means scaling only ever shrinks, and only when the smoothed peak
            // exceeds 255; a peak of 510 gives scaleFactor 0.5.
            double maxMaxGain = 1.0;
            for (int i = 0; i < numFrames; i++) {
                if (frameSurviveGains[i] > maxMaxGain) {
                    maxMaxGain = frameSurviveGains[i];
                }
            }
            double scaleFactor = 1.0;

            if (maxMaxGain > 255.0) {
                scaleFactor = 255 / maxMaxGain;
            }
            // Build histogram of 256 bins and figure out the new scaled max
            maxMaxGain = 0;
            // Counts how many frames fall on each scaled gain value from 0 to 255, after clamping
            // into that range.
            int gainHist[] = new int[256];
            for (int i = 0; i < numFrames; i++) {
                int smoothedScaledGain = (int)(frameSurviveGains[i] * scaleFactor);
                if (smoothedScaledGain < 0)
                    smoothedScaledGain = 0;
                if (smoothedScaledGain > 255)
                    smoothedScaledGain = 255;

                if (smoothedScaledGain > maxMaxGain)
                    maxMaxGain = smoothedScaledGain;

                gainHist[smoothedScaledGain]++;
            }
            // Re-calibrate the min to be 5%
            double minGain = 0;
            int sum = 0;
            // Raises minGain until about 5% of frames lie below it; for 1000 frames it stops once
            // 50 are counted. With fewer than 20 frames, numFrames / 20 is 0, so minGain stays 0.
            for (; minGain < 255 && sum < numFrames / 20; minGain++) {
                sum += gainHist[(int)minGain];
            }
            // Re-calibrate the max to be 99%
            sum = 0;
            // Lowers the max, never below 2, until about 1% of the frames are counted above it.
            // With fewer than 100 frames it stays at the true peak.
            for (; maxMaxGain > 2 && sum < numFrames / 100; maxMaxGain--) {
                sum += gainHist[(int)maxMaxGain];
            }
            // Compute the heights
            double[] heights = new double[numFrames];
            for (int i = 0; i < numFrames; i++) {
                // Maps minGain..maxMaxGain onto 0..1, clamps, then squares it, so mid-level frames
                // are drawn lower: 0.5 becomes 0.25.
                double value = (frameSurviveGains[i] * scaleFactor - minGain) /
                        (maxMaxGain - minGain);
                if (value < 0.0)
                    value = 0.0;
                if (value > 1.0)
                    value = 1.0;
                heights[i] = value * value;
            }

            mNumZoomLevels = 6;
            mLenByZoomLevel = new int[mNumZoomLevels];
            mZoomFactorByZoomLevel = new double[mNumZoomLevels];
            mValuesByZoomLevel = new double[mNumZoomLevels][];
            // Level 0 is doubled, with interpolated values
            mLenByZoomLevel[0] = numFrames * 2;
            mZoomFactorByZoomLevel[0] = 2.0;
            mValuesByZoomLevel[0] = new double[mLenByZoomLevel[0]];
            if (numFrames > 0) {
                mValuesByZoomLevel[0][0] = 0.5 * heights[0];
                mValuesByZoomLevel[0][1] = heights[0];
            }
            for (int i = 1; i < numFrames; i++) {
                mValuesByZoomLevel[0][2 * i] =
                        0.5 * (heights[i - 1] + heights[i]);
                mValuesByZoomLevel[0][2 * i + 1] = heights[i];
            }

            // Level 1 is normal
            mLenByZoomLevel[1] = numFrames;
            mValuesByZoomLevel[1] = new double[mLenByZoomLevel[1]];
            mZoomFactorByZoomLevel[1] = 1.0;
            for (int i = 0; i < mLenByZoomLevel[1]; i++) {
                mValuesByZoomLevel[1][i] = heights[i];
            }

            // 4 more levels are each halved
            for (int j = 2; j < mNumZoomLevels; j++) {
                // Each level averages adjacent pairs of the level above, and integer halving drops
                // a trailing odd value: length 5 becomes 2.
                mLenByZoomLevel[j] = mLenByZoomLevel[j - 1] / 2;
                mValuesByZoomLevel[j] = new double[mLenByZoomLevel[j]];
                mZoomFactorByZoomLevel[j] = mZoomFactorByZoomLevel[j - 1] / 2.0;
                for (int i = 0; i < mLenByZoomLevel[j]; i++) {
                    mValuesByZoomLevel[j][i] =
                            0.5 * (mValuesByZoomLevel[j - 1][2 * i] +
                                    mValuesByZoomLevel[j - 1][2 * i + 1]);
                }
            }

            // Longer files take coarser levels so fewer columns are drawn. 2000 frames pick level
            // 2 with 500 values, and 200 frames pick level 0 with 400 values.
            if (numFrames > 10000) {
                mZoomLevel = 4;
            } else if (numFrames > 5000) {
                mZoomLevel = 3;
            } else if (numFrames > 1000) {
                mZoomLevel = 2;
            } else if (numFrames > 300) {
                mZoomLevel = 1;
            } else {
                mZoomLevel = 0;
            }
            // Converts the 0..1 values to whole-pixel half-heights by truncating after multiplying
            // by maxAmplitude.
            mHeightsAtThisZoomLevel = new int[mLenByZoomLevel[mZoomLevel]];
            for (int i = 0; i < mLenByZoomLevel[mZoomLevel]; i++) {
                mHeightsAtThisZoomLevel[i] =
                        (int)(mValuesByZoomLevel[mZoomLevel][i] *
                                maxAmplitude);
            }
            return generateBitmap(outHeight, outWidth, maxAmplitude, mHeightsAtThisZoomLevel, color);
        }
        return null;
    }

    /**
     * Upper bound on how many waveform columns generateBitmap draws.
     */
    final static int maxAndroidSize=4096;

    private static Bitmap generateBitmap(int maxHeight, int maxWidth, int amplitude, int[] waveForm, int color) {

        int offset = 0;

        // A zero width falls back to one pixel column per waveform value.
        if (maxWidth == 0)
            maxWidth = waveForm.length;
        // Only the first maxAndroidSize values are drawn
        int width = waveForm.length;
        if (width > maxAndroidSize)
            width = maxAndroidSize;
        // Centres a narrower waveform: 500 columns in 1280 pixels give offset 390. A wider
        // waveform keeps offset 0, and columns past maxWidth fall outside the bitmap.
        if (width < maxWidth)
            offset = (maxWidth - width)/2;

        if (offset < 0)
            offset = 0;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, conf);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        // Vertical centre line; each column is drawn symmetrically about it.
        int average = canvas.getHeight() / 2;
        paint.setColor(color);
        paint.setAntiAlias(false);

        for(int i=0; i<width; i++) {
            // The extra pixel makes a zero height still draw a one-pixel mark at the centre.
            canvas.drawLine(i + offset, average - waveForm[i], i + offset, average + 1 + waveForm[i], paint);
        }

        return bitmap;
    }
}
