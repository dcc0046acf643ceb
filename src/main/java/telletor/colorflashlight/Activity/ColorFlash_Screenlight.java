package telletor.colorflashlight.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

/**
 * Full-screen light in one colour, white first; each tap on the light steps to the next colour
 * until the stop button is pressed.
 */
public class ColorFlash_Screenlight extends AppCompatActivity implements View.OnClickListener {
    /**
     * The tap order. Index 0 is shown at start.
     */
    static final int[] colors = {Color.WHITE, Color.YELLOW, Color.RED, Color.GREEN, Color.BLUE};
    int colorIndex = 0;
    RelativeLayout lightLayout;
    private Button turnOffButton;

    /**
     * Taps on the light and on the stop button both arrive here. Any view other than the stop
     * button steps the colour.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.turn_off_strob_screenlight1) {
            finish();
            return;
        }
        // The last colour wraps round to white.
        this.colorIndex = (this.colorIndex + 1) % colors.length;
        this.lightLayout.setBackgroundColor(colors[this.colorIndex]);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.colorflash_activity_strob_screenlight);
        this.lightLayout = findViewById(R.id.activity_strobscreenlight);
        // colorIndex is 0 here, so the light starts white.
        this.lightLayout.setBackgroundColor(colors[this.colorIndex]);
        this.lightLayout.setOnClickListener(this);
        this.turnOffButton = findViewById(R.id.turn_off_strob_screenlight1);
        this.turnOffButton.setOnClickListener(this);
    }
}
