/*
 * Lifecycle is keyed on two conditions, a valid surface and a visible page: whichever arrives
 * second calls initMediaPlayer, and losing either releases the player. The file path is resolved
 * once in getInstance and read back in onCreate. Playback starts from onPrepared after the
 * asynchronous prepare, and size reports resize the surface buffer.
 */
package ru.selrotor.viewer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.entity.note.SPAttach;

/**
 * Plays one video file on a SurfaceView. The player is created when the surface appears on the
 * visible page, or when the page becomes visible with its surface, and released when the surface
 * goes away or the page stops being visible.
 */
public class VideoFragment extends ViewerRootFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
        MediaPlayer.OnVideoSizeChangedListener
{

    public static final String LOG_TAG = VideoFragment.class.getSimpleName();
    public static final String KEY_PATH = "path";

    /**
     * Null whenever no player is held; setUserVisibleHint and surfaceDestroyed null it after
     * releasing.
     */
    private MediaPlayer mediaPlayer;
    private String filePath;
    private SurfaceView surface;
    private SurfaceHolder holder;

    /**
     * Create instances through getInstance so the path argument is set; the pager re-creates
     * them through this constructor.
     */
    public VideoFragment()
    {
    }

    public static VideoFragment getInstance(Context context, SPAttach attachment)
    {
        Bundle b = new Bundle();
        // requestFile is called with the same value 1 as getFilePath, before the path is read into
        // the arguments.
        attachment.requestFile(context, 1);
        b.putString(VideoFragment.KEY_PATH, attachment.getFilePath(context, 1));
        VideoFragment f = new VideoFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        EMP.d(LOG_TAG, "onCreate();");
        // Read in onCreate, before onCreateView registers the surface callback, so the path is set
        // by the time surfaceCreated can start the player.
        this.filePath = getArguments().getString(KEY_PATH);
        EMP.d(LOG_TAG, "onCreate() path: " + filePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        EMP.d(LOG_TAG, "onCreateView();");
        final View view = inflater.inflate(R.layout.sp_attachment_viewer_video, container, false);
        surface = (SurfaceView) view.findViewById(R.id.attachment_viewer_video_surface);
        holder = surface.getHolder();
        // surfaceCreated and surfaceDestroyed on this holder drive creating and releasing the
        // player.
        holder.addCallback(this);
        return view;
    }

    @SuppressWarnings("deprecation")
    public void initMediaPlayer()
    {
        EMP.d(LOG_TAG, "initMediaPlayer();");
        try
        {
            // The field is assigned before setDataSource, so if any later step throws and is only
            // logged, the release paths still find and release this player.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);

            mediaPlayer.setDisplay(surface.getHolder());
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns before the player is ready; playback begins in onPrepared.
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e)
        {
            EMP.e(LOG_TAG, "err: " + e.getLocalizedMessage(), e);
            e.printStackTrace();
        } catch (SecurityException e)
        {
            EMP.e(LOG_TAG, "err: " + e.getLocalizedMessage(), e);
            e.printStackTrace();
        } catch (IllegalStateException e)
        {
            EMP.e(LOG_TAG, "err: " + e.getLocalizedMessage(), e);
            e.printStackTrace();
        } catch (IOException e)
        {
            EMP.e(LOG_TAG, "err: " + e.getLocalizedMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        EMP.d(LOG_TAG, "onPrepared();");
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        EMP.d(LOG_TAG, "onCompletion();");
        mp.stop();
        mp.release();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        EMP.d(LOG_TAG, "onVideoSizeChanged(" + width + ", " + height + ");");
        // Matches the surface buffer to the video's own pixel size, e.g. 1280 by 720.
        holder.setFixedSize(width, height);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Off-screen pages that the pager keeps alive stop playing here; playback starts again when
        // the page is shown and its surface is there.
        if (!isVisibleToUser && mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        } else if (isVisibleToUser && mediaPlayer == null)
        {
            // The hint can arrive before onCreateView, when surface is still null; then
            // surfaceCreated starts the player later.
            if (surface != null && holder.getSurface().isValid())
                initMediaPlayer();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        EMP.d(LOG_TAG, "surfaceCreated();");
        // On a page that is not visible, the player waits for setUserVisibleHint(true).
        if (getUserVisibleHint())
            initMediaPlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        EMP.d(LOG_TAG, "surfaceChanged(" + width + ", " + height + ");");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        EMP.d(LOG_TAG, "surfaceDestroyed();");
        // The display target is gone, so the player is released and the field cleared for a later
        // surfaceCreated.
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
