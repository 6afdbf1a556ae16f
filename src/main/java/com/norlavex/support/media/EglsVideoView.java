/*
 * Plays one video URI on a SurfaceView and ties a MediaPlayer's life to the surface.
 * surfaceChanged builds and asynchronously prepares a new player, and surfaceDestroyed saves the
 * position and releases it. The playback calls act only on a prepared player, and each reports a
 * status code to the listener. videoStatus and seekTime outlive a surface rebuild, so onPrepared
 * can restore the earlier state by resuming, seeking or starting fresh. onMeasure keeps the view
 * at the video's aspect ratio unless stretching is enabled.
 */
package com.norlavex.support.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norlavex.support.interfaces.OnVideoPlayListener;
import com.norlavex.support.utils.LogUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EglsVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
    private Context mContext = null;
    private SurfaceHolder mSurfaceHolder = null;
    private MediaPlayer mMediaPlayer = null;
    private OnVideoPlayListener mOnVideoPlayListener = null;

    /**
     * Set true only in onPrepared when the surface size matches the video. It is cleared by
     * prepare, surfaceDestroyed and onError, and the playback calls are no-ops while it is false.
     */
    private boolean isVideoPrepared = false;
    private boolean isNeedPrepare = false;

    private Uri videoUri = null;
    /**
     * Cached duration in ms. 0 means it has not been read from the current player yet.
     */
    private int totalTime = 0;
    /**
     * Position in ms to come back to. pause and surfaceDestroyed save it, seekTo sets it, and
     * onSeekComplete clears it to 0.
     */
    private int seekTime = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    /**
     * When false, onMeasure shrinks one side of the view to keep the video's aspect ratio.
     */
    private boolean isEnableStretch = false;
    // -1 released, 0 initial, 1 started, 2 paused, 3 resumed, 4 stopped, 5 completed
    private int videoStatus = 0;
    /**
     * Latest buffering percentage from the player. It is reset to 0 whenever a new player is
     * prepared.
     */
    private int videoBufferPercent = 0;

    public EglsVideoView(Context context) {
        super(context);
        init(context);
    }

    public EglsVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EglsVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Does nothing before preparation, so calling it straight after setVideoUri has no effect.
     * onPrepared starts playback itself when the status is still 0.
     */
    public void start() {
        if (mMediaPlayer != null && isVideoPrepared) {
            mMediaPlayer.start();
            videoStatus = 1;
            if (mOnVideoPlayListener != null) {
                mOnVideoPlayListener.onStatus(videoStatus);
            }
        }
    }

    public void pause() {
        if (mMediaPlayer != null && isVideoPrepared) {
            // Saved even if the player is already paused, so that after a surface rebuild
            // onPrepared case 2 can seek back here.
            seekTime = mMediaPlayer.getCurrentPosition();
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                videoStatus = 2;
                if (mOnVideoPlayListener != null) {
                    mOnVideoPlayListener.onStatus(videoStatus);
                }
            }
        }
    }

    public void resume() {
        if (mMediaPlayer != null && isVideoPrepared) {
            if (!mMediaPlayer.isPlaying()) {
                // Statuses 1 and 3 mean the player was rebuilt while playing and now sits idle. It
                // therefore seeks to seekTime, and onSeekComplete starts it because the status is
                // already 3. Any other status, such as 2 after pause, calls start directly.
                if (videoStatus == 1 || videoStatus == 3) {
                    mMediaPlayer.seekTo(seekTime);
                } else {
                    mMediaPlayer.start();
                }
                videoStatus = 3;
                if (mOnVideoPlayListener != null) {
                    mOnVideoPlayListener.onStatus(videoStatus);
                }
            }
        }
    }

    /**
     * Acts only while the player is playing. A paused player is left as is and its status stays 2.
     * The stopped player is prepared again, so start and resume play it from the beginning.
     */
    public void stop() {
        if (mMediaPlayer != null && isVideoPrepared) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.prepareAsync();
                videoStatus = 4;
                if (mOnVideoPlayListener != null) {
                    mOnVideoPlayListener.onStatus(videoStatus);
                }
            }
        }
    }

    /**
     * Releases the player and reports -1. Later playback calls find no player and do nothing.
     */
    public void release() {
        if (mMediaPlayer != null && isVideoPrepared) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            videoStatus = -1;
            if (mOnVideoPlayListener != null) {
                mOnVideoPlayListener.onStatus(videoStatus);
            }
        }
    }

    public int getCurrentPosition() {
        // Returns 0 until a prepared player exists.
        return mMediaPlayer == null || !isVideoPrepared ? 0 : mMediaPlayer.getCurrentPosition();
    }

    public void seekTo(int msec) {
        // Stored even before preparation, so onPrepared and resume can apply it once a player is
        // ready.
        seekTime = msec;
        if (mMediaPlayer != null && isVideoPrepared) {
            try {
                mMediaPlayer.seekTo(msec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isVideoPrepared() {
        return isVideoPrepared;
    }

    public boolean isPlaying() {
        return !(mMediaPlayer == null || !isVideoPrepared) && mMediaPlayer.isPlaying();
    }

    public int getVideoBufferPercent() {
        // Returns 0 once the player is gone, but the last percentage while a player exists, even
        // before preparation.
        return mMediaPlayer == null ? 0 : videoBufferPercent;
    }

    /**
     * The first nonzero duration is cached. The cache resets to 0 whenever there is no prepared
     * player, so the next player is queried afresh.
     */
    public int getDuration() {
        if (mMediaPlayer == null || !isVideoPrepared) {
            totalTime = 0;
            return totalTime;
        }
        if (totalTime > 0) {
            return totalTime;
        }
        totalTime = mMediaPlayer.getDuration();
        return totalTime;
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Takes effect only at the next prepare, which runs from surfaceChanged while no player is
     * prepared.
     */
    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    public void setVideoPath(String path) {
        videoUri = Uri.parse(path);
    }

    public void setEnableStretch(boolean flag) {
        isEnableStretch = flag;
    }

    public void setOnVideoPlayListener(OnVideoPlayListener listener) {
        mOnVideoPlayListener = listener;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Needs both a URI and a surface. Without either it returns and waits for a later
     * surfaceChanged.
     */
    private void prepare() {
        if (videoUri == null) {
            return;
        } else if (mSurfaceHolder == null) {
            return;
        }
        // Status 0 is reported only while the view has not yet started, paused or completed
        // playback.
        if (videoStatus == 0) {
            if (mOnVideoPlayListener != null) {
                mOnVideoPlayListener.onStatus(videoStatus);
            }
        }
        // Ask other music players to pause before playback starts
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mContext.sendBroadcast(i);
        // Any previous player is reset and released first, so the view never holds more than one
        // player.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        try {
            // Values from the old player are cleared before the new one is created, so the getters
            // return 0 until onPrepared and onBufferingUpdate fill them in.
            isVideoPrepared = false;
            totalTime = 0;
            videoBufferPercent = 0;
            mMediaPlayer = makeMediaPlayer(mContext);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            // The data source and display are set before prepareAsync, which returns at once.
            // onPrepared runs later, once the stream is ready.
            mMediaPlayer.setDataSource(mContext, videoUri);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // Attaches a SubtitleController with a Handler through reflection before the player is used
    private MediaPlayer makeMediaPlayer(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The hidden subtitle classes are looked up only from API 19. Any reflection failure is
        // printed and the plain player is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class<?> cMediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
                Class<?> cSubtitleController = Class.forName("android.media.SubtitleController");
                Class<?> iSubtitleControllerAnchor = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> iSubtitleControllerListener = Class.forName("android.media.SubtitleController$Listener");
                Constructor<?> constructor = cSubtitleController.getConstructor(new Class[]{Context.class, cMediaTimeProvider, iSubtitleControllerListener});
                Object subtitleInstance = constructor.newInstance(context, null, null);
                Field f = cSubtitleController.getDeclaredField("mHandler");
                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    // If the Handler cannot be stored, the player is returned without a subtitle
                    // anchor.
                    return mediaPlayer;
                } finally {
                    // Accessibility is restored whether or not the field was set.
                    f.setAccessible(false);
                }
                Method setSubtitleAnchorMethod = mediaPlayer.getClass().getMethod("setSubtitleAnchor", cSubtitleController, iSubtitleControllerAnchor);
                setSubtitleAnchorMethod.invoke(mediaPlayer, subtitleInstance, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mediaPlayer;
    }

    private void init(Context context) {
        mContext = context;
        // Registers for surface callbacks, which drive the creation and release of the player.
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Places the video surface above the window's own content, so other views in the same
        // window do not cover it.
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);
        requestFocus();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        LogUtil.debug("EglsVideoView -> onPrepared():videoWidth = " + videoWidth);
        LogUtil.debug("EglsVideoView -> onPrepared():videoHeight = " + videoHeight);
        // setFixedSize resizes the surface buffer, which triggers surfaceChanged. If the sizes did
        // not already match, this player stays unprepared and that surfaceChanged builds a new
        // one. For example, with a 1280x720 video on a 1080x1920 surface, the first onPrepared
        // only resizes, and the second player's onPrepared finds 1280x720 on both and proceeds.
        if (videoWidth != 0 && videoHeight != 0) {
            getHolder().setFixedSize(videoWidth, videoHeight);
            if (mSurfaceWidth == videoWidth && mSurfaceHeight == videoHeight) {
                if (mMediaPlayer != null && !isVideoPrepared) {
                    isVideoPrepared = true;
                    // Restores the state kept across a rebuild. Cases 1 and 3 seek and then play.
                    // Case 2 seeks only, so the video stays paused. Case 5 seeks, and
                    // onSeekComplete then restarts it. Statuses 0, -1 and 4 start fresh.
                    switch (videoStatus) {
                        case 1:
                        case 3:
                            resume();
                            break;
                        case 2:
                            seekTo(seekTime);
                            break;
                        case 5:
                            seekTo(seekTime);
                            break;
                        default:
                            start();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The listener receives status 5, and onPrepared and onSeekComplete later use it to decide
        // whether to restart.
        videoStatus = 5;
        if (mOnVideoPlayListener != null) {
            mOnVideoPlayListener.onStatus(videoStatus);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Cleared so that a later rebuild does not return to this point.
        seekTime = 0;
        // Starting here rather than in resume ensures playback begins at the restored position.
        if (videoStatus == 1 || videoStatus == 3 || videoStatus == 5) {
            mp.start();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        videoBufferPercent = percent;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.debug("EglsVideoView -> onError():what = " + what);
        LogUtil.debug("EglsVideoView -> onError():extra = " + extra);
        // The broken player is released and -1 reported. isVideoPrepared is cleared so that the
        // next surfaceChanged builds a new player. Returning true marks the error as handled, so
        // MediaPlayer does not call onCompletion afterwards.
        release();
        isVideoPrepared = false;
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The size-spec modes are ignored, and only the sizes are used. With a 1920x1080 landscape
        // space and a 640x480 video, tempWidth = 640*1080/480 = 1440, which fits, so the view
        // measures 1440x1080. With a 1080x1920 portrait space and a 1280x720 video, tempHeight =
        // 720*1080/1280 = 607 after integer division, giving 1080x607.
        if (!isEnableStretch && videoWidth > 0 && videoHeight > 0) {
            if (width > height) {
                int tempWidth = videoWidth * height / videoHeight;
                if (tempWidth > width) {
                    height = videoHeight * width / videoWidth;
                } else {
                    width = tempWidth;
                }
            } else {
                int tempHeight = videoHeight * width / videoWidth;
                if (tempHeight > height) {
                    width = videoWidth * height / videoHeight;
                } else {
                    height = tempHeight;
                }
            }
        }
        LogUtil.debug("EglsVideoView -> onMeasure():width = " + width);
        LogUtil.debug("EglsVideoView -> onMeasure():height = " + height);
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.debug("EglsVideoView -> surfaceCreated()");
        // Only stores the holder. Preparation waits for surfaceChanged, which supplies the size
        // that onPrepared compares.
        mSurfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceHolder = holder;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        LogUtil.debug("EglsVideoView -> surfaceChanged():mSurfaceWidth = " + mSurfaceWidth);
        LogUtil.debug("EglsVideoView -> surfaceChanged():mSurfaceHeight = " + mSurfaceHeight);
        // A player is built only while none is prepared, so a size change during playback leaves
        // it running.
        if (!isVideoPrepared) {
            prepare();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.debug("EglsVideoView -> surfaceDestroyed()");
        // Clearing the holder keeps prepare from running until a new surface exists. A prepared
        // player's position is saved and isVideoPrepared cleared, so the next surfaceChanged
        // rebuilds the player and onPrepared restores the state from videoStatus and seekTime.
        // videoStatus is left unchanged and no status is reported here.
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            if (isVideoPrepared) {
                seekTime = mMediaPlayer.getCurrentPosition();
            }
            isVideoPrepared = false;
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Reads the size from the player rather than from the callback's arguments. It only
        // requests a matching surface buffer and leaves the playback state alone.
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        LogUtil.debug("EglsVideoView -> onVideoSizeChanged():videoWidth = " + videoWidth);
        LogUtil.debug("EglsVideoView -> onVideoSizeChanged():videoHeight = " + videoHeight);
        if (videoWidth != 0 && videoHeight != 0) {
            getHolder().setFixedSize(videoWidth, videoHeight);
        }
    }
}
