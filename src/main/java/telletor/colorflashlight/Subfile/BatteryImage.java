package telletor.colorflashlight.Subfile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The main screen's battery image; ColorFlash_Flashlight sets its picture for the level's tens.
 */
public class BatteryImage extends ImageView {
    /**
     * This two-argument constructor lets the view be inflated from a layout.
     */
    public BatteryImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
