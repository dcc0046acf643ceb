/*
 * Strobes the screen by switching a full-screen layout's background between white and black from a
 * self-reposting Handler runnable, and closes when its button is pressed. The loop is posted in
 * onCreate, cancelled in onPause and the button handler, and reposted in onResume. The shared
 * blackPhase flag picks the next color. When the window gains focus on a device missing a hardware
 * back or home key, the system bars are hidden.
 */
package telletor.colorflashlight.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

public class ColorFlash_StrobScreenlight extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tenths of a second each color stays up; onCreate loads the saved value, 4 by default, so
     * each color shows for 400 ms.
     */
    int offTime = 50;
    private Button turnOffButton;
    RelativeLayout strobLayout;
    private int onTime = 50;
    private SharedPreferences prefs;
    private Boolean running;
    /**
     * True when the next tick paints black; it starts false, so the first color is white.
     */
    Boolean blackPhase;

    Handler handler;
    Runnable blinkRunnable;

    @Override
    public void onClick(View view) {
        // Cancels the queued tick, then closes the screen.
        if (view.getId() == R.id.turn_off_strob_screenlight1) {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.blinkRunnable);
            }
            this.running = false;
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.colorflash_activity_strob_screenlight);
        this.prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);

        this.running = true;
        if (this.handler != null) {
            this.handler.removeCallbacks(this.blinkRunnable);
        }
        this.blinkRunnable = new Runnable() {
            @Override
            public final void run() {
                // The tick already runs on the main looper, so runOnUiThread runs the color change
                // immediately, before the repost below.
                ColorFlash_StrobScreenlight.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (blackPhase) {
                            strobLayout.setBackgroundColor(Color.BLACK);
                            blackPhase = false;
                            return;
                        }
                        strobLayout.setBackgroundColor(Color.WHITE);
                        blackPhase = true;
                    }
                });
                // Both colors wait offTime*100 ms, so at the default a full white-black cycle
                // takes 800 ms.
                handler.postDelayed(this, offTime * 100);
            }
        };
        this.handler = new Handler();
        // The post only queues the tick, which runs after onCreate returns; by then offTime,
        // blackPhase and strobLayout below are all set.
        this.handler.post(this.blinkRunnable);

        this.onTime = this.prefs.getInt("onTimeValueScreenlight", 3);
        this.offTime = this.prefs.getInt("offTimeValueScreenlight", 4);

        this.running = false;
        this.blackPhase = false;

        this.strobLayout = findViewById(R.id.activity_strobscreenlight);
        this.turnOffButton = findViewById(R.id.turn_off_strob_screenlight1);
        this.turnOffButton.setOnClickListener(this);
    }

    /** The flipping stops while paused, and so once the screen is left by the back key. */
    @Override
    public void onPause() {
        this.handler.removeCallbacks(this.blinkRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.handler.removeCallbacks(this.blinkRunnable);
        // onResume runs before the tick queued in onCreate fires, so removing first leaves one
        // chain instead of two.
        this.handler.post(this.blinkRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // immersive mode only on devices without hardware back/home keys
        if (hasFocus && (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                || !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME))) {
            // The flags are reapplied each time the window regains focus.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
