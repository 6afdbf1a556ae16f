package com.norlavex.support.interfaces;

/**
 * Told by EglsVideoView each time its playback status changes.
 */
public interface OnVideoPlayListener {
    /**
     * @param status 1 started, 2 paused, 3 resumed, 4 stopped, 5 completed, -1 released
     */
    void onStatus(int status);
}
