package com.norlavex.support.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's intro video view, on Robolectric's media player.
 */
@RunWith(RobolectricTestRunner.class)
public class EglsVideoViewTest {
    private final List<Integer> statuses = new ArrayList<>();
    private EglsVideoView video;

    /**
     * A 3 s clip on a new view, with every status the view reports kept in order.
     */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri uri = Uri.parse(activity.getFilesDir() + "/intro.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        video = new EglsVideoView(activity);
        video.setVideoUri(uri);
        video.setOnVideoPlayListener(statuses::add);
    }

    @Test
    public void aStoppedVideoStartsAgainAndAPlayerErrorReleasesIt() {
        ShadowMediaPlayer player = playOnNewSurface();
        assertTrue(video.isPlaying());

        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        video.stop();
        shadowOf(Looper.getMainLooper()).idle();
        video.start();
        assertTrue(video.isPlaying());

        player.invokeErrorListener(1, 0);
        assertNull(video.getMediaPlayer());
        assertEquals(Integer.valueOf(-1), statuses.get(statuses.size() - 1));
    }

    @Test
    public void aNewSurfaceAfterAPlayerErrorBuildsAPlayerThatPlays() {
        playOnNewSurface().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Started while the stopped player is still preparing again, so the player fails.
        video.stop();
        video.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(video.getMediaPlayer());
        assertEquals(Integer.valueOf(-1), statuses.get(statuses.size() - 1));

        video.surfaceDestroyed(video.getHolder());
        playOnNewSurface();
        assertTrue(video.isPlaying());
    }

    private ShadowMediaPlayer playOnNewSurface() {
        video.surfaceChanged(video.getHolder(), 0, 64, 48);
        ShadowMediaPlayer player = shadowOf(video.getMediaPlayer());
        ReflectionHelpers.setField(player, "videoWidth", 64);
        ReflectionHelpers.setField(player, "videoHeight", 48);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }
}
