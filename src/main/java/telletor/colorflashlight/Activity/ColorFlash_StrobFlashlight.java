/*
 * Runs a camera-torch strobe driven by a toggle button. Checking the toggle on a device with a
 * flash builds a runnable that a main-thread Handler reposts to itself, alternating between
 * opening the camera and setting torch mode and switching the torch off. The shared torchOn flag
 * chooses which phase each tick runs. Unchecking, going back and pausing cancel the pending
 * runnable and switch the torch off, and these paths plus stopping schedule a camera release half
 * a second later. Destroying the preview surface stops and releases the camera at once, and
 * onResume restarts the loop only if the toggle is still checked.
 */
package telletor.colorflashlight.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

import java.io.IOException;

public class ColorFlash_StrobFlashlight extends AppCompatActivity implements SurfaceHolder.Callback {
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    Boolean running;
    Camera camera;
    Camera.Parameters cameraParams;
    /**
     * Picks the next tick's phase: true means the next tick turns the torch on. It is flipped
     * after every tick, even when opening the camera fails.
     */
    Boolean torchOn;
    /**
     * Milliseconds before releaseCameraDelayed frees the camera; onCreate sets it to 500.
     */
    private int releaseDelay;

    ToggleButton blinkToggle;
    /**
     * Tenths of a second per strobe phase. onCreate replaces this default with the saved value, or
     * 4 if none is saved, and the loop waits offTime*100 ms after both on and off ticks.
     */
    int offTime = 50;
    int onTime = 50;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences settings;

    Handler handler;
    Runnable blinkRunnable;

    /**
     * Reads the current parameters and writes FLASH_MODE_OFF only when the mode is torch, leaving
     * other modes alone. It does nothing without an open camera and swallows any exception,
     * including the one equals would raise on a null flash mode.
     */
    public final void turnOffTorch() {
        if (this.camera != null) {
            try {
                this.cameraParams = this.camera.getParameters();
                if (this.cameraParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    this.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    this.camera.setParameters(this.cameraParams);
                    return;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Both the toggle handler and every strobe tick ask this before touching the camera.
     */
    public final Boolean hasFlashFeature() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true;
        }
        return false;
    }

    /**
     * Posts the release releaseDelay ms later on the calling thread's looper. The null check runs
     * when the post fires, so if surfaceDestroyed or an earlier post already released the camera
     * nothing happens; whatever camera the field holds at that moment is released.
     */
    public final void releaseCameraDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (camera != null) {
                    ColorFlash_StrobFlashlight.this.camera.release();
                    // Nulling the field makes the next strobe tick open a fresh camera.
                    ColorFlash_StrobFlashlight.this.camera = null;
                }
            }
        }, releaseDelay);
    }


    @Override
    public void onBackPressed() {
        if (this.handler != null) {
            // Cancelling the queued tick before switching off keeps a pending tick from turning
            // the torch back on.
            this.handler.removeCallbacks(this.blinkRunnable);
        }
        running = false;
        turnOffTorch();
        releaseCameraDelayed();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.colorflash_activity_strob_flashlight);
        settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        prefsEditor = settings.edit();
        blinkToggle = findViewById(R.id.blinklight1);

        running = false;
        // Starting at true makes the first tick turn the torch on.
        torchOn = true;
        // Defaults are 3 for on time and 4 for off time when nothing is saved; only offTime feeds
        // the tick delay.
        onTime = settings.getInt("onTimeValueFlashlight", 3);
        offTime = settings.getInt("offTimeValueFlashlight", 4);
        releaseDelay = 500;

        surfaceView = findViewById(R.id.surface_view);
        surfaceHolder = surfaceView.getHolder();
        // Registering the callback lets surfaceDestroyed release the camera when the surface goes
        // away.
        surfaceHolder.addCallback(this);

        blinkToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    if (ColorFlash_StrobFlashlight.this.handler != null) {
                        ColorFlash_StrobFlashlight.this.handler.removeCallbacks(ColorFlash_StrobFlashlight.this.blinkRunnable);
                    }
                    ColorFlash_StrobFlashlight.this.running = false;
                    ColorFlash_StrobFlashlight.this.turnOffTorch();
                    ColorFlash_StrobFlashlight.this.releaseCameraDelayed();
                } else if (ColorFlash_StrobFlashlight.this.hasFlashFeature()) {
                    ColorFlash_StrobFlashlight.this.running = true;
                    if (ColorFlash_StrobFlashlight.this.handler != null) {
                        // The old runnable must be removed before blinkRunnable is replaced below,
                        // because removeCallbacks matches the stored reference; this keeps two
                        // chains from running at once.
                        ColorFlash_StrobFlashlight.this.handler.removeCallbacks(ColorFlash_StrobFlashlight.this.blinkRunnable);
                    }
                    ColorFlash_StrobFlashlight.this.blinkRunnable = new Runnable() {
                        @Override
                        public final void run() {
                            if (torchOn) {
                                // Any failure while opening or configuring the camera is
                                // swallowed, so that phase simply stays dark and the loop carries
                                // on.
                                try {
                                    if (ColorFlash_StrobFlashlight.this.hasFlashFeature()) {
                                        // The camera opens lazily on the first on-phase and stays
                                        // open across ticks until it is released.
                                        if (ColorFlash_StrobFlashlight.this.camera == null) {
                                            camera = Camera.open();
                                            try {
                                                // The preview is attached to the layout's surface
                                                // and started before torch mode is set; an
                                                // IOException here is only logged, and the preview
                                                // starts anyway.
                                                camera.setPreviewDisplay(surfaceHolder);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Log.i("FlashlightActivity", e.toString());
                                                Log.i("FlashlightActivity", e.getMessage());
                                            }
                                            camera.startPreview();
                                        }
                                        cameraParams = camera.getParameters();
                                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                        camera.setParameters(cameraParams);
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                turnOffTorch();
                            }

                            // Because the flag flips on every tick, offTime 4 gives 400 ms on and
                            // 400 ms off, an 800 ms cycle.
                            ColorFlash_StrobFlashlight.this.torchOn = !ColorFlash_StrobFlashlight.this.torchOn;

                            // Reposting the same runnable keeps the loop alive until
                            // removeCallbacks cancels it.
                            ColorFlash_StrobFlashlight.this.handler.postDelayed(this, ColorFlash_StrobFlashlight.this.offTime*100);
                        }
                    };
                    ColorFlash_StrobFlashlight.this.handler = new Handler();
                    ColorFlash_StrobFlashlight.this.handler.post(ColorFlash_StrobFlashlight.this.blinkRunnable);
                }
            }
        });
    }

    /**
     * Blinking stops while the activity is paused, as when the toggle is turned off; onResume
     * starts it again if the toggle is still on.
     */
    @Override
    public void onPause() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.blinkRunnable);
        }
        this.running = false;
        turnOffTorch();
        releaseCameraDelayed();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.running = false;
        // Reposts only if a loop was built earlier; removing first avoids a second chain when a
        // tick is still queued.
        if (this.blinkToggle.isChecked() && this.handler != null) {
            this.handler.removeCallbacks(this.blinkRunnable);
            this.handler.post(this.blinkRunnable);
        }
    }

    @Override
    public void onStop() {
        // The loop itself is not cancelled here, because onPause always runs before onStop and has
        // already removed it.
        this.running = false;
        releaseCameraDelayed();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unlike the delayed path, this releases at once and nulls the field, so any pending
        // delayed release finds nothing.
        this.surfaceView.getHolder().removeCallback(this);
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

}
