/*
 * Shows a flashlight screen whose toggle switches the camera LED torch, with menus that open SOS,
 * strobe, screen-light, camera-view and flash-test activities. The toggle gets its torch listener
 * only once camera permission is granted: at once in onCreate, from the permission dialog result,
 * or on return from the app-settings screen. One Camera object is opened lazily by turnTorchOn and
 * released either directly or by a delayed release that pause, stop and back schedule, and that
 * the paused flag skips if the activity has resumed. Shake and proximity events from one detector,
 * and battery broadcasts feeding an observed battery state, drive the toggle and the battery
 * readouts, each gated by the "Settings" preferences.
 */
package telletor.colorflashlight.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

import telletor.colorflashlight.Subfile.BatteryImage;

import unnamed.BatteryState;
import unnamed.FeatureWarning;
import unnamed.ShakeDetector;

/**
 * Serves as the click listener for every menu button wired in onCreate and as the Observer of the
 * battery state; of the surface callbacks, only surfaceDestroyed does any work.
 */
public class ColorFlash_Flashlight extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener, Observer
{
    protected String statusText = "";
    Button cameraViewButton;
    Boolean flashAvailable;
    LinearLayout flashList;
    Button flashlightButton;
    Button flashlightScreenButton;
    private Boolean flashOn;
    /**
     * Set to 122 in onCreate and used both for the runtime permission request and for the
     * app-settings screen, so onActivityResult and onRequestPermissionsResult can recognise either
     * return.
     */
    private int permissionRequestCode;
    PermissionCallback permissionCallback;
    private Camera.Parameters cameraParams;
    private SharedPreferences.Editor prefsEditor;
    private String cameraPermission;
    private String deniedText;
    private SensorManager sensorManager;
    private int delayValue;
    private String rationaleText;
    /**
     * Records whether the last handled shake turned the toggle on or off.
     */
    private Boolean shakeOn;
    private ShakeDetector shakeDetector;
    private Boolean proximityOn;
    private int shakePause;
    /**
     * elapsedRealtime of the last shake that passed the pause check; starting at 0 lets the first
     * shake through once uptime exceeds shakePause.
     */
    private long lastShakeTime;
    private long lastSensorTime;
    Button screenColorButton;
    LinearLayout screenList;
    Button screenPoliceButton;
    Button screenSosButton;
    Button screenStrobButton;
    /**
     * Starts true so proximity events arriving before the first onResume are ignored; onResume
     * clears it and onPause sets it again, and the delayed camera release reads it.
     */
    public boolean paused;
    /**
     * Shared delay in milliseconds for the scheduled camera release, the reopen in onResume and
     * the auto-on from the "isFlashOn" extra.
     */
    int delayMillis;
    /**
     * True while the flash submenu is collapsed; onClick flips it together with the list's
     * visibility, and screenListHidden does the same for the screen-light submenu.
     */
    boolean flashListHidden;
    boolean screenListHidden;
    Button sosButton;
    Button strobButton;
    ToggleButton torchToggle;

	private FeatureWarning messenger;
    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;
    /**
     * Null whenever no camera is held; turnTorchOn opens it only when null, and releaseCamera
     * resets it so the next turnTorchOn reopens it.
     */
    private Camera camera;
    private BatteryState batteryState;
    private TextView batteryTempText;
    private TextView batteryLevelText;
    private BatteryImage batteryImage;
    SurfaceView surfaceView;
    private SharedPreferences settings;

