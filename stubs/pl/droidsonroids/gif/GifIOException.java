/*
 * Replacement for part of the GIF library (pl.droidsonroids.gif), written for this project: the
 * served library's handle is package-private and native, and the short member names that the
 * project calls are not in it. It holds only the members that the project calls.
 */
package pl.droidsonroids.gif;

import java.io.IOException;

/** A source that could not be read or decoded as a GIF. */
public class GifIOException extends IOException {
    public GifIOException(String message) {
        super(message);
    }
}
