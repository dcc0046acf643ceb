/*
 * Texture view listener that, once a surface texture is available, wraps it in a Surface. It locks
 * a canvas and posts it right away, then releases the wrapper. Size changes and updates are
 * ignored.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import pl.droidsonroids.gif.GifTextureView;

public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    private final GifTextureView.PlaceholderDrawListener drawListener;

    public PreviewSurfaceListener(GifTextureView.PlaceholderDrawListener drawListener) {
        this.drawListener = drawListener;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        final Surface s = new Surface(surface);
        // Posting the locked canvas unchanged pushes one frame to the texture.
        s.unlockCanvasAndPost(s.lockCanvas(null));
        // Only the wrapper Surface is released here; the SurfaceTexture stays with the view.
        s.release();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the TextureView not to release the SurfaceTexture itself on
        // destruction.
        return false;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
