package com.renranor.ivy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Makes test recordings: 1.5 s silence, 2.5 s of tone bursts, 2.5 s silence, 3 s of bursts and
 * 1.5 s silence, 16-bit PCM. Sphinx's energy classifier takes the bursts for speech.
 */
public final class TestAudio {

    /** The spans of the recording in seconds: silence, bursts, silence, bursts, silence. */
    public static final double[] SPANS = { 1.5, 2.5, 2.5, 3.0, 1.5 };

    public static final double AMPLITUDE = 0.8;

    private TestAudio() {
    }

    public static File speechWav(File file, float sampleRate, int channels) throws IOException {
        int frames = 0;
        for (double span : SPANS) {
            frames += (int) Math.round(span * sampleRate);
        }
        byte[] data = new byte[frames * channels * 2];
        int frame = 0;
        for (int part = 0; part < SPANS.length; part++) {
            int partFrames = (int) Math.round(SPANS[part] * sampleRate);
            for (int i = 0; i < partFrames; i++, frame++) {
                double t = i / sampleRate;
                // 200 ms of 440 Hz then 50 ms of silence, over and over, in the odd spans
                boolean tone = part % 2 == 1 && (t % 0.25) < 0.2;
                short value = (short) (tone ? AMPLITUDE * Short.MAX_VALUE * Math.sin(2 * Math.PI * 440 * t) : 0);
                for (int c = 0; c < channels; c++) {
                    int at = (frame * channels + c) * 2;
                    data[at] = (byte) value;
                    data[at + 1] = (byte) (value >> 8);
                }
            }
        }
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }
}
