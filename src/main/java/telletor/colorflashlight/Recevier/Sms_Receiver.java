/*
 * Flashes the camera torch a set number of times when an SMS_RECEIVED broadcast arrives, if SMS
 * alerts are enabled, the saved battery level is above the threshold and the current ringer mode
 * is allowed. onReceive reloads its own preference keys on each broadcast. startFlashing then
 * checks for a flash, openCamera acquires the camera if none is held, and startBlinking posts
 * blinkRunnable. The runnable toggles the torch every blinkInterval ms and releases the camera
 * once elapsedCount reaches twice blinkLimit; nothing else stops it.
 */
package telletor.colorflashlight.Recevier;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import unnamed.BatteryLevelHelper;

public class Sms_Receiver extends BroadcastReceiver{

    /**
     * The incoming intent's action must equal this value, otherwise the broadcast is ignored.
     */
    String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";
    Boolean smsEnabled;
    Boolean ringEnabled;
    Boolean vibrateEnabled;
    Boolean silentEnabled;
    int blinkTime;
    int blinkCount;
    int batteryThreshold;
    int batteryLevel;
    AudioManager audioManager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    private Context context;
    private Camera camera;
    Camera.Parameters cameraParams;
    private boolean torchOn;
    private boolean hasFlash;

    private boolean ready = true;
    private boolean blinking = false;
    // create handler to blink lights
    int elapsedCount = 0;

    /**
     * Ticks run on the looper of the thread that created the receiver.
     */
    private Handler handler = new Handler();
    /**
     * With the default blinkLimit of 3, ticks 1, 3 and 5 switch the torch on, ticks 2 and 4 switch
     * it off, and tick 6 cancels and releases the camera, 1.5 s after the first tick at the
     * default 300 ms interval. With no camera, the ticks only count until then.
     */
    private final Runnable blinkRunnable = new Runnable()
    {
        @Override
        public void run() {
            try {
                elapsedCount++;
            } catch (Exception e) {
            }

            if (!blinking)
                return;

            if (elapsedCount >= (blinkLimit*2)) {
                try {
                    handler.removeCallbacks(blinkRunnable);
                    // A null camera throws here and the catch absorbs it, so the chain still ends.
                    camera.release();
                } catch (Exception e) {
                }
                return;
            }

            if (torchOn) {
                try {
                    if (torchOn && camera != null && cameraParams != null) {
                        cameraParams = camera.getParameters();
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParams);
                        camera.stopPreview();
                        torchOn = false;
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    if (!torchOn && camera != null && cameraParams != null) {
                        cameraParams = camera.getParameters();
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(cameraParams);
                        camera.startPreview();
                        torchOn = true;
                    }
                } catch (Exception e) {
                }
            }

            try {
                handler.postDelayed(blinkRunnable, blinkInterval);
            } catch (Exception e) {
            }
        }
    };

    private boolean armed = true;
    long blinkInterval;
    int blinkLimit;



    /**
     * Without a flash it shows a dialog and returns, as it does on any exception from that check;
     * otherwise it opens the camera and starts the loop.
     */
    private void startFlashing() {
        try {
            hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (!hasFlash) {
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Message");
                alert.setMessage("Sorry, your device doesn't support flash light!");
                alert.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alert.show();
                return;
            }
        } catch (Exception e) {
            return;
        }

        try {
            openCamera();
            startBlinking();
        } catch (Exception e) {
        }
    }

    private void openCamera() {
        // A held camera is reused; a failed open leaves it null, and the ticks then skip the
        // torch.
        if (camera == null) {
            try{
                this.camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (Exception e) {
            }
        }
    }

    private void startBlinking() {
        try {
            // Set before posting so the first tick gets past the blinking check.
            blinking = true;
            handler.post(blinkRunnable);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Reset per message so each SMS gets a full sequence of ticks.
            elapsedCount=0;
            this.context = context;
            // read variables from preferences
            try {
                audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                prefsEditor = prefs.edit();
                smsEnabled = prefs.getBoolean("sms", true);
                blinkTime = prefs.getInt("blinktimes", 300); // delay between flash toggles in milliseconds
                blinkCount = prefs.getInt("noofblinkss", 3); // total no of blinks e.g. 3 means only 3 on and 3 off
                ringEnabled = prefs.getBoolean("rings", true);
                vibrateEnabled = prefs.getBoolean("vibrates", true);
                silentEnabled = prefs.getBoolean("silents", true);
                // Uses the same battery key as the call settings, with a default of 15.
                batteryThreshold = prefs.getInt("battery", 15);
                blinkInterval = blinkTime;
                blinkLimit = blinkCount;
            } catch (Exception e) {}

            // get battery level
            new BatteryLevelHelper().saveLevel(this.context);

            // receive battery level
            batteryLevel = prefs.getInt("bat_level_pref", 100);
            // A null action or unread preferences throw, and the outer catch drops the broadcast
            // silently. The level must exceed batteryThreshold, so at the default of 15 a level of
            // 15 blocks flashing, while an unset level reads as 100.
            if (intent.getAction().equals(smsReceivedAction) && smsEnabled && (batteryLevel > batteryThreshold)) {
                // Only one ringer mode holds at once, so these checks start flashing at most once
                // per message.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT && silentEnabled) {
                    startFlashing();
                }
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && vibrateEnabled) {
                    startFlashing();
                }
                // RINGER_MODE_NORMAL
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && ringEnabled) {
                    startFlashing();
                }
            }

        } catch (Exception e) {}
    }

}
