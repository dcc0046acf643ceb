/*
 * Loads GIF drawables into image views from resources or content URIs, and reads a view's GIF XML
 * attributes. loadAttributes builds a ResourceAttributes, whose constructor reads freezesAnimation
 * and loopCount and then tries to load android:src and android:background as GIFs. A non-negative
 * loop count is then applied to the view's current drawable and background. Load failures return
 * false rather than throwing.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Loads {@link GifDrawable}s into {@link ImageView}s
 */
public final class GifImageLoader {
    /**
     * Resource type names accepted as GIF sources; ids of any other type are never decoded here.
     */
    public static final List<String> resourceTypes = Arrays.asList("raw", "drawable", "mipmap");

    /**
     * Scale from the resource's density to the screen's. A missing density counts as the 160 dpi
     * default, while DENSITY_NONE becomes 0 and yields 1. For example, a 320 dpi resource on a 480
     * dpi screen gives 480 / 320 = 1.5.
     */
    static float getDensityScale(@NonNull Resources res, @DrawableRes @RawRes int id) {
        final TypedValue value = new TypedValue();
        res.getValue(id, value, true);
        int resourceDensity;
        if (value.density == 0) {
            resourceDensity = DisplayMetrics.DENSITY_DEFAULT;
        } else {
            resourceDensity = value.density == TypedValue.DENSITY_NONE ? 0 : value.density;
        }
        int targetDensity = res.getDisplayMetrics().densityDpi;
        float densityScale =
                resourceDensity > 0 && targetDensity > 0 ? (float) targetDensity / resourceDensity : 1.0f;
        return densityScale;
    }

    public static void applyLoopCount(int loopCount, Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).setLoopCount(loopCount);
        }
    }

    /**
     * Reads GIF attributes of an {@link ImageView} and applies the loop count to its drawable and background.
     */
    public static ResourceAttributes loadAttributes(ImageView view, AttributeSet attrs, int defStyle) {
        // In the layout editor or without attributes, defaults come back: loop count -1, zero
        // resource ids, and nothing is loaded.
        if (attrs == null || view.isInEditMode()) {
            return new ResourceAttributes();
        }
        ResourceAttributes imageViewAttrs = new ResourceAttributes(view, attrs, defStyle);
        final int loopCount = imageViewAttrs.loopCount;
        // A negative value, including the -1 default for a missing attribute, leaves the
        // drawables' own loop setting alone.
        if (loopCount >= 0) {
            applyLoopCount(loopCount, view.getDrawable());
            applyLoopCount(loopCount, view.getBackground());
        }

        return imageViewAttrs;
    }

    public static boolean setGifResource(ImageView imageView, boolean isSrc, int id) {
        final Resources res = imageView.getResources();
        if (res == null) {
            return false;
        }
        try {
            final String resourceTypeName = res.getResourceTypeName(id);
            // Checked before decoding, so e.g. a color or layout id returns false without opening
            // anything.
            if (!resourceTypes.contains(resourceTypeName)) {
                return false;
            }

            final GifDrawable gifDrawable = new GifDrawable(res, id);

            // isSrc picks the image drawable slot; otherwise the GIF becomes the background.
            if (isSrc) {
                imageView.setImageDrawable(gifDrawable);
            } else {
                imageView.setBackground(gifDrawable);
            }

            return true;
        } catch (IOException | Resources.NotFoundException ignored) {
            return false;
        }
    }

    public static boolean setGifUri(ImageView imageView, Uri uri) {
        if (uri != null) {
            try {
                // A null uri or a decoding IOException both fall through to return false.
                imageView.setImageDrawable(new GifDrawable(imageView.getContext().getContentResolver(), uri));
                return true;
            } catch (final IOException ignored) {
            }
        }
        return false;
    }

    /**
     * Values from the GifView styleable; the no-arg constructor supplies the defaults used when
     * nothing is read.
     */
    public static class GifAttributes {
        public final int loopCount;
        public boolean freezesAnimation = false;

        public GifAttributes() {
            loopCount = -1;
        }

        public GifAttributes(View view, AttributeSet attrs, int defStyle) {
            final Context context = view.getContext();
            final TypedArray typedArray =
                    context.obtainStyledAttributes(attrs, GifResourceIds.GifStyleable.GifView, defStyle, 0);
            freezesAnimation = typedArray.getBoolean(GifResourceIds.GifStyleable.GifView_freezesAnimation, false);
            loopCount = typedArray.getInt(GifResourceIds.GifStyleable.GifView_loopCount, -1);
            // Both values are read before recycle, after which the TypedArray must not be used.
            typedArray.recycle();
        }
    }

    public final static class ResourceAttributes extends GifAttributes {
        public final int srcResId;
        public final int backgroundResId;

        ResourceAttributes() {
            srcResId = 0;
            backgroundResId = 0;
        }

        ResourceAttributes(ImageView view, AttributeSet attrs, int defStyle) {
            super(view, attrs, defStyle);
            srcResId = readResourceId(view, attrs, true);
            backgroundResId = readResourceId(view, attrs, false);
        }

        // Returns the resource id only when it could not be set as a GIF
        private static int readResourceId(ImageView view, AttributeSet attrs, boolean readSrc) {
            // 0 means the attribute is absent or not a resource reference.
            final int id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", readSrc ? "src" : "background", 0);
            if (id > 0) {
                final String resourceTypeName = view.getResources().getResourceTypeName(id);
                // A successful load sets the drawable on the view as a side effect of this read,
                // so the 0 returned then means it is already handled.
                if (resourceTypes.contains(resourceTypeName) && !setGifResource(view, readSrc, id)) {
                    return id;
                }
            }
            return 0;
        }
    }
}
