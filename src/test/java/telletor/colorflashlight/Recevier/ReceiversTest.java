/*
 * Drives the phone-state and SMS broadcast receivers under Robolectric and checks the torch
 * pattern each one produces. setUp reports a camera flash and writes blink settings into the
 * default shared preferences, which single tests then change. broadcast() delivers an intent and
 * returns the one receiver declared for it, and callState() sets the call state the telephony
 * service reports. record() then samples that receiver's camera field tick by tick while advancing
 * the main looper's clock. The call state is therefore set before recording, and the samples are
 * read in the order they were taken.
 */
package telletor.colorflashlight.Recevier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.BatteryLevelHelper;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reports a camera flash on the device for every test here, since each expectation below
        // except "none" needs an opened camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The expectations rest on these values: calls give torch/off/torch at 100 ms ticks, which
        // is two blinks; SMS gives one lit blink held across two 100 ms ticks.
        prefs.edit().putInt("blinktime", 100).putInt("noofblinks", 2)
                .putInt("blinktimes", 200).putInt("noofblinkss", 1).commit();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs each task that falls due;
        // zero runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends the broadcast as Android would and hands back the manifest's receiver of it. */
    private BroadcastReceiver broadcast(String action) {
        Intent intent = new Intent(action);
        app.sendBroadcast(intent);
        // Delivery happens on the main looper, so the receiver has not run until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        // Requires exactly one matching receiver, so a second declaration for the same action
        // fails here rather than in later assertions.
        assertEquals(1, receivers.size());
        return receivers.get(0);
    }

    private static void callState(int state) {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the call state through the shadow of the application's TelephonyManager.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    /** The torch at each tick, interval ms apart, from now on. */
    private static List<String> record(BroadcastReceiver receiver, long interval, int ticks) {
        List<String> modes = new ArrayList<>();
        for (int tick = 0; tick < ticks; tick++) {
            // The first sample is taken without advancing time, so element 0 is the state right
            // after the broadcast, and each later one is interval ms further on.
            idleFor(tick == 0 ? 0 : interval);
            // Reads the receiver's private camera field: null gives "none", a released camera
            // gives "released", and otherwise its current flash mode is recorded.
            Camera camera = ReflectionHelpers.getField(receiver, "camera");
            modes.add(camera == null ? "none" : shadowOf(camera).isReleased() ? "released"
                    : camera.getParameters().getFlashMode());
        }
        return modes;
    }

    @Test
    public void ringingBlinksTheTorchTheSetCountAndReleasesTheCamera() {
        BroadcastReceiver receiver = broadcast(PHONE_STATE);
        callState(TelephonyManager.CALL_STATE_RINGING);
        // At 100 ms ticks the torch is on at 0, off at 100 and on at 200, and the camera is
        // released by 300 and stays released.
        assertEquals(List.of("torch", "off", "torch", "released", "released"), record(receiver, 100, 5));
    }

    @Test
    public void answeringStopsTheBlinking() {
        BroadcastReceiver receiver = broadcast(PHONE_STATE);
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(List.of("torch"), record(receiver, 100, 1));
        // Going off-hook after the first lit tick must release the camera within the next 100 ms.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(List.of("released", "released"), record(receiver, 100, 2));
        callState(TelephonyManager.CALL_STATE_IDLE);
        // Reads the shadow's internal registration map to check that no phone-state listener is
        // left once the call is idle.
        Map<?, ?> listeners = ReflectionHelpers.getField(
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)), "phoneStateRegistrations");
        assertEquals("the call's listener is gone once it ends", 0, listeners.size());
    }

    /** A receiver as Android makes one for each broadcast, and what it does on the next ring. */
    private String ring() {
        // Starts from idle so that each call makes a fresh change to ringing.
        callState(TelephonyManager.CALL_STATE_IDLE);
        // A new instance is called directly, as for each real broadcast, so nothing carries over
        // between calls.
        BroadcastReceiver receiver = new Incoming_CallState_Receiver();
        receiver.onReceive(app, new Intent(PHONE_STATE));
        callState(TelephonyManager.CALL_STATE_RINGING);
        // Only the first sample counts: "none" means the receiver opened no camera.
        return record(receiver, 100, 1).get(0);
    }

    @Test
    public void ringingFlashesOnlyAboveTheBatteryThresholdAndWhenSettingsAllow() {
        // A stored battery level of 15 gives no flash while 16 flashes, so the cut-off lies
        // between them.
        prefs.edit().putInt("bat_level_pref", 15).commit();
        assertEquals("none", ring());
        prefs.edit().putInt("bat_level_pref", 16).commit();
        assertEquals("torch", ring());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate ringer mode the vibrate preference decides: false suppresses the flash and
        // true allows it.
        prefs.edit().putBoolean("vibrate", false).commit();
        assertEquals("none", ring());
        prefs.edit().putBoolean("vibrate", true).commit();
        assertEquals("torch", ring());

        // With call set to false nothing flashes, even in the mode that flashed just before.
        prefs.edit().putBoolean("call", false).commit();
        assertEquals("none", ring());
    }

    @Test
    public void smsBlinksWithItsOwnSettings() {
        BroadcastReceiver receiver = broadcast(SMS_RECEIVED);
        // Uses the SMS settings: lit on the 0 and 100 ms ticks, then the camera is released by 200
        // ms.
        assertEquals(List.of("torch", "torch", "released", "released"), record(receiver, 100, 4));
    }

    @Test
    public void smsRulesSilentModeAndOtherActions() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // In silent mode with silents false, the SMS receiver opens no camera.
        prefs.edit().putBoolean("silents", false).commit();
        BroadcastReceiver receiver = broadcast(SMS_RECEIVED);
        assertEquals(List.of("none"), record(receiver, 100, 1));

        prefs.edit().putBoolean("silents", true).commit();
        // A fresh receiver given an unrelated action leaves its camera null, and the same instance
        // then flashes for SMS_RECEIVED, which shows the action check stopped it.
        receiver = new Sms_Receiver();
        receiver.onReceive(app, new Intent("android.intent.action.OTHER"));
        assertNull(ReflectionHelpers.getField(receiver, "camera"));
        receiver.onReceive(app, new Intent(SMS_RECEIVED));
        assertEquals(List.of("torch"), record(receiver, 100, 1));
    }

    @Test
    public void theBatteryHelperStoresTheLevelAsAPercentageOfTheScale() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 1).putExtra("scale", 3));
        new BatteryLevelHelper().saveLevel(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Level 1 of scale 3 is stored as the integer 33.
        assertEquals(33, prefs.getInt("bat_level_pref", -1));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        // Receiving an SMS also refreshes the stored level from the sticky battery intent: 45 of
        // 50 gives 90.
        broadcast(SMS_RECEIVED);
        assertEquals(90, prefs.getInt("bat_level_pref", -1));

        // A battery intent without a scale extra leaves the earlier 90 in place.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20));
        new BatteryLevelHelper().saveLevel(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no scale, nothing stored", 90, prefs.getInt("bat_level_pref", -1));
    }
}
