/*
 * Exercises three torch screens (SOS, strobe and a flash test) by clicking their views, advancing
 * the main looper and reading each activity's private camera and state fields. The SOS pattern
 * runs on a worker thread that sleeps in real time, so its tests combine looper idling for the
 * delayed start with waitFor polling. The strobe and flash test run on looper timing alone, so
 * their phases are checked at exact millisecond offsets. setUp reports a flash for every test, and
 * tests that need none turn it off before building the activity.
 */
package telletor.colorflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.ads.AdChoicesView;
import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import telletor.colorflashlight.Activity.ColorFlash_Flashtest_Check;
import telletor.colorflashlight.Activity.ColorFlash_SOSFlashlight;
import telletor.colorflashlight.Activity.ColorFlash_StrobFlashlight;

@RunWith(RobolectricTestRunner.class)
public class TorchModesTest {
    @Before
    public void setUp() {
        flash(true);
    }

    private static void flash(boolean available) {
        // Sets whether the package manager reports a camera flash.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, available);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Camera camera(Activity activity) {
        // Reads the activity's private camera field, where null means no camera is open.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static String flashMode(Activity activity) {
        // Throws if no camera is open, so callers test camera() for null first wherever the camera
        // may not exist yet.
        return camera(activity).getParameters().getFlashMode();
    }

