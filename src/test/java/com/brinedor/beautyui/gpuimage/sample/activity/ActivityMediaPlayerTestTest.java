/*
 * Starts the player activity under Robolectric with a movie path and a 480 by 640 size in its
 * intent, then checks the video view's path, its start state and its shape, and that the end of
 * playback closes the screen.
 */
package com.brinedor.beautyui.gpuimage.sample.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.neptune.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ActivityMediaPlayerTestTest {

    @Test
    public void playsTheMovieAtItsShapeAndClosesAtTheEnd() {
        Intent intent = new Intent().putExtra("movie_name", "/sdcard/Movies/clip.mp4")
                .putExtra("video_width", 480).putExtra("video_height", 640);
        ActivityMediaPlayerTest player = Robolectric.buildActivity(ActivityMediaPlayerTest.class, intent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.video_view);

        assertEquals("/sdcard/Movies/clip.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The height must follow the intent's 480:640 shape; multiplying before dividing keeps the
        // integer check exact, e.g. a width of 300 needs a height of 300 * 640 / 480 = 400.
        assertEquals(video.getLayoutParams().width * 640 / 480, video.getLayoutParams().height);

        // The completion listener is called directly with no player, as the end of playback would
        // call it; the activity must then be finishing.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }
}
