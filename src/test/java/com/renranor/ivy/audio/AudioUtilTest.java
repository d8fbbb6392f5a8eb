/*
 * Builds a 2.5 s, 16-bit mono, 44.1 kHz sine tone as a WAV file, converts it to M4A with
 * AudioUtil.convertToM4a, then back to WAV with convertToWAV. It checks that the M4A is not empty
 * and that Java Sound can read the returned WAV at close to the first file's length.
 */
package com.renranor.ivy.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A WAV made here goes to M4A and back through AudioUtil, and keeps its length.
 */
class AudioUtilTest {

    @Test
    void convertsWavToM4aAndBack(@TempDir Path dir) throws Exception {
        // 2.5 s of a 440 Hz tone, 16-bit mono at 44.1 kHz
        float rate = 44100;
        // 2.5 × 44100 gives 110250 frames. At two bytes per mono 16-bit frame, that makes 220500
        // bytes.
        int frames = (int) (2.5 * rate);
        byte[] data = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            short value = (short) (0.5 * Short.MAX_VALUE * Math.sin(2 * Math.PI * 440 * i / rate));
            // The low byte comes first, matching the little-endian format declared below.
            data[2 * i] = (byte) value;
            data[2 * i + 1] = (byte) (value >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        File wav = dir.resolve("tone.wav").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
                AudioFileFormat.Type.WAVE, wav);

        File m4a = dir.resolve("tone.m4a").toFile();
        AudioUtil.convertToM4a(wav, m4a);
        assertTrue(m4a.length() > 0, "no M4A written");

        File back = dir.resolve("back.wav").toFile();
        AudioUtil.convertToWAV(m4a, back);
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(back)) {
            // Length is frame count over frame rate. The 0.1 s tolerance means the round trip need
            // not keep every frame.
            double seconds = stream.getFrameLength() / stream.getFormat().getFrameRate();
            assertEquals(2.5, seconds, 0.1);
        }
    }
}
