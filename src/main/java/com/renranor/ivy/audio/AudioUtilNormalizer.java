package com.renranor.ivy.audio;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;

import org.tritonus.share.sampled.AudioUtils;

/**
 * Audio processing methods that alter the original RandomAccessFile.  Each method buffers the
 * file, and the changes are made directly to the saved file itself as part of the buffering
 * process.
 * 
 * <p>The normalization methods scale the signal so that its peak reaches a fixed target
 * amplitude.  The compression methods reduce amplitudes above a threshold while leaving
 * softer parts unchanged.</p>
 * 
 * <p>The fader method in this class also operates directly on the file itself, adding a passed-in
 * length of fade-in to the start of the file and fade-out to the end.</p>  
 */
public class AudioUtilNormalizer {

    /**
     * The target peak is about 92% of Short.MAX_VALUE (30145 / 32767).
     */
    private static final short NEW_PEAK_VALUE = 30145;
    private static final short THRESHOLD_AMPLITUDE = 10000;
    /**
     * Above the threshold, the excess x becomes x^0.91. For example, 20000 has an excess of 10000,
     * which becomes about 4365, giving 14365. Full scale 32767 becomes about 19228.
     */
    private static final float POWER_RATIO = .91f;
    /**
     * An even byte count, so a full buffer always holds whole 16-bit samples.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private AudioUtilNormalizer() {
    }

    //adjusts audio in place to have a max value of NEW_PEAK_VALUE.
    public static void normalize(RandomAccessFile audioFile) throws IOException {
        // Samples are little-endian. The short view shares the backing array, so scaling through
        // sb changes the bytes that are written back.
        ByteBuffer bytes = ByteBuffer.allocate(BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer sb = bytes.asShortBuffer();
        // The peak is taken over the whole file before any write, and getMaxAbs rewinds to 0. An
        // empty file yields Short.MIN_VALUE, which makes the factor negative, so nothing is
        // written.
        float factor = (float) NEW_PEAK_VALUE / getMaxAbs(audioFile);
        int size = 0;
        long position = 0;
        if (factor > 0) {
            size = audioFile.read(bytes.array());
            while (size != -1) {
                // Only whole samples are scaled. A trailing odd byte is written back unchanged.
                normalize(sb, factor, getShortSize(size));
                // The read advanced the pointer, so go back to the block start to overwrite it in
                // place.
                audioFile.seek(position);
                audioFile.write(bytes.array(), 0, size);
                position = audioFile.getFilePointer();
                size = audioFile.read(bytes.array());
            }
            // Rewinds so the next pass starts at the beginning.
            audioFile.seek(0);
        }
    }

    public static void normalize(ShortBuffer sb, float factor, int size) {
        if (factor > 0) {
            for (int i = 0; i < size; i++) {
                sb.put(i, (short) (sb.get(i) * factor));
            }
        }
    }

    //adjusts audio in place, compressing amplitude above THRESHOLD_AMPLITUDE.
    public static void compress(RandomAccessFile audioFile) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer sb = bytes.asShortBuffer();
        int size = 0;
        long position = 0;
        size = audioFile.read(bytes.array());
        while (size != -1) {
            compress(sb, getShortSize(size));
            audioFile.seek(position);
            audioFile.write(bytes.array(), 0, size);
            position = audioFile.getFilePointer();
            size = audioFile.read(bytes.array());
        }
        audioFile.seek(0);
    }

    /**
     * The sign is removed and restored, so the curve is the same for positive and negative
     * samples.
     */
    public static void compress(ShortBuffer sb, int size) {
        short value;
        boolean negative;
        for (int i = 0; i < size; i++) {
            value = sb.get(i);
            negative = value < 0;
            if (negative) {
                value *= -1;
            }
            if (value > THRESHOLD_AMPLITUDE) {
                value = (short) (THRESHOLD_AMPLITUDE + Math.pow(value - THRESHOLD_AMPLITUDE, POWER_RATIO));
            }
            if (negative) {
                value *= -1;
            }
            sb.put(i, value);
        }
    }

    //applies a fade-in for the first fade duration to the start of the file, and a fade-out for the last fade duration of the file.
    public static void fadeFile(RandomAccessFile rFile, AudioFormat format, long fade) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer sb = bytes.asShortBuffer();
        long position;
        int size = rFile.read(bytes.array());
        // An empty file has nothing to fade.
        if (size == -1) {
            return;
        }
        fadeStart(sb, format, fade, getShortSize(size));
        bytes.flip();
        rFile.seek(0);
        rFile.write(bytes.array(), 0, size);
        bytes.clear();

        long fileLen = rFile.length();
        //hack to deal with wave audio lengths being off by one.
        fileLen = (fileLen % 2 != 0) ? (fileLen - 1) : fileLen;
        // The tail block starts a whole buffer before the even-trimmed end, or at 0 for short
        // files.
        position = (fileLen > BUFFER_SIZE) ? (fileLen - BUFFER_SIZE) : 0;
        rFile.seek(position);
        size = rFile.read(bytes.array());
        fadeEnd(sb, format, fade, getShortSize(size));
        bytes.flip();
        rFile.seek(position);
        rFile.write(bytes.array(), 0, size);
        rFile.seek(0);
    }

    private static void fadeStart(ShortBuffer sb, AudioFormat format, long fade, int size) {
        // Fade bytes divided by the 2 bytes of a short. For 44.1 kHz 16-bit stereo at 100 ms, that
        // is 17640 bytes / 2 = 8820 shorts.
        int fadeSamples = (int) (AudioUtils.millis2Bytes(fade, format) / 2);
        // A fade longer than the block leaves the block untouched.
        if (fadeSamples > size) {
            return;
        }
        float mult = 1.0f / fadeSamples;
        for (int i = 0; i < fadeSamples; i++) {
            // Gain rises linearly from 0, so the first sample becomes silent.
            sb.put(i, (short) Math.round(i * mult * sb.get(i)));
        }
    }

    private static void fadeEnd(ShortBuffer sb, AudioFormat format, long fade, int size) {
        int fadeSamples = (int) (AudioUtils.millis2Bytes(fade, format) / 2);
        if (fadeSamples > size) {
            return;
        }
        float mult = 1.0f / fadeSamples;
        int count = 0;
        for (int i = size - fadeSamples; i < size; i++) {
            // Gain falls from 1 to 1/fadeSamples at the last sample.
            sb.put(i, (short) Math.round((1 - (count++ * mult)) * sb.get(i)));
        }
    }

    private static short getMaxAbs(RandomAccessFile audioFile) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer sb = bytes.asShortBuffer();
        // Starting at Short.MIN_VALUE means an empty file returns that value.
        short max = Short.MIN_VALUE, current = 0;
        int size = audioFile.read(bytes.array());
        while (size != -1) {
            current = getMaxAbs(sb, getShortSize(size));
            max = (current > max) ? current : max;
            size = audioFile.read(bytes.array());
        }
        audioFile.seek(0);
        return max;
    }

    private static short getMaxAbs(ShortBuffer sb, int size) {
        short max = Short.MIN_VALUE;
        short current;
        for (int i = 0; i < size; i++) {
            // Short.MIN_VALUE has no positive short, so its magnitude counts as Short.MAX_VALUE.
            current = (short) Math.min(Math.abs(sb.get(i)), Short.MAX_VALUE);
            if (current > max) {
                max = current;
            }
        }
        return max;
    }

    /**
     * Rounds down, so an odd trailing byte is not counted as a sample.
     */
    private static int getShortSize(int bytes) {
        return (bytes / 2);
    }
}
