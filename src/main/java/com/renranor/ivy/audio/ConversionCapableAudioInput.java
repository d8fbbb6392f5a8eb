package com.renranor.ivy.audio;

import com.renranor.commons.logging.LogContext;

import edu.cmu.sphinx.frontend.util.AudioFileDataSource;
import edu.cmu.sphinx.frontend.util.AudioFileProcessListener;
import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.S4Boolean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Wrapper for audio input that converts input files to WAVs if they are not already
 * Substantially replaces/augments code found in 
 * {@link edu.cmu.sphinx.frontend.util.AudioFileDataSource}
 */
public class ConversionCapableAudioInput extends AudioFileDataSource {

    /**
     * Whether to convert non-WAV files to WAV.
     */
    @S4Boolean(defaultValue = true)
    public final static String PROP_PRE_CONVERT_NON_WAV = "preConvertNonWav";

    /**
     * Null until a WAV has been opened by setAudioFile.
     */
    private AudioFormat targetFormat;
    
    /**
     * The file actually streamed: either the given WAV or a temporary converted copy.
     */
    private File convertedAudioFile;

    /**
     * Convenience method to grab reference to converted audio file
     * @return the WAV file currently used as input
     */
    public File getConvertedFile() {return convertedAudioFile;}

    /**
     * Whether to convert non-WAV files to WAV.
     */
    protected boolean preConvertNonWav;
    
    /**
     * Empty constructor.
     */
    public ConversionCapableAudioInput(){

    }

    public void setPreConvertNonWav(boolean preConvertNonWav) {
        this.preConvertNonWav = preConvertNonWav;
    }
    
    public ConversionCapableAudioInput(int bytesPerRead, List<AudioFileProcessListener> fileListeners) {
        super(bytesPerRead, fileListeners);
    }

    @Override
    public void newProperties(PropertySheet ps) throws PropertyException {
        super.newProperties(ps);
        preConvertNonWav = ps.getBoolean(PROP_PRE_CONVERT_NON_WAV);
    }
    
    /**
     * Non-WAV input is converted to a temp .wav and passed back through here, taking the WAV
     * branch; with preConvertNonWav off it is read as it is. The test lowercases the name and
     * checks for "wav" without a dot.
     */
    @Override
    public void setAudioFile(File audioFile, String audioID){
        //Check if WAV or not and perform conversion if necessary
        if(!preConvertNonWav || audioFile.getName().toLowerCase().endsWith("wav")){
            //init WAV stream
            AudioInputStream stream;
            try {
                AudioFileFormat audioFileFormat = AudioSystem.getAudioFileFormat(audioFile);
                // AudioSystem needs mark/reset to detect the format from a stream, and
                // BufferedInputStream supplies it. The buffer here is 2 MiB.
                stream = AudioSystem.getAudioInputStream(new BufferedInputStream(
                        new FileInputStream(audioFile), 2048 * 1024));
                targetFormat = audioFileFormat.getFormat();
            } catch(Exception e) {
                throw new IllegalArgumentException("Couldn't read WAV file " 
                        + audioFile, e);
            }
            //notify listeners
            for(AudioFileProcessListener listener : fileListeners){
                // Listeners are notified before the stream is installed.
                listener.audioFileProcStarted(audioFile);
            }
            convertedAudioFile = audioFile;
            setInputStream(stream, audioFile.getAbsolutePath());
            
        } else {
            //Convert non-WAVs
            File outputFile = null;
            try {
                // The temp copy is removed when the JVM exits.
                outputFile = File.createTempFile("d5-", ".wav");
                outputFile.deleteOnExit();
                AudioUtil.convertToWAV(audioFile, outputFile);
                //continue with the converted WAV file
                setAudioFile(outputFile, audioID);
            } catch (Exception e2) {
                // outputFile is still null if temp file creation failed.
                LogContext.severe(e2, "Error writing WAV file to %s", outputFile);
                throw new IllegalArgumentException(e2);
            }
        }
    }
    
    public AudioFormat getTargetAudioFormat() {
        return targetFormat;
    }
}
