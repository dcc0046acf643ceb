/*
 * Robolectric tests of the launcher screen, ColorFlash_Flashlight. setUp declares flash, proximity
 * and accelerometer hardware and registers fake sensors. launch starts the activity from the
 * package's launch intent, with or without the camera permission. Each test then drives clicks,
 * broadcasts, sensor events, permission results and the clock, and reads state back through views,
 * shadows and the activity's private camera field. Preferences in the "Settings" file are written
 * before launch because the activity reads them at start.
 */
package telletor.colorflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import telletor.colorflashlight.Activity.CameraView;
import telletor.colorflashlight.Activity.ColorFlash_Flashlight;
import telletor.colorflashlight.Activity.ColorFlash_Flashtest_Check;
import telletor.colorflashlight.Activity.ColorFlash_PoliceScreenlight;
import telletor.colorflashlight.Activity.ColorFlash_SOSFlashlight;
import telletor.colorflashlight.Activity.ColorFlash_SOSScreenlight;
import telletor.colorflashlight.Activity.ColorFlash_Screenlight;
import telletor.colorflashlight.Activity.ColorFlash_StrobFlashlight;
import telletor.colorflashlight.Activity.ColorFlash_StrobScreenlight;
import unnamed.ShakeDetector;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private ShadowPackageManager packageManager;
    private Sensor accelerometer;
    private Sensor proximity;
    private ActivityController<ColorFlash_Flashlight> controller;
    private ColorFlash_Flashlight activity;

    /**
     * Features and sensors must exist before launch, because the activity inspects them at start;
     * the missing-hardware test turns two of them off again. The sensors are kept so events can be
     * addressed to them.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        packageManager = shadowOf(app.getPackageManager());
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA_FLASH,
                PackageManager.FEATURE_SENSOR_PROXIMITY, PackageManager.FEATURE_SENSOR_ACCELEROMETER}) {
            packageManager.setSystemFeature(feature, true);
        }
        // "sensor" is the value of Context.SENSOR_SERVICE.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService("sensor"));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors.addSensor(accelerometer);
        sensors.addSensor(proximity);
    }

    /** Starts the launcher as Android does, with the camera permission granted or not. */
    private ColorFlash_Flashlight launch(boolean granted, Intent extras) {
        if (granted) {
            // Without this grant the activity asks for the permission, as the permission tests
            // below show.
            shadowOf(app).grantPermissions("android.permission.CAMERA");
        }
        // The launch intent carries the launcher action and category, so the activity receives the
        // intent Android would send; extras are merged into it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs the whole start-up lifecycle through resume before returning.
        controller = Robolectric.buildActivity(ColorFlash_Flashlight.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private ToggleButton toggle() {
        return activity.findViewById(R.id.turn_on_off_flashlight_button);
    }

    private Camera camera() {
        // The private field is read by reflection; it is null whenever the activity holds no
        // camera.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private String flashMode() {
        return camera().getParameters().getFlashMode();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Only Boolean and String values are expected; anything else fails the String cast.
     */
    private void settings(String key, Object value) {
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences("Settings", 0).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    @Test
    public void launcherTogglesTheTorchAndBackReleasesTheCamera() {
        launch(true, null);
        toggle().performClick();
        // The torch state is read from the camera's flash mode, which is "torch" or "off".
        assertEquals("torch", flashMode());
        toggle().performClick();
        assertEquals("off", flashMode());

        toggle().performClick();
        Camera camera = camera();
        // Back turns the flash off at once, but the camera is only released after queued work
        // runs, here within 500 ms of idling.
        activity.onBackPressed();
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(activity.isFinishing());
        idleFor(500);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeLightsTheTorchAgain() {
        launch(true, null);
        toggle().performClick();
        Camera first = camera();
        // Pause releases the camera after that delay and clears the field. Resume relights the
        // torch because the toggle is still checked.
        controller.pause();
        idleFor(500);
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera());
        controller.resume();
        idleFor(500);
        assertEquals("torch", flashMode());

        // Turning off, pausing, resuming and turning on again with no idling leaves the pause's
        // release queued. The assertion requires that queued release to spare the camera lit
        // afterwards.
        toggle().performClick();
        controller.pause();
        controller.resume();
        toggle().performClick();
        idleFor(500);
        assertFalse("a release queued by the pause spares the torch lit since", shadowOf(camera()).isReleased());
    }

    @Test
    public void isFlashOnExtraLightsTheTorchAfterTheDelay() {
        // The "isFlashOn" extra lights the torch only after a delay: the toggle is unchecked at
        // launch and checked after 500 ms.
        Intent extras = new Intent().putExtra("isFlashOn", true);
        launch(true, extras);
        assertFalse(toggle().isChecked());
        idleFor(500);
        assertTrue(toggle().isChecked());
        assertEquals("torch", flashMode());
    }

    @Test
    public void withoutThePermissionItAsksAndOnlyAGrantWiresTheToggle() {
        launch(false, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 122 is the request code the activity uses; the same number returns with permission
        // results and with the settings screen's result.
        assertEquals(122, request.requestCode);
        assertEquals("android.permission.CAMERA", request.requestedPermissions[0]);
        // Before any grant the toggle does not open a camera.
        toggle().performClick();
        assertNull(camera());

        toggle().performClick();
        // 0 is PackageManager.PERMISSION_GRANTED. The two clicks before the grant leave the toggle
        // unchecked, so the click after it lights the torch.
        activity.onRequestPermissionsResult(122, request.requestedPermissions, new int[]{0});
        toggle().performClick();
        assertEquals("torch", flashMode());
    }

    @Test
    public void denialWithRationaleAsksAgainOnYesAndFinishesOnNo() {
        packageManager.setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
        launch(false, null);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED. Because a rationale should be shown, the dialog must carry the
        // rationale text.
        activity.onRequestPermissionsResult(122, first.requestedPermissions, new int[]{-1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission denied", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.permission_camera_rationale), shadowOf(dialog).getMessage().toString());

        // Yes asks again, which shows up as a new request object with the same code while the
        // activity stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        assertEquals(122, second.requestCode);
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(122, second.requestedPermissions, new int[]{-1});
        // A second denial answered with No finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialWithoutRationaleOffersTheSettingsOrFinishes() {
        launch(false, null);
        String[] camera = {"android.permission.CAMERA"};
        // With no rationale to show, a denial leads to the dialog that offers the system settings.
        activity.onRequestPermissionsResult(122, camera, new int[]{-1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_camera_save_settings), shadowOf(dialog).getMessage().toString());
        // Clearing earlier started intents makes the next one read the intent sent by the dialog
        // button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        // The package URI opens this app's details page, and its result comes back under code 122.
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(122, settings.requestCode);
        assertFalse(activity.isFinishing());
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // A result code of 0 (RESULT_CANCELED) is enough; the activity re-checks the permission
        // itself, finds the grant and wires the toggle.
        activity.onActivityResult(122, 0, null);
        toggle().performClick();
        assertEquals("a grant in the settings wires the toggle", "torch", flashMode());

        activity.onRequestPermissionsResult(122, camera, new int[]{-1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertTrue(activity.isFinishing());
    }

    /**
     * The broadcast reaches the activity's receiver only once the main looper has been idled. The
     * level is a percentage and the temperature is in tenths of a degree.
     */
    private void sendBattery(int level, int temperature) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("temperature", temperature));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int batteryImage() {
        ImageView image = activity.findViewById(R.id.flashlight_battery_level_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void batteryBroadcastShowsLevelTemperatureAndTheImageForItsTens() {
        launch(true, null);
        sendBattery(57, 253);
        assertEquals("57%", ((TextView) activity.findViewById(R.id.flashlight_battery_level)).getText().toString());
        // 253 tenths shows as 25,3 with a comma. Level 57 picks the 50 image because the image
        // follows the level's tens, so 9 picks 0 and 100 picks 100.
        assertEquals("25,3\u00B0C", ((TextView) activity.findViewById(R.id.flashlight_battery_temperature)).getText().toString());
        assertEquals(R.drawable.battery_50, batteryImage());
        sendBattery(9, 300);
        assertEquals(R.drawable.battery_0, batteryImage());
        sendBattery(100, 300);
        assertEquals(R.drawable.battery_100, batteryImage());
    }

    @Test
    public void batterySettingsHideLevelAndTemperature() {
        // Hiding the level hides both its text and its image as INVISIBLE, not GONE, while the
        // temperature stays visible.
        settings("BatteryLevel", false);
        launch(true, null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.flashlight_battery_level).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.flashlight_battery_level_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashlight_battery_temperature).getVisibility());

        settings("BatteryLevel", true);
        settings("BatteryTemperature", false);
        launch(true, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashlight_battery_level).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.flashlight_battery_temperature).getVisibility());
    }

    /** Three quick readings, each over the default "ShakeSpeed" of 30 from the one before. */
    private void shake() {
        // The x values 40, 0, 40 make each reading differ from the one before by 40.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService("sensor"));
        for (float x : new float[]{40f, 0f, 40f}) {
            sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, 0f, 0f}).build());
        }
    }

    @Test
    public void shakeTogglesTheTorchOncePerPause() {
        launch(true, null);
        // 2000 ms after launch a shake counts. Another shake 1500 ms later is dropped, and one
        // 2100 ms after the first toggles again, so the default pause lies between those two gaps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        shake();
        assertTrue(toggle().isChecked());
        assertEquals("torch", flashMode());

        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        shake();
        assertTrue("a shake within ShakePausaValue is dropped", toggle().isChecked());

        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        shake();
        assertFalse(toggle().isChecked());
        assertEquals("off", flashMode());
    }

    @Test
    public void shakeSettingsSetThePauseOrTurnShakingOff() {
        // ShakePausaValue is stored as a string. At 500, a shake 600 ms after launch already
        // counts.
        settings("ShakePausaValue", "500");
        launch(true, null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        shake();
        assertTrue(toggle().isChecked());

        // With "Shake" false, even a shake 3000 ms after launch leaves the torch off.
        settings("Shake", false);
        launch(true, null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        shake();
        assertFalse(toggle().isChecked());
    }

    /**
     * A proximity event carries a single value, the distance.
     */
    private void proximityReading(float value) {
        shadowOf((SensorManager) app.getSystemService("sensor")).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{value}).build());
    }

    @Test
    public void proximityTurnsTheTorchOffUnlessTheSettingIsOff() {
        launch(true, null);
        toggle().performClick();
        // The first reading of 5 counts as far and turns the lit torch off. The following 0 counts
        // as near and turns it off as well.
        proximityReading(5f);
        assertFalse(toggle().isChecked());
        assertEquals("off", flashMode());
        toggle().performClick();
        proximityReading(0f);
        assertFalse(toggle().isChecked());

        // With "Proximity" false, the same far reading leaves the torch lit.
        settings("Proximity", false);
        launch(true, null);
        toggle().performClick();
        proximityReading(5f);
        assertTrue(toggle().isChecked());
    }

    @Test
    public void proximityReadingsTellNearFromFar() {
        StringBuilder calls = new StringBuilder();
        // The detector is driven directly and reports only changes. The first reading already
        // reports far, and the repeated 0 adds nothing.
        ShakeDetector detector = new ShakeDetector();
        detector.listener = new ShakeDetector.ShakeListener() {
            public void onShake() {
            }

            public void onFar() {
                calls.append("far ");
            }

            public void onNear() {
                calls.append("near ");
            }
        };
        for (float value : new float[]{5f, 0f, 0f, 5f}) {
            detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{value}).build());
        }
        assertEquals("far near far ", calls.toString());
    }

    @Test
    public void missingHardwareShowsOneLineEachAndOkClosesIt() {
        // Missing flash and a missing accelerometer each add one line to the message, in that
        // order, and each line ends with a newline.
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        packageManager.setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, false);
        launch(false, null);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getString(R.string.no_LED_flash) + "\n" + app.getString(R.string.no_accelerometer) + "\n",
                ((TextView) warning.findViewById(R.id.message)).getText().toString());
        warning.findViewById(R.id.ok_button1).performClick();
        assertFalse(warning.isShowing());
    }

    @Test
    public void noWarningWithAllHardware() {
        launch(true, null);
        // A null result means no dialog of any kind was shown during this launch.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Clicks the button and loads the class named by the intent it started.
     */
    private Class<?> clickAndStarted(int id) {
        activity.findViewById(id).performClick();
        return ReflectionHelpers.loadClass(getClass().getClassLoader(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menusOpenOneAtATimeAndEveryButtonOpensItsScreen() {
        launch(true, null);
        View flashList = activity.findViewById(R.id.flashlist);
        View screenList = activity.findViewById(R.id.screenlist);
        // Opening a menu hides the torch toggle as INVISIBLE. Opening the other menu makes the
        // first one GONE, and closing the open menu shows the toggle again.
        activity.findViewById(R.id.flashlight).performClick();
        assertEquals(View.VISIBLE, flashList.getVisibility());
        assertEquals(View.INVISIBLE, toggle().getVisibility());
        activity.findViewById(R.id.flashlight_screen_button).performClick();
        assertEquals(View.GONE, flashList.getVisibility());
        assertEquals(View.VISIBLE, screenList.getVisibility());
        activity.findViewById(R.id.flashlight_screen_button).performClick();
        assertEquals(View.GONE, screenList.getVisibility());
        assertEquals(View.VISIBLE, toggle().getVisibility());
        activity.findViewById(R.id.flashlight).performClick();
        activity.findViewById(R.id.flashlight).performClick();
        assertEquals(View.GONE, flashList.getVisibility());

        assertEquals(ColorFlash_SOSFlashlight.class, clickAndStarted(R.id.flashlight_sos_button));
        assertEquals(ColorFlash_StrobFlashlight.class, clickAndStarted(R.id.flashlight_strob_button));
        assertEquals(ColorFlash_Screenlight.class, clickAndStarted(R.id.screenlight_color_button));
        assertEquals(ColorFlash_PoliceScreenlight.class, clickAndStarted(R.id.screenlight_police_button));
        assertEquals(ColorFlash_SOSScreenlight.class, clickAndStarted(R.id.screenlight_sos_button));
        assertEquals(ColorFlash_StrobScreenlight.class, clickAndStarted(R.id.screenlight_strob_button));
        assertEquals(CameraView.class, clickAndStarted(R.id.cameraview));
        assertEquals(ColorFlash_Flashtest_Check.class, clickAndStarted(R.id.flashtest));

        // icback finishes the screen.
        activity.findViewById(R.id.icback).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withEitherMenuOpenEveryButtonFitsAndCanBeScrolledTo() {
        launch(true, null);
        int[][] menus = {{R.id.flashlight, R.id.flashlight_sos_button, R.id.flashlight_strob_button},
                {R.id.flashlight_screen_button, R.id.screenlight_color_button, R.id.screenlight_police_button,
                        R.id.screenlight_sos_button, R.id.screenlight_strob_button}};
        for (int[] menu : menus) {
            // Idling after opening a menu lets layout run before sizes are measured.
            activity.findViewById(menu[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int id : menu) {
                assertFitsAndCanBeScrolledTo(id);
            }
            assertFitsAndCanBeScrolledTo(R.id.cameraview);
            assertFitsAndCanBeScrolledTo(R.id.flashtest);
            activity.findViewById(menu[0]).performClick();
        }
    }

    private void assertFitsAndCanBeScrolledTo(int id) {
        Button button = activity.findViewById(id);
        // A width below the minimum would mean the button was squeezed to fit.
        assertTrue(button.getWidth() >= button.getMinWidth());
        // With immediate set to true the scroll happens without animation. After idling, the
        // visible rectangle must match the button's full size, so the whole button is on screen.
        button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        assertTrue(button.getGlobalVisibleRect(shown));
        assertEquals(button.getWidth() + "x" + button.getHeight(), shown.width() + "x" + shown.height());
    }
}
