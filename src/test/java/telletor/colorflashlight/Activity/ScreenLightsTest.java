/*
 * Robolectric tests for the screen-light activities and CameraView. Each test builds an activity
 * through an ActivityController, moves the paused main looper's clock forward to let handler
 * delays elapse, and reads back the background ColorDrawable colour, a field, or the shadow
 * camera's state. Pause and resume are driven through the controller, so the tests also check that
 * each loop stops and restarts with the lifecycle.
 */
package telletor.colorflashlight.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenLightsTest {
    /**
     * Advances the main looper's clock and runs every message that falls due in that span, so
     * delays pass without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Expects a background set by setBackgroundColor, which installs a ColorDrawable; any other
     * background makes the cast fail.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void policeLightPlaysTheSirenFlashesBlueAndRedAndStops() {
        // Gives every media source a 10-second duration and no preparation delay, so the siren can
        // be prepared and played under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ColorFlash_PoliceScreenlight police = Robolectric.buildActivity(ColorFlash_PoliceScreenlight.class).setup().get();
        MediaPlayer siren = police.sirenPlayer;
        assertEquals(R.raw.policesiren, shadowOf(siren).getSourceResId());
        assertTrue(siren.isPlaying());
        View first = police.findViewById(R.id.firstscreen1);
        View second = police.findViewById(R.id.secondscreen);
        // After 125 ms the first panel must be black, and after 250 ms the panels must show blue
        // and red. These checks fix the police screen's step timing.
        idleFor(125);
        assertEquals(Color.BLACK, color(first));
        idleFor(125);
        assertEquals(Color.BLUE, color(first));
        assertEquals(Color.RED, color(second));

        police.findViewById(R.id.turn_off_police_screenlight).performClick();
        assertFalse(siren.isPlaying());
        assertTrue(police.isFinishing());
    }

    @Test
    public void policeLightLoopStopsWhilePaused() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<ColorFlash_PoliceScreenlight> controller =
                Robolectric.buildActivity(ColorFlash_PoliceScreenlight.class).setup().pause();
        // Paused for a full second, blinkStep stays 0 and the siren stays silent, so nothing
        // blinks or plays while paused.
        idleFor(1000);
        assertEquals(0, controller.get().blinkStep);
        assertFalse(controller.get().sirenPlayer.isPlaying());
        controller.resume();
        // 250 ms after resuming, the step has advanced exactly once and the siren plays again.
        idleFor(250);
        assertEquals(1, controller.get().blinkStep);
        assertTrue(controller.get().sirenPlayer.isPlaying());
        controller.get().onBackPressed();
        assertFalse(controller.get().sirenPlayer.isPlaying());
    }

    @Test
    public void strobeLightFlipsEveryOffTimeTenthsUntilStopped() {
        // An off time of 3 is expected as tenths of a second, so the light should flip every 300
        // ms. The test writes the same "Settings" file the activity reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
                .putInt("offTimeValueScreenlight", 3).commit();
        ActivityController<ColorFlash_StrobScreenlight> controller =
                Robolectric.buildActivity(ColorFlash_StrobScreenlight.class).setup();
        ColorFlash_StrobScreenlight strobe = controller.get();
        View light = strobe.findViewById(R.id.activity_strobscreenlight);
        assertEquals(Color.WHITE, color(light));
        idleFor(300);
        assertEquals(Color.BLACK, color(light));
        idleFor(300);
        assertEquals(Color.WHITE, color(light));

        controller.pause();
        idleFor(900);
        assertEquals("no flips while paused", Color.WHITE, color(light));
        controller.resume();
        // idleFor(0) runs only what is already due. This shows that resuming repaints at once,
        // white to black, instead of waiting a full period.
        idleFor(0);
        assertEquals(Color.BLACK, color(light));
        idleFor(300);
        assertEquals(Color.WHITE, color(light));

        strobe.findViewById(R.id.turn_off_strob_screenlight1).performClick();
        assertTrue(strobe.isFinishing());
        // Idling after the stop click leaves the light white, so no flip is still queued.
        idleFor(300);
        assertEquals(Color.WHITE, color(light));
    }

    @Test
    public void colorLightStartsWhiteAndStepsRoundItsColoursOnATap() {
        ColorFlash_Screenlight screen = Robolectric.buildActivity(ColorFlash_Screenlight.class).setup().get();
        View light = screen.findViewById(R.id.activity_strobscreenlight);
        assertEquals(Color.WHITE, color(light));
        light.performClick();
        assertEquals(Color.YELLOW, color(light));
        // Four more taps after yellow run through red, green, blue and back to white, because the
        // five colours wrap.
        for (int i = 1; i < 5; i++) {
            light.performClick();
        }
        assertEquals(Color.WHITE, color(light));
        assertEquals(screen.getString(R.string.screenlight_stop_button),
                ((android.widget.Button) screen.findViewById(R.id.turn_off_strob_screenlight1)).getText().toString());
        screen.findViewById(R.id.turn_off_strob_screenlight1).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sosLightFollowsTheSosTimingsOverAndOverAndStopsOnPauseOrStop() {
        ActivityController<ColorFlash_SOSScreenlight> controller =
                Robolectric.buildActivity(ColorFlash_SOSScreenlight.class).setup();
        ColorFlash_SOSScreenlight sos = controller.get();
        View light = sos.findViewById(R.id.activity_strobscreenlight);
        assertEquals(Color.WHITE, color(light));
        // By this point phase 0 has been painted white during setup. This call jumps to the next
        // post and paints phase 1, so each pass below finds phase p painted and measures the time
        // until the next post, which must be timings[p].
        shadowOf(Looper.getMainLooper()).runToNextTask();
        // lengths[0] is never filled; only phases 1 to 7 are measured and compared.
        int[] lengths = new int[8];
        for (int phase = 1; phase < lengths.length; phase++) {
            assertEquals(phase % 2 == 0 ? Color.WHITE : Color.BLACK, color(light));
            long start = SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).runToNextTask();
            lengths[phase] = (int) (SystemClock.uptimeMillis() - start);
        }
        assertArrayEquals(Arrays.copyOfRange(ColorFlash_SOSFlashlight.timings, 1, 8), Arrays.copyOfRange(lengths, 1, 8));

        controller.pause();
        int paused = color(light);
        idleFor(5000);
        assertEquals(paused, color(light));
        // Putting the index on the last phase shows the wrap. Resume paints that dark phase at
        // once, and within 300 ms the next post wraps to index 0 and paints white.
        sos.patternIndex = ColorFlash_SOSFlashlight.timings.length - 1;
        controller.resume();
        idleFor(0);
        assertEquals(Color.BLACK, color(light));
        idleFor(300);
        assertEquals("the pattern starts again", Color.WHITE, color(light));

        sos.findViewById(R.id.turn_off_strob_screenlight1).performClick();
        assertTrue(sos.isFinishing());
        idleFor(5000);
        assertEquals(Color.WHITE, color(light));
    }

    @Test
    public void cameraViewPreviewsWhileTheSurfaceLivesAndReleasesTheCamera() {
        ActivityController<CameraView> controller = Robolectric.buildActivity(CameraView.class).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(controller.get().surfaceView).getFakeSurfaceHolder();
        // The fake holder fires no callbacks by itself, so the test calls surfaceCreated on each
        // registered callback, the activity among them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = controller.get().camera;
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Losing the surface must release the camera. Recreating it opens a new camera, which
        // pause must then release and clear.
        assertTrue(shadowOf(camera).isReleased());

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera second = controller.get().camera;
        controller.pause();
        assertTrue(shadowOf(second).isReleased());
        assertNull(controller.get().camera);
    }
}
