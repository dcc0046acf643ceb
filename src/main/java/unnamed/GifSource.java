package unnamed;

import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import java.io.IOException;

import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.GifInfoHandle;

/**
 * Defines GIF source: application resource or asset
 */
public abstract class GifSource {

    /**
     * The private constructor limits subclasses to the nested source types.
     */
    private GifSource() {
    }

    /**
     * Each call opens a new file descriptor and builds a new handle, so a source can be decoded
     * more than once.
     */
    public abstract GifInfoHandle createInfoHandle() throws IOException;

    /**
     * Application resources based source
     */
    public final static class ResourceGifSource extends GifSource {

        private final Resources resources;
        private final int resId;

        /**
         * Creates a source from an asset in application resources (e.g. res/drawable)
         *
         * @param resources application Resources
         * @param resId     resource id (valid GIF file)
         */
        public ResourceGifSource(@NonNull Resources resources, @DrawableRes @RawRes int resId) {
            super();
            this.resources = resources;
            this.resId = resId;
        }


        @Override
        public final GifInfoHandle createInfoHandle() throws GifIOException {
            // openRawResourceFd works only for resources stored uncompressed in the package. Its
            // NotFoundException is unchecked, so it is not declared here.
            return new GifInfoHandle(resources.openRawResourceFd(resId));
        }
    }

    /**
     * Application assets based asset source
     */
    public final static class AssetGifSource extends GifSource {
        private final AssetManager assetManager;
        private final String assetPath;

        /**
         * Creates a source from an asset in application assets
         *
         * @param assetManager {@link AssetManager} of application assets
         * @param assetPath    asset path
         */
        public AssetGifSource(@NonNull AssetManager assetManager, @NonNull String assetPath) {
            super();
            this.assetManager = assetManager;
            this.assetPath = assetPath;
        }

        @Override
        public final GifInfoHandle createInfoHandle() throws IOException {
            // openFd also needs an uncompressed asset. A missing or compressed asset throws
            // IOException.
            return new GifInfoHandle(assetManager.openFd(assetPath));
        }
    }

}
