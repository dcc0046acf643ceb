/*
 * Renders GIF frames through the drawable's info handle, which returns the delay until the next
 * frame or a negative value. While the drawable is visible, animating and not paused, the task
 * reschedules itself on the drawable's executor after that delay. It also posts messages to the
 * drawable's frame handler so the view is redrawn.
 */
package unnamed;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Schedules GIF animation frames and the next frame rendering.
 */
final class FrameTask extends FrameTaskBase {

    FrameTask(GifDrawable drawable) {
        super(drawable);
    }

    /**
     * Schedules the next frame and invalidates the drawable
     */
    @Override
    public final void doWork() {
        final long nextFrameRenderDelay = drawable.infoHandle.renderFrame(drawable.currentFrameIndex);
        // A negative delay ends animation: nextFrameTime becomes Long.MIN_VALUE and animating is
        // cleared.
        if (nextFrameRenderDelay >= 0L) {
            drawable.nextFrameTime = SystemClock.uptimeMillis() + nextFrameRenderDelay;
            if (drawable.isVisible() && drawable.animating && !drawable.paused) {
                drawable.executor.remove(this);
                drawable.renderTask = drawable.executor.schedule(this, nextFrameRenderDelay, TimeUnit.MILLISECONDS);
            }
            if (!drawable.frameTasks.isEmpty()) {
                // The frame message is sent only after the last frame renders, timed at
                // nextFrameTime in uptime milliseconds.
                if(drawable.infoHandle.getCurrentFrameIndex() == drawable.infoHandle.getNumberOfFrames()-1) {
                    drawable.frameHandler.sendEmptyMessageAtTime(drawable.getFrameMessage(), drawable.nextFrameTime);
                }
            }
        } else {
            drawable.nextFrameTime = Long.MIN_VALUE;
            drawable.animating = false;
        }
        // Message -1 makes the handler invalidate the drawable on the main looper. Checking
        // hasMessages avoids queuing duplicates, and time 0 makes the message due at once.
        if (drawable.isVisible() && !drawable.frameHandler.hasMessages(-1)) {
            drawable.frameHandler.sendEmptyMessageAtTime(-1, 0);//call invalidateSelf on target view
        }
    }
}
