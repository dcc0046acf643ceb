/*
 * Replacement for the GIF library's handle (pl.droidsonroids.gif), written for this project: the
 * served library's handle is package-private and native, so this class takes its place. It holds
 * only the members that the project calls, under the library's names.
 */
package pl.droidsonroids.gif;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * A decoded GIF and the frame rendered last. Decoding is handed on to Glide's gifdecoder.
 */
public class GifInfoHandle {
    private final StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        // Nothing is pooled: each obtain allocates afresh, and released bitmaps and arrays are
        // left to the garbage collector.
        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    });
    private Bitmap frame;
    /** Times the animation is played; 0 plays it for ever. */
    private int loopCount;
    private int currentLoop;

    public GifInfoHandle(AssetFileDescriptor afd) throws GifIOException {
        try (InputStream in = afd.createInputStream()) {
            int status = decoder.read(in, (int) afd.getLength());
            if (status != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
                throw new GifIOException(GifError.NOT_GIF_FILE.getErrorCode(), "decoder status " + status);
            }
        } catch (IOException e) {
            throw new GifIOException(GifError.READ_FAILED.getErrorCode(), e.toString());
        }
        loopCount = decoder.getTotalIterationCount();
        // Blank until the first frame is rendered.
        frame = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Renders the frame after frameIndex (-1 for the first) and returns its delay in ms, or -1
     * once the loop count is spent.
     */
    public synchronized int renderFrame(int frameIndex) {
        int next = (frameIndex + 1) % decoder.getFrameCount();
        if (next == 0 && frameIndex >= 0) {
            currentLoop++;
            if (loopCount > 0 && currentLoop >= loopCount) {
                return -1;
            }
        }
        // Frames in between are rendered too, since each one may draw over the last.
        do {
            decoder.advance();
            frame = decoder.getNextFrame();
        } while (decoder.getCurrentFrameIndex() != next);
        return decoder.getNextDelay();
    }

    /** The index of the frame rendered last, -1 before the first. */
    public synchronized int getCurrentFrameIndex() {
        return decoder.getCurrentFrameIndex();
    }

    /** The number of frames. */
    public int getNumberOfFrames() {
        return decoder.getFrameCount();
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
    }

    public synchronized Bitmap getFrame() {
        return frame;
    }

    public synchronized void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /** How many times the animation has been played through. */
    public synchronized int getCurrentLoop() {
        return currentLoop;
    }
}