    /** Waits on the SOS worker thread, which sleeps in real time. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 s of wall-clock time, then asserts once more so that a
        // timeout fails with the condition still false.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sosPlaysLitAndDarkPhasesAndUncheckingStopsIt() throws Exception {
        ColorFlash_SOSFlashlight sos = Robolectric.buildActivity(ColorFlash_SOSFlashlight.class).setup().get();
        ToggleButton toggle = sos.findViewById(R.id.soslight1);
        // The idle is measured from the click time, so it stops 1 ms before the 500 ms start; at
        // that point running is still false and no camera is open.
        long clicked = SystemClock.uptimeMillis();
        toggle.performClick();
        // The click moves Robolectric's clock on too; the start is due 500 ms after the click.
        idleFor(clicked + 499 - SystemClock.uptimeMillis());
        assertEquals(false, ReflectionHelpers.getField(sos, "running"));
        assertEquals(null, camera(sos));
        // One more millisecond reaches the start, and the worker then turns the torch on, off and
        // on again for the pattern's first phases.
        idleFor(1);
        waitFor(() -> camera(sos) != null && "torch".equals(flashMode(sos)));
        waitFor(() -> "off".equals(flashMode(sos)));
        waitFor(() -> "torch".equals(flashMode(sos)));

        // Unchecking turns the held camera off at once and releases it within the next 500 ms of
        // looper time.
        Camera camera = camera(sos);
        toggle.performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
        idleFor(500);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void sosTorchIsOffWhenThePatternEnds() throws Exception {
        ColorFlash_SOSFlashlight sos = Robolectric.buildActivity(ColorFlash_SOSFlashlight.class).setup().get();
        ((ToggleButton) sos.findViewById(R.id.soslight1)).performClick();
        idleFor(500);
        // Waits for the first lit phase so the worker is asleep when the index is moved.
        waitFor(() -> camera(sos) != null && "torch".equals(flashMode(sos)));
        // Each start begins at the top of the pattern; jump to its last phase while it sleeps.
        ReflectionHelpers.setField(sos, "patternIndex", 52);
        // After the last phase the worker clears running; after a short wait the torch must be off
        // and the index back at 0 for the next start.
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(sos, "running"));
        Thread.sleep(50);
        assertEquals("off", flashMode(sos));
        assertEquals(0, (int) ReflectionHelpers.getField(sos, "patternIndex"));
    }

    @Test
    public void sosTurnedOffAndOnMidPhaseEndsTheOldWorkerAndStartsFromTheTop() throws Exception {
        ColorFlash_SOSFlashlight sos = Robolectric.buildActivity(ColorFlash_SOSFlashlight.class).setup().get();
        ToggleButton toggle = sos.findViewById(R.id.soslight1);
        toggle.performClick();
        idleFor(500);
        // Index 1 is reached after the first lit phase, so the worker is asleep in a dark phase
        // when the toggle is unchecked.
        waitFor(() -> (int) ReflectionHelpers.getField(sos, "patternIndex") == 1);
        Thread old = ReflectionHelpers.getField(sos, "worker");
        toggle.performClick();
        // 50 ms is well under the 300 ms phase, so the old thread has to end without waiting out
        // its sleep.
        Thread.sleep(50);
        assertFalse("the worker ends before its 300 ms dark phase is over", old.isAlive());
        // Checking again starts at index 0 and lights the torch, so a restart does not resume the
        // old position.
        toggle.performClick();
        idleFor(500);
        assertEquals(0, (int) ReflectionHelpers.getField(sos, "patternIndex"));
        waitFor(() -> camera(sos) != null && "torch".equals(flashMode(sos)));
    }

    @Test
    public void sosWithoutFlashDoesNothing() {
        // Without a flash, a click followed by a full second of looper time still leaves no
        // camera.
        flash(false);
        ColorFlash_SOSFlashlight sos = Robolectric.buildActivity(ColorFlash_SOSFlashlight.class).setup().get();
        ((ToggleButton) sos.findViewById(R.id.soslight1)).performClick();
        idleFor(1000);
        assertEquals(null, camera(sos));
    }

    @Test
    public void strobeBlinksEveryOffTimeTenthsAndUncheckingStopsIt() {
        // An off time of 2 in the "Settings" preferences gives 200 ms phases, which is why the
        // test name counts in tenths.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
                .putInt("offTimeValueFlashlight", 2).commit();
        ColorFlash_StrobFlashlight strobe = Robolectric.buildActivity(ColorFlash_StrobFlashlight.class).setup().get();
        ToggleButton toggle = strobe.findViewById(R.id.blinklight1);
        // The torch lights at once, is still lit at 199 ms, is off at exactly 200 ms and lights
        // again at 400 ms.
        toggle.performClick();
        idleFor(0);
        assertEquals("torch", flashMode(strobe));
        idleFor(199);
        assertEquals("torch", flashMode(strobe));
        idleFor(1);
        assertEquals("off", flashMode(strobe));
        idleFor(200);
        assertEquals("torch", flashMode(strobe));

        // Unchecking turns the flash off at once and releases the camera within 500 ms; at 2500 ms
        // the field is still null, so no pending strobe task opens it again.
        Camera camera = camera(strobe);
        toggle.performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
        idleFor(500);
        assertTrue(shadowOf(camera).isReleased());
        idleFor(2000);
        assertEquals(null, camera(strobe));
    }

    @Test
    public void strobeStopsWhilePausedAndBlinksAgainOnResume() {
        ActivityController<ColorFlash_StrobFlashlight> controller =
                Robolectric.buildActivity(ColorFlash_StrobFlashlight.class).setup();
        ((ToggleButton) controller.get().findViewById(R.id.blinklight1)).performClick();
        idleFor(0);
        Camera camera = camera(controller.get());
        // Pausing releases the camera and clears the field even though the toggle stays checked.
        controller.pause();
        idleFor(2000);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera(controller.get()));
        // Resuming restarts the blinking, and the torch is lit again within 400 ms.
        controller.resume();
        idleFor(400);
        assertEquals("torch", flashMode(controller.get()));
    }

    /**
     * Progress 40 shows "50ms", and 90 gives 100 ms phases, which fits the interval being progress
     * plus 10 ms; blink progress 2 shows "3blinks", so the count is progress plus 1.
     */
    private ColorFlash_Flashtest_Check flashTest(int intervalProgress, int blinksProgress) {
        ColorFlash_Flashtest_Check test = Robolectric.buildActivity(ColorFlash_Flashtest_Check.class).setup().get();
        ((SeekBar) test.findViewById(R.id.seekBar_timeoblink)).setProgress(intervalProgress);
        ((SeekBar) test.findViewById(R.id.seekBar_numofblinks)).setProgress(blinksProgress);
        return test;
    }

