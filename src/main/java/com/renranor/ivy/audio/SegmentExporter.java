package com.renranor.ivy.audio;

import com.renranor.commons.logging.LogContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.concurrent.Task;
import javafx.util.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.io.IOUtils;
import org.tritonus.share.sampled.AudioUtils;

/**
 * Given a source audio file, and start/end points within that file, performs amplitude normalization
 * and fading as configured, and saves the result to an output file.
 */
class SegmentExporter extends Task<File>{

    /**
     * Progress is reported on a scale of 0 to 100.
     */
    private static final long PCT_TOTAL = 100;
    private final File inputFile;
    private final File outputFile;
    private final Duration start;
    private final Duration end;
    private final Duration fade;
    
    public SegmentExporter(File inputFile, File outputFile, 
            Duration start, Duration end, Duration fadeLength){
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.start = start;
        this.end = end;
        this.fade = fadeLength;
        
        // Checked after assignment. Fields are final, so a throw leaves no half-built object.
        if(inputFile == null || start == null || end == null || outputFile == null || fade == null){
            throw new NullPointerException("Null parameters not allowed");
        }  
    }
    
    /**
     * Assigns the percent complete for this task.  The expected
     * units are an integer number from zero to one hundred.
     * @param percent 
     */
    public void setPercentComplete(long percent){
        updateProgress(percent, PCT_TOTAL);
    }

    @Override
    protected File call() throws Exception {
        AudioInputStream audioStream = null;
        RandomAccessFile audioFile = null;
        AudioInputStream audioInputStream = null;
        try {
            updateMessage("Preparing audio...");
            LogContext.fine("Preparing to write segment %3.3fs to %3.3fs",
                    start.toSeconds(), end.toSeconds());
            audioStream = AudioSystem.getAudioInputStream(inputFile);

            AudioFormat format = audioStream.getFormat();
            // Non-signed or fractional-byte encodings are converted to 16-bit signed PCM, the form
            // the normalizer edits.
            if(format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || format.getSampleSizeInBits() % 8 != 0){
                format = AudioUtil.getPreferredFormat(audioStream.getFormat());
                audioStream = AudioSystem.getAudioInputStream(format, audioStream);
            }
            //Calculate fade offsets
            double startFade = 0;
            // The clip is padded by the fade on both sides. The start is clamped at 0 when start
            // is not greater than fade.
            if(start.greaterThan(fade)){
                startFade = start.toMillis() - fade.toMillis();
            }
            double endFade = end.toMillis() + fade.toMillis();
            // For example, at 44.1 kHz 16-bit stereo, a start of 2000 ms with a 500 ms fade gives
            // 1500 ms = 264600 bytes.
            long bytesToStart = AudioUtils.millis2Bytes((long) startFade, format);
            long bytesToEnd = AudioUtils.millis2Bytes((long) endFade, format);
            // Cast to int, so a single clip is limited to about 2 GiB.
            int bytesToRead = (int)(bytesToEnd - bytesToStart);

            updateMessage("Seeking to beginning...");
            // skip may skip less than asked, so it is repeated until the start or the stream's end
            long skipped = 0, step;
            while (skipped < bytesToStart && (step = audioStream.skip(bytesToStart - skipped)) > 0) {
                skipped += step;
            }
            //audioStream is now SKIPPED to the START fade, and has a length of END - (START - fade)

            //Strategy: perform normalization, compression, and fading on the file itself after it is saved
            updateMessage("Extracting audio clip...");
            buildBinaryFileFromStream(audioStream, bytesToRead);
            // "rws" mode writes content and metadata to disk synchronously on every update.
            audioFile = new RandomAccessFile(outputFile, "rws");
            
            updateMessage("Normalizing audio...");
            // Compression lowers the peak, so normalize runs again to restore it. The fade is
            // applied last, to the final levels.
            AudioUtilNormalizer.normalize(audioFile);
            updateMessage("Compressing audio...");
            AudioUtilNormalizer.compress(audioFile);
            AudioUtilNormalizer.normalize(audioFile);
            updateMessage("Adding fade...");
            AudioUtilNormalizer.fadeFile(audioFile, format, Math.round(fade.toMillis()));

            //re-read the processed raw data as an audio stream, as long as what was extracted
            audioInputStream = new AudioInputStream(new FileInputStream(outputFile),
                    format, outputFile.length() / format.getFrameSize());

            updateMessage("Exporting audio to file...");
            // For output x.m4a this is x.wav in the same directory. For output x.wav it is x.wav.tmp,
            // since x.wav still holds the raw samples read here; it is moved onto x.wav below.
            File temp = AudioUtil.isWavFile(outputFile) ? new File(outputFile.getPath() + ".tmp")
                    : new File(outputFile.getParent(), AudioUtil.getWavFileName(outputFile));
            int bytesWritten = AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, temp);
            LogContext.fine("Wrote %d bytes, %d ms to %s",
                    bytesWritten, AudioUtils.bytes2Millis(bytesWritten, format), temp );
            audioInputStream.close();
            audioFile.close();

            // Non-WAV outputs are encoded from the temp WAV, and the temp file is then removed.
            if (!AudioUtil.isWavFile(outputFile)) {
                updateMessage("Converting to M4A... Please wait...");
                AudioUtil.convertToM4a(temp, outputFile);
                //Clean up the temp file
                temp.delete();
            } else {
                Files.move(temp.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch(Exception e){
            LogContext.severe(e, "Unexpected error attempting to export audio.");
            throw e;
        } finally {
            // The source is closed after every run, and the extracted samples after a failure too.
            IOUtils.closeQuietly(audioStream, audioFile, audioInputStream);
        }
        return outputFile;
    }
    
    /**
     * Writes up to the requested number of bytes as raw headerless sample data.
     */
    private void buildBinaryFileFromStream(AudioInputStream audioStream, int bytes) throws IOException {
        int read, written = 0;
        // Math.abs turns an unspecified frame size of -1 into a 1024-byte buffer.
        byte[] buffer = new byte[Math.abs(1024 * audioStream.getFormat().getFrameSize())];
        try (BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            // The loop reads before checking the count, so one extra buffer may be read and discarded.
            while((read = audioStream.read(buffer)) != -1 && written < bytes){
                if(written + read <= bytes){
                    bufferedOutput.write(buffer, 0, read);
                    written += read;
                } else{
                    // The last chunk is cut to exactly the bytes still needed.
                    bufferedOutput.write(buffer, 0, bytes - written);
                    written += (bytes - written);
                }
            }
        }

        // A stream that ends early, such as an end point past its length, only logs a warning.
        if(written != bytes){
            LogContext.warning("Expected to read %s bytes, but only read %s bytes",
                    bytes, written);
        }
    }
}
