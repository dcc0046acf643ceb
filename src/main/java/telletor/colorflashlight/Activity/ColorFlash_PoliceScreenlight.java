/*
 * Plays a siren and flashes two full-screen panels in blue, red and black while the screen is in
 * the foreground. onResume starts a Handler loop that runs every 125 ms: it flips blinkOn on each
 * tick and uses the blinkStep counter to pick which panel to paint or black out. onPause removes
 * the pending run and pauses the siren. The next onResume restarts the loop with the current
 * blinkStep and blinkOn, and resumes the siren only if onPause paused it. The turn-off button and
 * the back key stop the siren, and onDestroy releases the player.
 */
package telletor.colorflashlight.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

public class ColorFlash_PoliceScreenlight extends AppCompatActivity implements View.OnClickListener {
    /**
     * Replaced in onCreate by MediaPlayer.create; this first instance is never started and is
     * released there.
     */
    MediaPlayer sirenPlayer = new MediaPlayer();
    private Button turnOffButton;
    private SharedPreferences settings;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed has already begun finishing the activity; the player itself is
        // released later in onDestroy.
        sirenPlayer.stop();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.colorflash_activity_police_screenlight);


        settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);

        sirenPlayer.release();
        sirenPlayer = MediaPlayer.create(ColorFlash_PoliceScreenlight.this, R.raw.policesiren);
        sirenPlayer.start();

        // blinkOn must be non-null before onResume builds the loop, because the runnable unboxes
        // it with ! on every tick; onCreate always runs before the first onResume.
        stateFlag = false;
        blinkOn = false;
        blinkStep = 0;
        firstScreen = findViewById(R.id.firstscreen1);
        secondScreen = findViewById(R.id.secondscreen);

        turnOffButton = findViewById(R.id.turn_off_police_screenlight);
        turnOffButton.setText(getResources().getString(R.string.screenlight_stop_button));
        turnOffButton.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.turn_off_police_screenlight:
                // Stopping here means isPlaying is false when onPause runs during finish, so
                // sirenPaused stays false.
                sirenPlayer.stop();
                finish();
                break;

        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Soft keys are assumed when the device lacks either a hardware back key or a hardware
        // home key; in that case the bars are hidden again each time the window regains focus.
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
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The player is released before super.onDestroy, and onBackPressed and onClick only call
        // stop.
        sirenPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler and runnable are created once and kept, so a pause-resume cycle reposts the
        // same runnable and removeCallbacks can find it.
        if (handler == null)
            handler = new Handler();
        if (blinkRunnable == null)
            blinkRunnable = new Runnable() {
                public void run() {
                    if (firstScreen != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Dark tick: blackens one panel according to blinkStep. Steps 0-7
                                // and 16-23 blacken the first panel, and steps 8-15 and 24-31 the
                                // second. At step 32 neither panel changes.
                                if (!blinkOn) {
                                    if (blinkStep < 8) {
                                        firstScreen.setBackgroundColor(Color.BLACK);
                                    } else if (blinkStep < 16) {
                                        secondScreen.setBackgroundColor(Color.BLACK);
                                    } else if (blinkStep < 24) {
                                        firstScreen.setBackgroundColor(Color.BLACK);
                                    } else if (blinkStep < 32) {
                                        secondScreen.setBackgroundColor(Color.BLACK);
                                    }
                                } else {
                                    // Lit tick: paints both panels and advances blinkStep. Steps
                                    // 0-15 show first blue and second red, and steps 16-31 swap
                                    // the colours. One cycle is 32 lit and 32 dark ticks, then a
                                    // dark tick at step 32 that does nothing and a lit tick that
                                    // resets, so 66 ticks or 8.25 s at 125 ms.
                                    if (blinkStep == 0) {
                                        firstScreen.setBackgroundColor(Color.BLUE);
                                        secondScreen.setBackgroundColor(Color.RED);
                                        blinkStep++;
                                    } else if (blinkStep < 8) {
                                        firstScreen.setBackgroundColor(Color.BLUE);
                                        secondScreen.setBackgroundColor(Color.RED);
                                        blinkStep++;
                                    } else if (blinkStep < 16) {
                                        firstScreen.setBackgroundColor(Color.BLUE);
                                        secondScreen.setBackgroundColor(Color.RED);
                                        blinkStep++;
                                    } else if (blinkStep < 24) {
                                        firstScreen.setBackgroundColor(Color.RED);
                                        secondScreen.setBackgroundColor(Color.BLUE);
                                        blinkStep++;
                                    } else if (blinkStep < 32) {
                                        firstScreen.setBackgroundColor(Color.RED);
                                        secondScreen.setBackgroundColor(Color.BLUE);
                                        blinkStep++;
                                    } else if (blinkStep == 32) {
                                        blinkStep = 0;
                                    }
                                }
                            }
                        });
                    }

                    // runOnUiThread runs the block at once here, because the handler belongs to
                    // the main looper, so the block reads blinkOn before this flip.
                    blinkOn = !blinkOn;
                    handler.postDelayed(blinkRunnable, 125);

                }
            };

        // Clearing any pending run first keeps a single chain of posts alive, even if onResume
        // repeats without an onPause between.
        handler.removeCallbacks(blinkRunnable);
        handler.postDelayed(blinkRunnable, 125);
        // sirenPaused is set only when onPause found the siren playing, so a siren already stopped
        // by the button or the back key is not started again.
        if (sirenPaused) {
            sirenPaused = false;
            sirenPlayer.start();
        }
    }

    @Override
    public void onPause() {
        // Stops the loop and the siren while paused; onResume restarts the loop from the current
        // blinkStep and the siren where it was.
        if (handler != null && blinkRunnable != null)
            handler.removeCallbacks(blinkRunnable);
        // Pause keeps the playback position, so start in onResume continues the siren from there.
        if (sirenPlayer.isPlaying()) {
            sirenPlayer.pause();
            sirenPaused = true;
        }
        super.onPause();
    }

    Handler handler;
    Runnable blinkRunnable;
    Boolean blinkOn;
    int blinkStep;
    // Views
    RelativeLayout firstScreen;
    RelativeLayout secondScreen;
    private Boolean stateFlag;
    private boolean sirenPaused;
}
