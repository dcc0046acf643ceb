package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * {@link GifDrawable} rendering {@link Handler}.
 * Tells the drawable to update its state.
 */
final class FrameHandler extends Handler {
    /**
     * A weak reference keeps queued messages from holding the drawable alive. Once the drawable is
     * collected, messages are dropped.
     */
    private final WeakReference<GifDrawable> drawableRef;

    /**
     * Constructs target handler bound to given drawable
     * @param gifDrawable {@link GifDrawable} that should receive the messages, should not be {@code null}
     */
    public FrameHandler(GifDrawable gifDrawable) {
        // Bound to the main looper, so invalidateSelf runs on the UI thread whichever thread sends
        // the message.
        super(Looper.getMainLooper());
        this.drawableRef = new WeakReference<>(gifDrawable);
    }

    @Override
    public final void handleMessage(Message msg) {
        final GifDrawable gifDrawable = drawableRef.get();
        if (gifDrawable == null) {
            return;
        }
        // -1 is the invalidate request that FrameTask sends.
        if (msg.what == -1) {
            gifDrawable.invalidateSelf();
            return;
        }else {
            for (Object frameTask : gifDrawable.frameTasks) {
                int what = msg.what;
            }
        }
    }
}
