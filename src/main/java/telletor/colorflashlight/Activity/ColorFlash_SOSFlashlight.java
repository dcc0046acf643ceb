/*
 * Flashes the camera torch on a background thread, following the table of phase lengths in
 * timings, while the toggle is on. Turning the toggle on posts a start delay ms later; that start
 * resets the pattern state and launches a worker thread. The worker alternates lit and dark
 * phases, sleeping the next table entry each time, and stops after the last entry or when running
 * becomes false. The camera, running, phaseOn and patternIndex are plain fields shared by the UI
 * thread and the worker. Turning off, back, pause and stop clear running and schedule
 * releaseCameraDelayed, while surfaceDestroyed releases the camera at once.
 */
package telletor.colorflashlight.Activity;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ToggleButton;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

import java.io.IOException;

public class ColorFlash_SOSFlashlight extends AppCompatActivity implements SurfaceHolder.Callback {
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;

    Camera camera;
    Parameters cameraParams;
    Boolean running;
    Boolean phaseOn;
    Handler handler;
    /**
     * Milliseconds, used both to delay the start of a run and to delay the camera release.
     */
    int delay;
    /**
     * Each entry is one phase length in ms, read alternately by lit and dark phases starting lit:
     * entry 0 lights the torch for 300 ms, entry 1 keeps it dark for 300 ms, and so on.
     */
    static int[] timings = new int[]{300, 300, 300, 300, 300, 900, 900, 900, 900, 900, 900, 900, 300, 300, 300, 300, 300,
            300, 300, 300, 300, 300, 300, 900, 900, 900, 900, 900, 900, 900, 300, 300, 300, 300, 300, 300, 300,
            300, 300, 300, 300, 900, 900, 900, 900, 900, 900, 900, 300, 300, 300, 300, 300, 300};
    /**
     * Index of the next entry in timings; it advances only after a sleep completes.
     */
    int patternIndex;
    /**
     * Last worker started; the toggle-off branch interrupts it.
     */
    Thread worker;
    // UI elements
    ToggleButton sosToggle;

    public final Boolean isFlashAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * The release runs delay ms later on the main looper. The null check makes a second scheduled
     * release, or one after surfaceDestroyed, do nothing.
     */
    public final void releaseCameraDelayed() {
        // called from the ui thread, so the handler posts to the main looper
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
            }
        }, delay);
    }

    /**
     * Changes the mode only when the torch is currently on. Exceptions are swallowed, so a call
     * after release has no effect; both the worker and the UI thread call it.
     */
    public final void turnOffTorch() {
        try {
            if (camera != null) {
                cameraParams = camera.getParameters();
                if (cameraParams.getFlashMode().equals(Parameters.FLASH_MODE_TORCH)) {
                    cameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParams);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // running is cleared first, so the worker ends at its next check, and the torch is turned
        // off before the release is scheduled.
        running = false;
        turnOffTorch();
        releaseCameraDelayed();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.colorflash_activity_sosflashlight);

        // get/set up layout elements
        running = false;
        phaseOn = true;
        patternIndex = 0;
        // 500 ms for both the start and the release delay.
        delay = 500;

        // start hidden holder for android to draw camera preview to
        surfaceView = findViewById(R.id.surface_view);
        // The callbacks let surfaceDestroyed release the camera when the hidden preview surface
        // goes away.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        sosToggle = findViewById(R.id.soslight1);
        sosToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    // TURNED OFF
                    running = false;
                    // Wakes the worker from its sleep, so it ends now and not after a phase that a
                    // quick restart would overlap.
                    if (worker != null) {
                        worker.interrupt();
                    }
                    // Turns the torch off at once; the camera itself is released delay ms later.
                    turnOffTorch();
                    releaseCameraDelayed();
                } else {
                    // TURNED ON
                    // make sure the flash is available
                    if (isFlashAvailable()) {
                        // Held false until the delayed start so the previous worker thread, if
                        // any, exits before a new one begins; turning off has woken it.
                        running = false;
                        // starts the sequence after the delay
                        handler = new Handler();
                        // Resetting phaseOn and patternIndex here makes every run begin with a lit
                        // phase at the first entry, even after a run was cut short.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                running = true;
                                phaseOn = true;
                                patternIndex = 0;
                                worker = new Thread(new Runnable() {
                                    public void run() {
                                        // keep going until the pattern ends or the user turns it off
                                        while (running) {
                                            if (phaseOn) {
                                                if (isFlashAvailable()) {
                                                    try {
                                                        // The camera is opened only on the first lit phase
                                                        // that finds it null, then kept for later phases
                                                        // until a release clears it.
                                                        if (camera == null) {
                                                            camera = Camera.open();
                                                            try {
                                                                camera.setPreviewDisplay(surfaceHolder);
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                                Log.i("FlashlightActivity", e.toString());
                                                                Log.i("FlashlightActivity", e.getMessage());
                                                            }
                                                            camera.startPreview();

                                                        }
                                                    } catch (RuntimeException e) {
                                                        // Another app holds the camera: this phase stays
                                                        // dark and the next lit phase tries again.
                                                    }
                                                    // If the open failed, camera is still null and
                                                    // getParameters throws; the catch leaves this phase
                                                    // dark.
                                                    try {
                                                        cameraParams = camera.getParameters();
                                                        cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
                                                        camera.setParameters(cameraParams);
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            } else {
                                                turnOffTorch();
                                            }
                                            try {
                                                // An interrupt from the toggle lands here. The
                                                // increment is skipped, phaseOn still flips, and the
                                                // loop ends because running is already false.
                                                Thread.sleep(timings[patternIndex]);
                                                patternIndex++;
                                                // After the last entry the run ends by itself and
                                                // the index wraps to 0; the toggle stays as it was.
                                                if (patternIndex == timings.length) {
                                                    running = false;
                                                    patternIndex = 0;
                                                }
                                            } catch (Exception e) {
                                            }
                                            phaseOn = (!phaseOn);
                                        }
                                        // turn the light off once the loop ends
                                        if (!running)
                                            turnOffTorch();
                                    }
                                });
                                worker.start();
                            }
                        }, delay);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A worker still alive ends at its next check; a new run starts only through the toggle's
        // on branch.
        running = false;
    }

    @Override
    public void onPause() {
        running = false;
        // onStop schedules a second release as well; once the first has cleared the field, the
        // second does nothing.
        releaseCameraDelayed();
        super.onPause();
    }

    @Override
    public void onStop() {
        running = false;
        releaseCameraDelayed();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Soft keys are assumed when either hardware key is missing; the immersive flags are then
        // reapplied on every focus gain.
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        boolean hasSoftKeys = false;
        if (!hasBackKey || !hasHomeKey)
            hasSoftKeys = true;
        if (hasFocus && hasSoftKeys) {
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // empty
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // empty
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The field is cleared, so the delayed release does not release the same instance again.
        surfaceView.getHolder().removeCallback(this);
        // The release happens at once here, not after the delay.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
