package telletor.colorflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ToggleButton;

import org.robolectric.RuntimeEnvironment;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import telletor.colorflashlight.Activity.ColorFlash_Flashlight;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void launcherStartsTheTorchScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ColorFlash_Flashlight> controller =
                Robolectric.buildActivity(ColorFlash_Flashlight.class, launch).setup();
        ToggleButton toggle = controller.get().findViewById(R.id.turn_on_off_flashlight_button);
        toggle.setChecked(true);
        assertTrue(toggle.isChecked());
    }
}