    /**
     * Outcome of the camera permission flow: a grant installs the torch listener and starts
     * battery updates, a denial closes the activity.
     */
    public interface PermissionCallback {
        void onPermissionDenied();
        void onPermissionGranted();
    }

/**
 * Builds the shake/proximity listener and the battery receiver up front, so onResume and
 * onPermissionGranted can register them without recreating them.
 */
public ColorFlash_Flashlight() {
        this.paused = true;
        this.delayMillis = 500;
        this.flashListHidden = true;
        this.screenListHidden = true;
        this.shakeCallback = new ShakeDetector.ShakeListener() {
        public final void onShake() {
        // Debounces shakes: with shakePause 2000 and the last handled shake at 10,000 ms, a shake
        // at 11,500 ms (1,500 apart) is dropped and one at 12,100 ms is handled.
        if (SystemClock.elapsedRealtime() - ColorFlash_Flashlight.this.lastShakeTime < ColorFlash_Flashlight.this.shakePause) {
        return;
        }
        // The time is stored before the "Shake" setting is read, so a shake ignored because the
        // setting is off still restarts the pause window.
        ColorFlash_Flashlight.this.lastShakeTime = SystemClock.elapsedRealtime();
        if (!ColorFlash_Flashlight.this.settings.getBoolean("Shake", true)) {
        return;
        }
        // The toggle's own state decides, so a shake after a change by hand still flips it.
        if (ColorFlash_Flashlight.this.torchToggle.isChecked()) {
        ColorFlash_Flashlight.this.shakeOn = Boolean.FALSE;
        ColorFlash_Flashlight.this.torchToggle.setChecked(false);
        return;
        }
        ColorFlash_Flashlight.this.shakeOn = Boolean.TRUE;
        ColorFlash_Flashlight.this.torchToggle.setChecked(true);
        }

        // Near and far events are handled identically: while resumed and with "Proximity" enabled,
        // each unchecks the toggle, and the checked-change listener then turns the torch off.
        public final void onNear() {
        if (!ColorFlash_Flashlight.this.paused) {
        if (!ColorFlash_Flashlight.this.settings.getBoolean("Proximity", true)) {
        return;
        }
        ColorFlash_Flashlight.this.torchToggle.setChecked(false);
        }
        }

        public final void onFar() {
        if (!ColorFlash_Flashlight.this.paused) {
        if (!ColorFlash_Flashlight.this.settings.getBoolean("Proximity", true)) {
        return;
        }
        ColorFlash_Flashlight.this.torchToggle.setChecked(false);
        }
        }
        };
        // Stores level and temperature from each battery broadcast into batteryState; update
        // repaints the readouts when the observed state notifies this activity.
        this.batteryReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
        // Missing extras fall back to 0, which update shows as 0% and the empty battery image.
        ColorFlash_Flashlight.this.batteryState.setLevel(intent.getIntExtra("level", 0));
        ColorFlash_Flashlight.this.batteryState.setTemperature(intent.getIntExtra("temperature", 0));
        }
        };
        this.lastShakeTime = 0;
        this.lastSensorTime = 0;
}

    /**
     * unregisterListener with only the listener removes the detector from every sensor it was
     * registered for, both accelerometer and proximity.
     */
    private void unregisterSensors() {
        this.sensorManager.unregisterListener(this.shakeDetector);
        this.proximityOn = Boolean.FALSE;
    }

    /**
     * The release is delayed by delayMillis (500 ms) and runs on the thread that called this
     * method. A release that comes due after the activity has resumed again, and is not
     * finishing, is skipped, so it never closes a camera that the torch has opened since.
     */
    private void scheduleCameraRelease() {
        new Handler().postDelayed(new Runnable() {
            public final void run() {
                if (ColorFlash_Flashlight.this.paused || ColorFlash_Flashlight.this.isFinishing()) {
                    ColorFlash_Flashlight.this.releaseCamera();
                }
            }
        }, this.delayMillis);
    }

    /**
     * Stores the flash result in flashAvailable for the checked-change listener, and shows one
     * warning only when at least one of flash, proximity or accelerometer is missing.
     */
    public final void checkHardware() {
        this.flashAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        boolean hasProximity = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        boolean hasAccelerometer = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        if (!hasAccelerometer || !hasProximity || !this.flashAvailable) {
            String warning = "";
            if (!this.flashAvailable) {
                warning = getString(R.string.no_LED_flash) + "\n";
            }
            if (!hasProximity) {
                warning = warning + getString(R.string.no_proximity) + "\n";
            }
            // Each missing feature adds its own line; a device without flash and accelerometer but
            // with proximity gets the no-flash text and the no-accelerometer text on two lines.
            String warningText = !hasAccelerometer
                ? warning + getString(R.string.no_accelerometer) + "\n" : warning;
            this.messenger.showMessage(warningText);
        }
    }

    /**
     * Only clears torch mode; the camera stays open and in preview, so releasing it is left to
     * releaseCamera or the scheduled release. Any exception, including a null flash mode, is
     * swallowed and leaves the torch as it was.
     */
    public final void turnTorchOff() {
        try {
            if (this.camera != null) {
                this.cameraParams = this.camera.getParameters();
                if (this.cameraParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    this.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    this.camera.setParameters(this.cameraParams);
                }
            }
        } catch (Exception exception) {}
    }

    /**
     * Opens the camera and starts its preview on first use, then sets torch mode on every call; a
     * preview display error is only logged, and any other failure is swallowed so the toggle can
     * stay checked.
     */
    public final void turnTorchOn() {
        try {
            // The flash feature is rechecked on each call, so on a device without flash the toggle
            // changes state but no camera is opened.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                if (this.camera == null) {
                    this.camera = Camera.open();
                    try {
                        this.camera.setPreviewDisplay(this.surfaceHolder);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        Log.i("FlashlightActivity", exception.toString());
                        Log.i("FlashlightActivity", exception.getMessage());
                    }
                    this.camera.startPreview();
                }
                this.cameraParams = this.camera.getParameters();
                this.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                this.camera.setParameters(this.cameraParams);
            }
        } catch (Exception e) {}
    }

    /**
     * Safe to call repeatedly: the null check makes the onPause, onStop and back-press releases a
     * no-op after the first one.
     */
    public final void releaseCamera() {
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
        }
    }

    public void onActivityResult(int requestId, int resultCode, Intent intent) {
        // Only the return from the app-settings screen uses this request code. A camera
        // permission granted there installs the torch listener as a grant in the dialog does.
        if (requestId == this.permissionRequestCode && ContextCompat.checkSelfPermission(this,
                this.cameraPermission) == PackageManager.PERMISSION_GRANTED) {
            this.permissionCallback.onPermissionGranted();
        }
    }

    /**
     * super finishes the activity first, so isFinishing is true when the delayed release runs and
     * the camera is released even if paused is still false.
     */
    public void onBackPressed() {
        super.onBackPressed();
        turnTorchOff();
        scheduleCameraRelease();
    }

    /**
     * Dispatches every menu button by view id; the torch toggle is hidden while either submenu is
     * open and shown again when it closes.
     */
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.cameraview:
                startActivity(new Intent(this, CameraView.class));
                return;
            case R.id.flashtest:
                startActivity(new Intent(this, ColorFlash_Flashtest_Check.class));
                return;
            case R.id.flashlight:
                // Opening the flash list always collapses the screen list first, so at most one
                // submenu is visible.
                this.screenList.setVisibility(View.GONE);
                if (this.flashListHidden) {
                    this.torchToggle.setVisibility(View.INVISIBLE);
                    this.flashList.setVisibility(View.VISIBLE);
                    this.flashListHidden = false;
                    return;
                }
                this.torchToggle.setVisibility(View.VISIBLE);
                this.flashList.setVisibility(View.GONE);
                this.flashListHidden = true;
                return;
            case R.id.flashlight_screen_button:
                // Forces the flash submenu shut and resets its flag before toggling the screen
                // submenu.
                this.flashList.setVisibility(View.GONE);
                this.flashListHidden = true;
                if (this.screenListHidden) {
                    this.torchToggle.setVisibility(View.INVISIBLE);
                    this.screenList.setVisibility(View.VISIBLE);
                    this.screenListHidden = false;
                    return;
                }
                this.torchToggle.setVisibility(View.VISIBLE);
                this.screenList.setVisibility(View.GONE);
                this.screenListHidden = true;
                return;
            // SOS and strobe close the flash submenu and restore the toggle before starting their
            // activity, so the menu is collapsed on return.
            case R.id.flashlight_sos_button:
                this.torchToggle.setVisibility(View.VISIBLE);
                this.flashList.setVisibility(View.GONE);
                this.flashListHidden = true;
                intent = new Intent(this, ColorFlash_SOSFlashlight.class);
                startActivity(intent);
                return;
            case R.id.flashlight_strob_button:
                this.torchToggle.setVisibility(View.VISIBLE);
                this.flashList.setVisibility(View.GONE);
                this.flashListHidden = true;
                intent = new Intent(this, ColorFlash_StrobFlashlight.class);
                startActivity(intent);
                return;
            // The screen-light buttons leave the screen submenu open when starting their activity.
            case R.id.screenlight_color_button:
                intent = new Intent(this, ColorFlash_Screenlight.class);
                startActivity(intent);
                return;
            case R.id.screenlight_police_button:
                intent = new Intent(this, ColorFlash_PoliceScreenlight.class);
                startActivity(intent);
                return;
            case R.id.screenlight_sos_button:
                intent = new Intent(this, ColorFlash_SOSScreenlight.class);
                startActivity(intent);
                return;
            case R.id.screenlight_strob_button:
                intent = new Intent(this, ColorFlash_StrobScreenlight.class);
                startActivity(intent);
                return;
            default:
                return;
        }
    }

    /**
     * Reads the preferences, wires every button, then either requests camera permission or, if it
     * is already granted, runs the grant callback directly so the torch listener and battery
     * receiver are set up.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colorflash_activity_flashlight);
        findViewById(R.id.icback).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ColorFlash_Flashlight.this.finish();
            }
        });
        // The messenger must exist before checkHardware, which uses it to show the missing-feature
        // warning.
        this.messenger = new FeatureWarning(this);
        checkHardware();
        this.batteryState = new BatteryState();
        this.batteryState.addObserver(this);
        // All toggles read below and in onResume come from this private "Settings" file,
        // defaulting to true when a key is absent.
        this.settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        this.prefsEditor = this.settings.edit();
        if (this.settings.getBoolean("KeepScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        this.shakeOn = Boolean.FALSE;
        this.proximityOn = Boolean.TRUE;
        this.flashOn = Boolean.FALSE;
        this.delayMillis = 500;
        // Both values are stored as strings and parsed here; a stored value that is not an integer
        // makes parseInt throw and stops onCreate.
        this.shakePause = Integer.parseInt(this.settings.getString("ShakePausaValue", "2000"));
        this.delayValue = Integer.parseInt(this.settings.getString("DelayValue", "2000"));
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.surfaceView = findViewById(R.id.surface_view1);
        this.batteryTempText = findViewById(R.id.flashlight_battery_temperature);
        this.batteryLevelText = findViewById(R.id.flashlight_battery_level);
        this.batteryImage = findViewById(R.id.flashlight_battery_level_image);
        this.torchToggle = findViewById(R.id.turn_on_off_flashlight_button);
        this.flashlightScreenButton = findViewById(R.id.flashlight_screen_button);
        this.flashlightScreenButton.setOnClickListener(this);
        if (this.settings.getBoolean("BatteryTemperature", true)) {
            this.batteryTempText.setVisibility(View.VISIBLE);
        } else {
            this.batteryTempText.setVisibility(View.INVISIBLE);
        }
        if (this.settings.getBoolean("BatteryLevel", true)) {
            this.batteryLevelText.setVisibility(View.VISIBLE);
            this.batteryImage.setVisibility(View.VISIBLE);
        } else {
            this.batteryLevelText.setVisibility(View.INVISIBLE);
            this.batteryImage.setVisibility(View.INVISIBLE);
        }
        this.flashlightButton = findViewById(R.id.flashlight);
        this.flashlightButton.setOnClickListener(this);
        this.flashList = findViewById(R.id.flashlist);
        this.sosButton = findViewById(R.id.flashlight_sos_button);
        this.sosButton.setOnClickListener(this);
        this.strobButton = findViewById(R.id.flashlight_strob_button);
        this.strobButton.setOnClickListener(this);
        this.screenList = findViewById(R.id.screenlist);
        this.screenStrobButton = findViewById(R.id.screenlight_strob_button);
        this.screenStrobButton.setOnClickListener(this);
        this.screenSosButton = findViewById(R.id.screenlight_sos_button);
        this.screenSosButton.setOnClickListener(this);
        this.screenPoliceButton = findViewById(R.id.screenlight_police_button);
        this.screenPoliceButton.setOnClickListener(this);
        this.screenColorButton = findViewById(R.id.screenlight_color_button);
        this.screenColorButton.setOnClickListener(this);
        this.cameraViewButton = findViewById(R.id.cameraview);
        this.cameraViewButton.setOnClickListener(this);
        findViewById(R.id.flashtest).setOnClickListener(this);
        String rationale = getString(R.string.permission_camera_rationale);
        String saveSettingsText = getString(R.string.permission_camera_save_settings);
        // Defined before the permission check below so that both the direct path and the later
        // permission results find it set.
        this.permissionCallback = new PermissionCallback() {
            public final void onPermissionGranted() {
                // Checking the toggle turns the torch on; unchecking turns it off only when flash
                // was detected, since without flash no camera was opened.
                ColorFlash_Flashlight.this.torchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            ColorFlash_Flashlight.this.turnTorchOn();
                        } else if (ColorFlash_Flashlight.this.flashAvailable) {
                            ColorFlash_Flashlight.this.turnTorchOff();
                        }
                    }
                });
                // Rechecks hardware after the grant, refreshing flashAvailable before the listener
                // can first read it; a missing-feature warning can show again here.
                ColorFlash_Flashlight.this.checkHardware();
                // A caller may pass "isFlashOn" to start with the torch lit; the toggle is checked
                // after delayMillis, and the listener installed above then calls turnTorchOn.
                if (ColorFlash_Flashlight.this.getIntent().getBooleanExtra("isFlashOn", false)) {
                    new Handler().postDelayed(new Runnable() {
                        public final void run() {
                            ColorFlash_Flashlight.this.torchToggle.setChecked(true);
                        }
                    }, ColorFlash_Flashlight.this.delayMillis);
                }
                // Battery broadcasts start only after the grant; ACTION_BATTERY_CHANGED is sticky,
                // so the current level arrives right after registering.
                ColorFlash_Flashlight.this.registerReceiver(ColorFlash_Flashlight.this.batteryReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }

            public final void onPermissionDenied() {
                ColorFlash_Flashlight.this.finish();
            }
        };
        this.cameraPermission = Manifest.permission.CAMERA;
        this.permissionRequestCode = 122;
        this.rationaleText = rationale;
        this.deniedText = saveSettingsText;
        if (this.rationaleText.equals("")) {
            this.rationaleText = getString(R.string.permission_camera_rationale);
        }
        if (this.deniedText.equals("")) {
            this.deniedText = getString(R.string.permission_camera_save_settings);
        }
        // Without the permission, the system dialog answers through onRequestPermissionsResult;
        // with it, the grant path runs immediately.
        if (ContextCompat.checkSelfPermission(this,
                this.cameraPermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{this.cameraPermission},
                    this.permissionRequestCode);
        } else if (this.permissionCallback != null) {
            this.permissionCallback.onPermissionGranted();
        }
    }

    /**
     * paused is set before scheduling the release so the delayed runnable sees it; the receiver
     * and both sensors stop until onResume registers them again.
     */
    public void onPause() {
        super.onPause();
        this.paused = true;
        scheduleCameraRelease();
        unregisterReceiver(this.batteryReceiver);
        unregisterSensors();
    }

    /**
     * Handles only this activity's request code; an empty result array, as from an interrupted
     * request, does nothing and leaves the toggle without a listener.
     */
    public void onRequestPermissionsResult(int requestId, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestId, permissions, grantResults);

        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestId == this.permissionRequestCode) {
                    if (this.permissionCallback != null) {
                        this.permissionCallback.onPermissionGranted();
                        return;
                    }
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED && requestId == this.permissionRequestCode) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, this.cameraPermission)) {
                    // Yes asks for the permission again and brings the answer back here; No
                    // finishes the activity through onPermissionDenied.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(this.getString(R.string.permission_denied));
                    dialog.setMessage(this.rationaleText);

                    dialog.setPositiveButton(this.getString(R.string.yes),
                            (dialogInterface, which) -> {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{this.cameraPermission},
                                        this.permissionRequestCode);
                            });

                    dialog.setNegativeButton(this.getString(R.string.no),
                            (dialogInterface, which) -> {
                                if (this.permissionCallback != null) {
                                    this.permissionCallback.onPermissionDenied();
                                }
                            });
                    dialog.show();
                } else {
                    // After a permanent denial, the positive button opens this app's details page
                    // in system settings.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(this.getString(R.string.permission_denied));
                    dialog.setMessage(this.deniedText);

                    dialog.setPositiveButton(this.getString(R.string.goToSettings),
                            (dialogInterface, which) -> {
                                Intent intent = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", this.getPackageName(), null));
                                // Started with the permission request code so that
                                // onActivityResult recognises the return and rechecks the
                                // permission.
                                this.startActivityForResult(intent,
                                        this.permissionRequestCode);
                            });

                    dialog.setNegativeButton(this.getString(R.string.cancel),
                            (dialogInterface, which) -> {
                                if (this.permissionCallback != null) {
                                    this.permissionCallback.onPermissionDenied();
                                }
                            });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Clearing paused makes any release still scheduled from onPause skip itself, then reapplies
     * settings that may have changed while away.
     */
    public void onResume() {
        super.onResume();
        this.paused = false;
        registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Battery views are shown or hidden again here, as in onCreate, so changes made in another
        // screen take effect on return.
        if (this.settings.getBoolean("BatteryLevel", true)) {
            this.batteryLevelText.setVisibility(View.VISIBLE);
            this.batteryImage.setVisibility(View.VISIBLE);
        } else {
            this.batteryImage.setVisibility(View.INVISIBLE);
            this.batteryLevelText.setVisibility(View.INVISIBLE);
        }
        if (this.settings.getBoolean("BatteryTemperature", true)) {
            this.batteryTempText.setVisibility(View.VISIBLE);
        } else {
            this.batteryTempText.setVisibility(View.INVISIBLE);
        }
        // If the toggle stayed checked, the held camera is dropped and a new one is opened after
        // delayMillis, which also reapplies torch mode.
        if (this.torchToggle.isChecked()) {
            releaseCamera();
            new Handler().postDelayed(new Runnable() {
                public final void run() {
                    ColorFlash_Flashlight.this.turnTorchOn();
                }
            }, this.delayMillis);
        }
        // A new detector is built on every resume so it picks up the current "ShakeSpeed"
        // threshold (default 30) and the shared shake callback.
        this.shakeDetector = new ShakeDetector();
        this.shakeDetector.threshold = this.settings.getInt("ShakeSpeed", 30);
        this.shakeDetector.listener = this.shakeCallback;
        if (this.settings.getBoolean("Shake", true)) {
            this.sensorManager.registerListener(this.shakeDetector,
                    this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        } else {
            // With shaking disabled this also clears proximityOn, which the proximity branch below
            // sets back when proximity is enabled.
            unregisterSensors();
        }
        if (this.settings.getBoolean("Proximity", true)) {
            // The same detector object serves both sensors, so unregisterSensors removes both.
            this.sensorManager.registerListener(this.shakeDetector,
                    this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
            this.proximityOn = Boolean.TRUE;
        }
        // Re-read so a pause length changed in settings applies to the next shake.
        this.shakePause = Integer.parseInt(this.settings.getString("ShakePausaValue", "2000"));
    }

    /**
     * A second scheduled release; since releaseCamera checks for null, it does nothing if the one
     * from onPause already ran.
     */
    public void onStop() {
        super.onStop();
        scheduleCameraRelease();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        this.previewView.getHolder().removeCallback(this);
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
        }
    }

    ShakeDetector.ShakeListener shakeCallback;
    private BroadcastReceiver batteryReceiver;

    /**
     * Repaints the battery texts and image from the shared battery state each time it notifies.
     */
    public void update(Observable observable, Object o) {
        this.batteryLevelText.setText(String.valueOf(this.batteryState.level) + "%");
        // Temperature arrives in tenths of a degree. For example, 253 shows as "25,3°C".
        this.batteryTempText.setText(
                String.valueOf(this.batteryState.temperature / 10) + "," + String.valueOf(this.batteryState.temperature % 10) + "\u00B0C");
        // Picks the image by tens: level 47 gives 4 and battery_40, level 100 gives 10 and
        // battery_100; a level outside 0 to 109 matches no case and keeps the previous image.
        switch (this.batteryState.level / 10) {
            case 0:
                this.batteryState.imageRes = R.drawable.battery_0;
                break;
            case 1:
                this.batteryState.imageRes = R.drawable.battery_10;
                break;
            case 2:
                this.batteryState.imageRes = R.drawable.battery_20;
                break;
            case 3:
                this.batteryState.imageRes = R.drawable.battery_30;
                break;
            case 4:
                this.batteryState.imageRes = R.drawable.battery_40;
                break;
            case 5:
                this.batteryState.imageRes = R.drawable.battery_50;
                break;
            case 6:
                this.batteryState.imageRes = R.drawable.battery_60;
                break;
            case 7:
                this.batteryState.imageRes = R.drawable.battery_70;
                break;
            case 8:
                this.batteryState.imageRes = R.drawable.battery_80;
                break;
            case 9:
                this.batteryState.imageRes = R.drawable.battery_90;
                break;
            case 10:
                this.batteryState.imageRes = R.drawable.battery_100;
                break;
        }
        this.batteryImage.setImageResource(this.batteryState.imageRes);
    }
}
