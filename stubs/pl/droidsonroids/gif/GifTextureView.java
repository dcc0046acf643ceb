/*
 * Replacement for part of the GIF library (pl.droidsonroids.gif), written for this project: the
 * served library's handle is package-private and native, and the short member names that the
 * project calls are not in it. It holds only the members that the project calls.
 */
package pl.droidsonroids.gif;

/** Holds the render owner type that a texture view's surface listener is handed. */
public class GifTextureView {
    public static class a {
    }
}
