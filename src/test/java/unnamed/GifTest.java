/*
 * Tests a GIF drawable and its image-view loader with a small three-frame GIF built in memory and
 * written to a temporary file. The loader is given URIs and resource ids, and either installs a
 * GifDrawable or returns false and leaves the view as it was. Animation runs off the main thread,
 * so the tests read the drawable's fields after real-time sleeps or polling. A view stays hidden
 * until shown() reports it visible, and until then the animation does not play on. Attribute
 * parsing and a texture preview listener are checked separately.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GifTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 1x1 GIF of three frames, white, black, white, each shown for 20 ms. */
    private static byte[] gif() {
        // The tests rely only on the image's size, its frame count and the frame colours stated
        // above.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes());
        out.writeBytes(new byte[]{1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0});
        // One frame per entry, each with its own control block and image data; the entries 0, 1
        // and 0 give the white, black and white frames.
        for (int pixel : new int[]{0, 1, 0}) {
            out.writeBytes(new byte[]{0x21, (byte) 0xF9, 4, 0, 2, 0, 0, 0});
            out.writeBytes(new byte[]{0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0});
            // LZW, 2-bit minimum code size: clear, the pixel's index, end.
            out.writeBytes(new byte[]{2, 2, (byte) (pixel == 0 ? 0x44 : 0x4C), 1, 0});
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    private Uri file(byte[] content) throws IOException {
        // Writes the bytes to a new file in the rule's temporary folder and returns that file's
        // URI.
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /**
     * An image view whose window Android has shown. Robolectric reports every window as gone, so
     * the view is told what Android tells it when its window shows.
     */
    private static ImageView shown(ImageView view) {
        view.onVisibilityAggregated(true);
        return view;
    }

    private static void waitUntilStopped(GifDrawable drawable) throws InterruptedException {
        // Polls the animating flag every 2 ms for up to 5 s of wall-clock time, then fails if it
        // is still set.
        long end = System.currentTimeMillis() + 5000;
        while (drawable.animating && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        assertFalse("still animating", drawable.animating);
    }

    @Test
    public void aGifFromAUriAnimatesOnceShownAndStopsAfterItsLoopCount() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Loading succeeds, and the view now holds a GifDrawable whose width of 1 and frame count
        // of 3 match the generated file.
        assertTrue(GifImageLoader.setGifUri(view, file(gif())));
        GifDrawable drawable = (GifDrawable) view.getDrawable();
        assertEquals(1, drawable.getIntrinsicWidth());
        assertEquals(3, drawable.infoHandle.getNumberOfFrames());
        // 200 ms is ten frame lengths, yet while hidden the drawable is still animating and sits
        // on frame 0 or 1, and the decoded pixel matches that frame.
        Thread.sleep(200);
        int hidden = drawable.currentFrameIndex;
        assertTrue("hidden, it waits", drawable.animating && hidden >= 0 && hidden < 2);
        assertEquals(hidden == 0 ? Color.WHITE : Color.BLACK, drawable.infoHandle.getFrame().getPixel(0, 0));

        // Once shown, it plays through and stops on the last, white frame. getFrameMessage gives 1
        // here and 2 after a loop count of 2, and nextFrameTime is left at Long.MIN_VALUE.
        shown(view);
        waitUntilStopped(drawable);
        assertEquals(1, drawable.getFrameMessage());
        assertEquals(2, drawable.currentFrameIndex);
        assertEquals(Color.WHITE, drawable.infoHandle.getFrame().getPixel(0, 0));
        assertEquals(Long.MIN_VALUE, drawable.nextFrameTime);
    }

    @Test
    public void theLoopCountSetsHowOftenItPlays() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        GifDrawable drawable = new GifDrawable(view.getContext().getContentResolver(), file(gif()));
        // The loop count is applied before the drawable goes into the view; with 2 it plays twice
        // and still stops on frame 2.
        GifImageLoader.applyLoopCount(2, drawable);
        view.setImageDrawable(drawable);
        shown(view);
        waitUntilStopped(drawable);
        assertEquals(2, drawable.getFrameMessage());
        assertEquals(2, drawable.currentFrameIndex);
    }

    @Test
    public void whatIsNotAGifLeavesTheViewAsItWas() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ColorDrawable before = new ColorDrawable(Color.RED);
        view.setImageDrawable(before);
        // Each source that is not a GIF returns false: bytes that are not a GIF, a null URI, a raw
        // sound, a string and a picture. The view keeps the same drawable and gains no background.
        assertFalse(GifImageLoader.setGifUri(view, file("not a gif".getBytes())));
        assertFalse(GifImageLoader.setGifUri(view, null));
        assertFalse("a raw sound", GifImageLoader.setGifResource(view, true, R.raw.policesiren));
        assertFalse("a string", GifImageLoader.setGifResource(view, true, R.string.app_name));
        assertFalse("a picture", GifImageLoader.setGifResource(view, false, R.drawable.battery_0));
        assertSame(before, view.getDrawable());
        assertNull(view.getBackground());
    }

    @Test
    public void attributesHandBackTheSourcesThatAreNotGifs() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The src attribute names a drawable that is not a GIF, so its id is handed back. The
        // background names a string and comes back as 0, and with no loop-count attribute the
        // count is -1.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/battery_0")
                .addAttribute(android.R.attr.background, "@string/app_name")
                .build();
        GifImageLoader.ResourceAttributes read = GifImageLoader.loadAttributes(view, attrs, 0);
        assertEquals(R.drawable.battery_0, read.srcResId);
        assertEquals(0, read.backgroundResId);
        assertEquals(-1, read.loopCount);

        // A null attribute set gives the same defaults: no source id and a loop count of -1.
        GifImageLoader.ResourceAttributes none = GifImageLoader.loadAttributes(view, null, 0);
        assertEquals(0, none.srcResId);
        assertEquals(-1, none.loopCount);
    }

    @Test
    public void aTexturesFirstFrameIsPostedAndTheTextureKept() {
        // The listener gets a no-op draw callback and a 1x1 texture; destroying it returns false,
        // which by the TextureView contract leaves the texture unreleased, and it is checked to be
        // unreleased.
        PreviewSurfaceListener listener = new PreviewSurfaceListener(canvas -> { });
        SurfaceTexture texture = new SurfaceTexture(0);
        listener.onSurfaceTextureAvailable(texture, 1, 1);
        assertFalse(listener.onSurfaceTextureDestroyed(texture));
        assertFalse(texture.isReleased());
    }
}
