// Stand-in for Xuggler's IError, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

/**
 * Returned by IMediaReader.readPacket when reading stops, at the end of the input or on an error.
 */
public class IError {

    private final String description;

    private IError(String description) {
        this.description = description;
    }

    public static IError make(String description) {
        return new IError(description);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