    /** Presses Submit and records the torch at each of the ticks, interval ms apart. */
    private static List<String> submitAndRecord(ColorFlash_Flashtest_Check test, long interval, int ticks) {
        // Runs any pending main-looper tasks before the click, so each recording starts from a
        // quiet looper.
        shadowOf(Looper.getMainLooper()).idle();
        test.findViewById(R.id.btnSubmit1).performClick();
        List<String> modes = new ArrayList<>();
        for (int tick = 0; tick < ticks; tick++) {
            idleFor(tick == 0 ? 0 : interval);
            Camera camera = camera(test);
            // Unlike the receiver tests' record, this expects a camera to be open from the first
            // tick on.
            modes.add(shadowOf(camera).isReleased() ? "released" : camera.getParameters().getFlashMode());
        }
        return modes;
    }

    @Test
    public void flashTestBlinksTheChosenCountAtTheChosenIntervalThenStops() {
        ColorFlash_Flashtest_Check test = flashTest(40, 2);
        assertEquals("50ms", ((TextView) test.findViewById(R.id.time)).getText().toString());
        assertEquals("3blinks", ((TextView) test.findViewById(R.id.num_blinks)).getText().toString());

        // With 50 ms ticks the three blinks alternate torch and off three times, and the camera is
        // released at 300 ms.
        assertEquals(List.of("torch", "off", "torch", "off", "torch", "off", "released"), submitAndRecord(test, 50, 7));
        // Nothing is left scheduled, so the run ends instead of posting itself again.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aSecondSubmitBlinksItsOwnCountOnly() {
        ColorFlash_Flashtest_Check test = flashTest(40, 0);
        // Blink progress 0 still gives one blink.
        assertEquals(List.of("torch", "off", "released"), submitAndRecord(test, 50, 3));
        ((SeekBar) test.findViewById(R.id.seekBar_timeoblink)).setProgress(90);
        ((SeekBar) test.findViewById(R.id.seekBar_numofblinks)).setProgress(1);
        // With 100 ms phases and 50 ms ticks each state shows on two ticks; progress 1 gives two
        // blinks, and the earlier run does not add to that count.
        assertEquals(List.of("torch", "torch", "off", "off", "torch", "torch", "off", "off", "released"),
                submitAndRecord(test, 50, 9));
    }

    @Test
    public void aSubmitDuringARunReplacesItAndLeavingEndsIt() {
        ColorFlash_Flashtest_Check test = flashTest(40, 1);
        test.findViewById(R.id.btnSubmit1).performClick();
        // The first run is 75 ms in, partway through its second phase, when the new Submit
        // restarts with its own two 50 ms blinks.
        idleFor(75);
        assertEquals(List.of("torch", "off", "torch", "off", "released"), submitAndRecord(test, 50, 5));

        // Tearing the activity down right after a Submit leaves nothing queued on the main looper.
        ActivityController<ColorFlash_Flashtest_Check> controller =
                Robolectric.buildActivity(ColorFlash_Flashtest_Check.class).setup();
        controller.get().findViewById(R.id.btnSubmit1).performClick();
        idleFor(0);
        controller.pause().stop().destroy();
        idleFor(0);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void flashTestWithoutFlashShowsTheAlert() {
        // With no flash, Submit shows an alert with the unsupported-device message instead of
        // blinking.
        flash(false);
        ColorFlash_Flashtest_Check test = flashTest(0, 0);
        test.findViewById(R.id.btnSubmit1).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Sorry, your device doesn't support flash light!", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void flashTestFillsItsAdSlot() {
        ColorFlash_Flashtest_Check test = flashTest(0, 0);
        // After idling, the native ad container holds one view and the ad-choices container starts
        // with an AdChoicesView.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = test.findViewById(R.id.native_ad_container);
        assertEquals(1, container.getChildCount());
        ViewGroup choices = test.findViewById(R.id.ad_choices_container);
        assertTrue(choices.getChildAt(0) instanceof AdChoicesView);
    }
}
