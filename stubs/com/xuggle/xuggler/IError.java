// Stand-in for Xuggler's IError, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

/**
 * Returned by IMediaReader.readPacket when reading stops, at the end of the input or on an error.
 */
public class IError {

    /**
     * Why reading stopped: the end of the input, or an input that could not be read.
     */
    public enum Type {
        ERROR_EOF, ERROR_IO
    }

    private final Type type;
    private final String description;

    private IError(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public static IError make(Type type, String description) {
        return new IError(type, description);
    }

    public Type getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
