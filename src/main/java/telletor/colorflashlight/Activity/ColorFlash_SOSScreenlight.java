/*
 * Flashes the whole screen white and black through a Runnable that reposts itself on a main-thread
 * Handler. Each phase lasts the matching entry of ColorFlash_SOSFlashlight.timings. patternIndex
 * is the shared position in that array, and pausing does not reset it, so a resume continues from
 * where the loop stopped. onResume starts the loop, and onPause and the stop button remove it.
 */
package telletor.colorflashlight.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

/**
 * Full-screen SOS: the screen flashes white and black with the SOS flashlight's timings, over and
 * over, while resumed and until the stop button is pressed.
 */
public class ColorFlash_SOSScreenlight extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout sosLayout;
    private Button turnOffButton;
    int patternIndex = 0;

    Handler handler = new Handler();
    final Runnable blinkRunnable = new Runnable() {
        @Override
        public final void run() {
            // Even phases are lit and odd phases dark, as on the torch.
            sosLayout.setBackgroundColor(patternIndex % 2 == 0 ? Color.WHITE : Color.BLACK);
            // The delay is the length of the phase just painted, and only then does the index
            // advance. With n timings, index n-1 posts its own length and wraps to 0.
            handler.postDelayed(this, ColorFlash_SOSFlashlight.timings[patternIndex]);
            patternIndex = (patternIndex + 1) % ColorFlash_SOSFlashlight.timings.length;
        }
    };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.turn_off_strob_screenlight1) {
            // Removing the pending post stops the flashing at once instead of waiting for onPause.
            this.handler.removeCallbacks(this.blinkRunnable);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.colorflash_activity_strob_screenlight);
        this.sosLayout = findViewById(R.id.activity_strobscreenlight);
        this.turnOffButton = findViewById(R.id.turn_off_strob_screenlight1);
        this.turnOffButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first leaves at most one queued post, so repeated resumes never run two
        // interleaved loops.
        this.handler.removeCallbacks(this.blinkRunnable);
        this.handler.post(this.blinkRunnable);
    }

    @Override
    public void onPause() {
        this.handler.removeCallbacks(this.blinkRunnable);
        super.onPause();
    }
}
