/*
 * Dialog that shows one message with an OK button that dismisses it. showMessage stores the text
 * before show because onCreate, which runs when the dialog is first shown, copies the stored
 * message into the layout. onCreate also styles the window background, title and title divider.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

public final class FeatureWarning extends Dialog implements View.OnClickListener {
    private String message;
    private Button okButton;
    public FeatureWarning(Context context) {
        super(context);
    }

    public final void showMessage(String msg) {
        message = msg;
        show();
    }

    @Override
    public final void onClick (View view) {
        if (view == okButton) {
            dismiss();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colorflash_alertdialog);
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.alertdialog_background);
        getWindow().setBackgroundDrawable(drawable);
        setTitle(R.string.alert_dialog_title);

        // The message view is found by the id named message and gets the stored text in black.
        TextView textView = findViewById(android.support.design.R.id.message);
        textView.setText(message);
        textView.setTextColor(getContext().getResources().getColor(R.color.black));

        okButton = findViewById(R.id.ok_button1);
        okButton.setOnClickListener(this);

        // The platform title divider is looked up by name. getIdentifier returns 0 when no such id
        // exists, and findViewById may return null, so both are checked before recoloring.
        int titleDividerId = getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if (titleDividerId != 0) {View titleDivider = findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }
        }
        // android.R.id.title is the window title view filled by setTitle; it is recolored and
        // centered.
        textView = findViewById(android.R.id.title);
        textView.setTextColor(getContext().getResources().getColor(R.color.black));
        textView.setGravity(Gravity.CENTER);
    }
}
