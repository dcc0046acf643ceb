/*
 * Shows the camera's live preview on a full-screen surface view. The activity registers itself as
 * that surface's callback, so surfaceCreated opens the default camera and starts the preview on
 * the holder. Both surfaceDestroyed and onPause go through releaseCamera, and whichever runs first
 * frees the camera.
 */
package telletor.colorflashlight.Activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera's live preview on a full-screen surface; the camera is held only while the surface
 * lives and the screen is not paused.
 */
public class CameraView extends AppCompatActivity implements SurfaceHolder.Callback {
    SurfaceView surfaceView;
    Camera camera;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.surfaceView = new SurfaceView(this);
        setContentView(this.surfaceView);
        this.surfaceView.getHolder().addCallback(this);
    }

    /**
     * Nulling the field after release makes a second call from the other path a no-op, so the
     * camera is never stopped or released twice.
     */
    public final void releaseCamera() {
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    @Override
    public void onPause() {
        // Releasing before super.onPause frees the camera for others while this screen is in the
        // background.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If Camera.open throws, the field keeps its previous value. If a later step throws, the
        // opened camera stays in the field and is still released on pause or when the surface is
        // lost.
        try {
            this.camera = Camera.open();
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.i("CameraView", e.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }
}
