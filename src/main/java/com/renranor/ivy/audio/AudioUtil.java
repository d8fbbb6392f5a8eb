/*
 * Detects WAV and M4A files by a case-insensitive name suffix, derives output names from them,
 * describes a 16-bit signed PCM format and converts files between containers with a media reader
 * and writer. getBaseName drops the directory and the last extension, so "clip.MP3" becomes
 * "clip.wav". Each convert method attaches a writer as a listener on the reader, so every packet
 * read is passed on to the output file. It then pulls packets until the reader reports an error.
 * End of file counts as success, and any other error, or any exception, is rethrown wrapped in a
 * general Exception.
 */
package com.renranor.ivy.audio;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IError;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Utility methods for dealing with audio.
 */
public class AudioUtil {

    public final static String M4A_EXT = ".m4a";
    public final static String WAV_EXT = ".wav";
    
    private final static IOFileFilter WAVE_FILTER = 
            FileFilterUtils.suffixFileFilter(WAV_EXT, IOCase.INSENSITIVE);
    private final static IOFileFilter M4A_FILTER = 
            FileFilterUtils.suffixFileFilter(M4A_EXT, IOCase.INSENSITIVE);

    public static boolean isWavFile(File file) {
        return WAVE_FILTER.accept(file);
    }

    public static boolean isM4aFile(File file) {
        return M4A_FILTER.accept(file);
    }

    public static String getWavFileName(File input) {
        return FilenameUtils.getBaseName(input.getName()).concat(WAV_EXT);
    }

    public static String getM4aFileName(File input) {
        return FilenameUtils.getBaseName(input.getName()).concat(M4A_EXT);
    }

    /**
     * Builds 16-bit signed PCM that keeps the source rate, channels, frame rate and byte order. A
     * frame holds one 16-bit sample of each channel: 2 bytes for mono, 4 for stereo.
     */
    public static AudioFormat getPreferredFormat(AudioFormat inputFormat) {
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                inputFormat.getSampleRate(),
                16,
                inputFormat.getChannels(),
                2 * inputFormat.getChannels(),
                inputFormat.getFrameRate(),
                inputFormat.isBigEndian());
    }

    public static void convertToWAV(File inputFile, File outputFile) throws Exception {
        try {
            IMediaReader reader = ToolFactory.makeReader(inputFile.getAbsolutePath());
            reader.addListener(ToolFactory.makeWriter(outputFile.getAbsolutePath(), reader));

            IError error;
            // readPacket returns null while packets keep coming, so the loop has no body and ends
            // with the first non-null error.
            while ((error = reader.readPacket()) == null) {
            }
            // ERROR_EOF is the normal end of input; any other type means the conversion stopped
            // early.
            if (error.getType() != IError.Type.ERROR_EOF) {
                throw new IOException(error.getDescription());
            }
        } catch (Exception e) {
            // The IOException thrown just above is wrapped here as well, so callers see one
            // message with the cause attached.
            throw new Exception("Could not convert file to WAV.", e);
        }
    }

    public static void convertToM4a(File inputFile, File outputFile) throws Exception {
        try {
            IMediaReader reader = ToolFactory.makeReader(inputFile.getAbsolutePath());
            reader.addListener(ToolFactory.makeWriter(outputFile.getAbsolutePath(), reader));
            IError error;
            while ((error = reader.readPacket()) == null) {
            }
            // The reader is closed before the error type is checked, so it is closed even when the
            // EOF test then throws.
            reader.close();
            if (error.getType() != IError.Type.ERROR_EOF) {
                throw new IOException(error.getDescription());
            }
        } catch (Exception e) {
            throw new Exception("Could not convert file to MP4.", e);
        }
    }
}
