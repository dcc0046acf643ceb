package unnamed;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifInfoHandle;

/**
 * Animated GIF. Its {@link FrameTask} renders each frame on the executor after the delay of the
 * one before, and {@link FrameHandler} redraws it on the main thread.
 */
public class GifDrawable extends Drawable {
    final GifInfoHandle infoHandle;
    /** The frame that the handle rendered last, -1 before the first. */
    volatile int currentFrameIndex = -1;
    long nextFrameTime = Long.MIN_VALUE;
    /**
     * animating is read on the executor thread and may be set from another, hence volatile.
     */
    volatile boolean animating = true;
    volatile boolean paused = false;
    /**
     * One thread for all GIFs, so a frame is never rendered while another one is; a daemon, so it
     * does not keep the process alive.
     */
    private static final ScheduledThreadPoolExecutor RENDER_EXECUTOR = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GifRender");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Every drawable shares the static executor, so one GIF's work waits behind another's.
     */
    final ScheduledThreadPoolExecutor executor = RENDER_EXECUTOR;
    /**
     * Volatile, so threads other than the one that scheduled it see the latest future.
     */
    volatile ScheduledFuture<?> renderTask;
    /**
     * Copy-on-write, so it can be iterated on one thread while others add or remove entries,
     * without a ConcurrentModificationException.
     */
    final List<Object> frameTasks = new CopyOnWriteArrayList<>();
    final FrameHandler frameHandler = new FrameHandler(this);
    private final FrameTask frameTask = new FrameTask(this);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final int width;
    private final int height;

    /**
     * The size is scaled by the resource's density scale. A GIF from a uri keeps its pixel size,
     * scale 1.
     */
    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        this(new GifSource.ResourceGifSource(res, id).createInfoHandle(), GifImageLoader.getDensityScale(res, id));
    }

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        // openAssetFileDescriptor throws FileNotFoundException, an IOException, when the uri
        // cannot be opened.
        this(new GifInfoHandle(resolver.openAssetFileDescriptor(uri, "r")), 1.0f);
    }

    private GifDrawable(GifInfoHandle infoHandle, float densityScale) {
        this.infoHandle = infoHandle;
        // Rounded to the nearest pixel, e.g. 100 px at scale 1.5 gives 150, and 33 px at 1.5 gives
        // 49.5, which rounds to 50.
        this.width = Math.round(infoHandle.getWidth() * densityScale);
        this.height = Math.round(infoHandle.getHeight() * densityScale);
        // Scheduled from the constructor, so the first frame is requested before any setVisible
        // call.
        startAnimation();
    }

    /**
     * Starts the frame task unless its next run is already due. This runs on the executor, so no
     * frame is rendered meanwhile and the task's own rescheduling is seen.
     */
    private void startAnimation() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (animating && (renderTask == null || renderTask.isDone())) {
                    renderTask = executor.schedule(frameTask, 0, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Sets how many times the animation plays; 0 plays it for ever.
     */
    public void setLoopCount(int loopCount) {
        infoHandle.setLoopCount(loopCount);
    }

    /**
     * The message sent to the frame tasks when a loop ends: the number of loops played.
     */
    int getFrameMessage() {
        return infoHandle.getCurrentLoop();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        final boolean changed = super.setVisible(visible, restart);
        // FrameTask does not schedule the next frame while the drawable is hidden, so showing it
        // again resumes the animation.
        if (changed && visible) {
            startAnimation();
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        // The handle's current frame bitmap is stretched to the bounds; the paint's filter flag
        // smooths the scaling.
        canvas.drawBitmap(infoHandle.getFrame(), null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since GIF frames may hold transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
