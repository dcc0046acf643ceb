/*
 * Flashes the camera torch while an incoming call rings, subject to saved preferences. Each
 * broadcast reloads the settings into fields and registers a PhoneListener. On ringing, the
 * listener saves and reads the battery level; if calls are enabled, the level is above the
 * threshold and the current ringer mode is allowed, it calls startFlashing. That opens the camera
 * and starts blinkRunnable, which toggles the torch every blinkInterval ms until elapsedCount
 * reaches twice blinkLimit. Answering or going idle cancels the loop and releases the camera, and
 * idle also unregisters the listener.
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
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import unnamed.BatteryLevelHelper;

public class Incoming_CallState_Receiver extends BroadcastReceiver {

    Boolean callEnabled;
    Boolean ringEnabled;
    Boolean vibrateEnabled;
    Boolean silentEnabled;
    int blinkTime;
    int flashType;
    int blinkCount;
    int batteryThreshold;
    AudioManager audioManager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Ticks run since the last broadcast; onReceive resets it, and the runnable compares it
     * against blinkLimit*2.
     */
    int elapsedCount = 0;
    int batteryLevel;
    private Context context;
    private Camera camera;
    Camera.Parameters cameraParams;
    /**
     * False until the first on-toggle, so the first tick switches the torch on.
     */
    private boolean torchOn;
    private boolean hasFlash;
    private boolean ready = true;
    private boolean blinking = false;
    /**
     * Created along with the receiver, so ticks run on the looper of the thread that built it.
     */
    private Handler handler = new Handler();
    /**
     * Each tick counts itself, then either ends the sequence or flips the torch and reposts. With
     * the default blinkLimit of 3 the limit is 6: ticks 1, 3 and 5 turn the torch on, ticks 2 and
     * 4 turn it off, and tick 6 cancels and releases the camera. At the default 300 ms interval
     * that is 1.5 s after the first tick.
     */
    private final Runnable blinkRunnable = new Runnable()
    {
        @Override
        public void run() {
            try {
                elapsedCount++;
            } catch (Exception e) {
            }

            // Without blinking set, the tick stops after counting and does not repost, so the
            // chain ends.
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
                    // With no camera or parameters, the tick leaves the torch alone, but the count
                    // still rises and the tick still reposts, so the sequence times out as usual.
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
     * Without a flash it shows an error dialog and returns, and an exception during that check
     * also returns. Otherwise it opens the camera only if none is held; a failed open is
     * swallowed, leaving camera null so the ticks only count. blinking is set before the post so
     * the first tick gets past its check.
     */
    public final void startFlashing() {
        try {
            hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (!hasFlash) {
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Error");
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
            if (camera == null) {
                try{
                    this.camera = Camera.open();
                    cameraParams = camera.getParameters();
                } catch (Exception e) {
                }
            }

            blinking = true;
            handler.post(blinkRunnable);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            // Reset here so each broadcast starts a full sequence of ticks.
            elapsedCount = 0;
            // read variables from preferences
            try {
                prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                prefsEditor = prefs.edit();
                callEnabled = prefs.getBoolean("call", true);
                blinkTime = prefs.getInt("blinktime", 300); // delay between flash toggles in milliseconds
                blinkCount = prefs.getInt("noofblinks", 3); // total no of blinks e.g. 3 means only 3 on and 3 off
                ringEnabled = prefs.getBoolean("ring", true);
                vibrateEnabled = prefs.getBoolean("vibrate", true);
                silentEnabled = prefs.getBoolean("silent", true);
                flashType = prefs.getInt("flashtype", 1);
                // Flashing needs a battery level strictly above this value, 15 by default.
                batteryThreshold = prefs.getInt("battery", 15);
                // blinkInterval is the tick delay in ms; blinkLimit is the blink count, and ticks
                // stop at twice that.
                blinkInterval = blinkTime;
                blinkLimit = blinkCount;
            } catch (Exception e) {
            }

            audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            TelephonyManager telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            // A new listener is registered on every broadcast; each one unregisters itself once the
            // phone is idle, so listeners last only as long as the call.
            telephony.listen(new PhoneListener(this.context), PhoneStateListener.LISTEN_CALL_STATE);

        } catch (Exception e) {
        }
    }

    public final class PhoneListener extends PhoneStateListener {
        private Context context;

        public PhoneListener(Context context) {
            Log.i("CallRecorder", "PhoneListener constructor");
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // When the phone goes idle the listener unregisters itself, cancels any queued
                // tick and releases the camera; the catch retries the release.
                case TelephonyManager.CALL_STATE_IDLE:
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                            .listen(this, PhoneStateListener.LISTEN_NONE);
                    try {
                        handler.removeCallbacks(blinkRunnable);
                        if (camera != null) {
                            camera.release();
                        }
                    } catch (Exception e) {
                        try {
                            camera.release();
                        } catch (Exception e2) {
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:

                    // get battery level
                    try {
                        // saveLevel runs before the level is read from bat_level_pref, which falls
                        // back to 100 when unset and so passes the default threshold.
                        new BatteryLevelHelper().saveLevel(Incoming_CallState_Receiver.this.context);
                        batteryLevel = prefs.getInt("bat_level_pref", 100);

                        // Example: at 15 percent with the default threshold of 15 the check fails,
                        // since the level must exceed the threshold.
                        if (callEnabled && (batteryLevel > batteryThreshold)) {
                            // Each ringer mode has its own switch, and only one mode holds at a
                            // time, so a ringing event starts flashing at most once.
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
                    } catch (Exception e) {
                    }
                    break;
                // Answering stops the blinking the same way idle does, but keeps the listener
                // registered so the later idle state still arrives.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try {
                        handler.removeCallbacks(blinkRunnable);
                        if (camera != null) {
                            camera.release();
                        }
                    } catch (Exception e) {
                        try {
                            camera.release();
                        } catch (Exception e2) {

                        }
                    }
                    break;
            }
        }
    }

}
