package com.renranor.ivy.audio;

import com.renranor.commons.logging.LogContext;

import edu.cmu.sphinx.frontend.BaseDataProcessor;
import edu.cmu.sphinx.frontend.Data;
import edu.cmu.sphinx.frontend.DataProcessingException;
import edu.cmu.sphinx.frontend.DataProcessor;
import edu.cmu.sphinx.frontend.DataStartSignal;
import edu.cmu.sphinx.frontend.util.AudioFileDataSource;
import edu.cmu.sphinx.frontend.util.AudioFileProcessListener;
import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javafx.util.Pair;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * When added to a Sphinx4 pipeline, conveys the input AudioFormat neatly into the following data processor
 * 
 * Respects ConversionCapableAudioInput so that the converted format will be injected, if conversion is used
 * 
 */
public class AudioFormatSignaller extends BaseDataProcessor
{
	/**
	 * Registered on the AudioFileDataSource. It records each newly opened file and its format so
	 * that the next DataStartSignal can be replaced.
	 */
	public class InputFileCapturer implements AudioFileProcessListener
	{
		@Override
		public void newProperties(PropertySheet ps) throws PropertyException {}
		
		@Override
		public void audioFileProcStarted(File audioFile)
		{
			if (audioFile == null)
			{ throw new NullPointerException("Unexpected null file from data processor input"); }
			
			sourceFile = audioFile;
			
			// this should be non-null...
			DataProcessor preceding = getPredecessor();
			
			// If the predecessor converts audio, the target format is reported, not the file's own
			// format.
			if (preceding instanceof ConversionCapableAudioInput)
			{
				ConversionCapableAudioInput cci = (ConversionCapableAudioInput)preceding;
				pendingFormat = cci.getTargetAudioFormat();
			}
			else
			{
				// Decodes percent escapes in the path. A '+' is escaped first, so that URLDecoder keeps
				// it rather than turning it into a space. If the decoding fails, the original path is
				// kept.
				try
				{ audioFile = new File(URLDecoder.decode(audioFile.getAbsolutePath().replace("+", "%2B"), "UTF-8")); }
				catch (UnsupportedEncodingException | IllegalArgumentException e)
				{ LogContext.warning(e, "File encoding not supported"); }
				
				try
				{
					pendingFormat = AudioSystem.getAudioFileFormat(audioFile).getFormat();
					LogContext.fine("Input file '%s' has %d channel(s)", audioFile, pendingFormat.getChannels());
				}
				catch (UnsupportedAudioFileException e)
				{
					// An unsupported format is rethrown unchecked. Any other failure only logs and
					// leaves pendingFormat as it was.
					throw new IllegalArgumentException(e);
				}
				catch (Exception e)
				{
					LogContext.warning(e, "Unable to determine file format of %s", audioFile);
				}
			}
		}

		@Override
		public void audioFileProcFinished(File audioFile) {}
	}
	
	private AudioFormat pendingFormat = null;
	
	private File sourceFile = null;
	
	@Override
	public void initialize()
	{
		// Walks back through the predecessors. The warning fires only when the chain ends without
		// finding an AudioFileDataSource.
		DataProcessor preceding = getPredecessor();
		
		// walk backward until found
		do
		{
			if (preceding instanceof AudioFileDataSource)
			{
				((AudioFileDataSource)preceding).addNewFileListener(new InputFileCapturer());
				break;
			}
		}
		while ((preceding = preceding.getPredecessor()) != null);
		
		if (preceding == null)
		{ LogContext.warning("AudioFileDataSource not found; unable to register for file format signalling"); }
	}
	
	@Override
	public Data getData()
		throws DataProcessingException
	{
		Data next = getPredecessor().getData();
		
		// replace the data start signal of a newly opened file with one carrying its format, size and duration
		if (pendingFormat != null && next instanceof DataStartSignal)
		{
			Pair<Long, Double> sizeAndDur = null;
			
			try
			{ sizeAndDur = determineAudioLength(sourceFile); }
			catch (IOException e)
			{ throw new DataProcessingException(e); }
			
			next = new AudioFormatSignal((DataStartSignal)next, pendingFormat, sizeAndDur.getKey(), sizeAndDur.getValue());
			
			// Cleared here, so only the first start signal after each opened file is replaced.
			pendingFormat = null;
			sourceFile = null;
		}
		
		return next; 
	}

	/**
	 * Returns (size in bytes, duration in ms). Both are -1 when neither a frame length nor a
	 * "duration" file property is available.
	 */
	private static Pair<Long, Double> determineAudioLength(File file)
		throws IOException
	{
		AudioInputStream instr = null;
		
		try
		{
			instr = AudioSystem.getAudioInputStream(file);
			
			AudioFormat fmt = instr.getFormat();
			
			// only certain file formats are supported directly
			if (fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED ||
				fmt.getSampleSizeInBits() % 8 != 0)
			{
				// Other encodings, or sample sizes that are not whole bytes, are converted first.
				// Size and duration then come from the converted format.
				fmt = AudioUtil.getPreferredFormat(fmt);
				instr = AudioSystem.getAudioInputStream(fmt, instr);
			}
			
			long size = -1;
			double dur = -1;
			
			if (instr.getFrameLength() == -1)
			{
				// try the file format (metadata)
				AudioFileFormat spec = AudioSystem.getAudioFileFormat(file);
				Map<String, Object> props = spec.properties();
				
				if (props.containsKey("duration"))
				{
					// The "duration" file property is in microseconds. Integer division gives ms,
					// e.g. 2,500,000 becomes 2500, and the size takes the duration in seconds.
					dur = ((long)props.get("duration")) / 1000L;
					size = (long)(dur / 1000.0 * fmt.getFrameRate() * fmt.getFrameSize());
				}
			}
			else
			{
				// Example: 48,000 frames × 2 bytes = 96,000 bytes; 96,000 / (2 × 16,000) = 3 s,
				// which is 3000 ms.
				size = instr.getFrameLength() * fmt.getFrameSize();
				dur = ((float)size / (float)(fmt.getFrameSize() * fmt.getFrameRate())) * 1000.0f;
			}
			
			LogContext.fine("Audio size: %s bytes, %s ms", size, dur);
			
			if (dur < 0)
			{ LogContext.severe("Duration computation came out negative: %s%nFormat was: %s", dur, fmt); }
			
			return new Pair<Long, Double>(size, dur);
		}
		catch (UnsupportedAudioFileException uafe)
		{
			throw new IOException(uafe);
		}
		finally
		{
			// Close failures are ignored, including when no stream was opened, so the original
			// exception is what propagates.
			try
			{ instr.close(); }
			catch (Exception e) {}
		}
	}
}
