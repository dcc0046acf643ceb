package unnamed;

/**
 * A task of a {@link GifDrawable}'s animation; after each run the drawable's frame index follows
 * the frame that its handle rendered.
 */
abstract class FrameTaskBase implements Runnable {
    final GifDrawable drawable;

    FrameTaskBase(GifDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        // The index is read after doWork, so it is the frame this task rendered, not the one
        // before.
        doWork();
        drawable.currentFrameIndex = drawable.infoHandle.getCurrentFrameIndex();
    }

    abstract void doWork();
}
