package unnamed;

/**
 * Resource IDs for attribute reading.
 */
public final class GifResourceIds {
    public static final class GifStyleable {
        /**
         * Attributes that can be assigned to a GifTextureView.
         */
        public static final int[] GifTextureView = {
                0x7f0400e5, 0x7f040103
        };
        /**
         * Offset of the gifSource attribute in the {@link #GifTextureView} array.
         */
        public static final int GifTextureView_gifSource =0;
        /**
         * Offset of the isOpaque attribute in the {@link #GifTextureView} array.
         */
        public static final int GifTextureView_isOpaque = 1;
        /**
         * Attributes that can be assigned to a GIF view.
         */
        public static final int[] GifView = {
                0x7f0400e3, 0x7f040161
        };
        /**
         * Offset of the freezesAnimation attribute in the {@link #GifView} array.
         */
        public static final int GifView_freezesAnimation =0;
        /**
         * Offset of the loopCount attribute in the {@link #GifView} array.
         */
        public static final int GifView_loopCount = 1;
    }
}
