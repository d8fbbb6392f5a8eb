/*
 * Sits in a Sphinx front end after speech boundary marking. It passes every packet through
 * unchanged and adds AudioSegment objects that label each stretch between boundaries as speech or
 * other. A small state machine remembers the last boundary signal, and the next sample packet
 * closes the previous segment at the time of the packet before it. Meanwhile it averages absolute
 * sample values into 0.1 s bins, forming a SignalShape that is queued just ahead of the
 * end-of-stream null.
 */
package com.renranor.ivy.audio;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.audio.AudioSegment.AudioSegmentType;

import edu.cmu.sphinx.frontend.BaseDataProcessor;
import edu.cmu.sphinx.frontend.Data;
import edu.cmu.sphinx.frontend.DataEndSignal;
import edu.cmu.sphinx.frontend.DataProcessingException;
import edu.cmu.sphinx.frontend.DataStartSignal;
import edu.cmu.sphinx.frontend.DoubleData;
import edu.cmu.sphinx.frontend.endpoint.SpeechEndSignal;
import edu.cmu.sphinx.frontend.endpoint.SpeechStartSignal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javafx.util.Duration;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class AudioSegmentClassifier extends BaseDataProcessor
{
	private static enum AudioState
	{
		UNKNOWN, AFTER_START_DATA, IN_DATA, AFTER_START_SPEECH, IN_SPEECH, AFTER_END_SPEECH
	}
	
	/**
	 * Average amplitude of the signal over fixed time bins
	 */
	public static class SignalShape
		implements Data
	{
		private List<AverageAmplitude> list = new ArrayList<AverageAmplitude>();
		
		public int getNumBins(double binTimeSec)
		{
			// Example: 25 entries of 0.1 s = 2.5 s; with 1.0 s bins, ceil(2.5) = 3 bins. Dividing by
			// the entries per bin keeps the quotient exact for bins such as 0.1 s and 1.0 s.
			return (int)Math.ceil(list.size() / (binTimeSec / SHAPE_SAMPLE_SEC));
		}
		
		public double[] getShape(double binTimeSec)
		{
			int numBins = getNumBins(binTimeSec);
			double[] values = new double[numBins];
			int[] counts = new int[numBins];
			
			int index = 0;
			int binIndex;
			for (AverageAmplitude amp : list)
			{
				// Entry i goes to bin floor(i / (binTimeSec / 0.1)). With 1.0 s bins, entries 0–9 fill
				// bin 0.
				binIndex = (int)Math.floor(index++ / (binTimeSec / SHAPE_SAMPLE_SEC));
				
				values[binIndex] += amp.amplitude;
				counts[binIndex] += amp.count;
			}
			
			// A bin holding only entries added as padding has a count of 0, so it comes out as
			// NaN.
			for (int i = 0; i < numBins; i++)
			{ values[i] = values[i] / (double)counts[i]; }
			
			return values;
		}
	}
	
	private static class AverageAmplitude
	{
		double amplitude;
		int count;
	}
	
	// length in seconds of each amplitude bin of the signal shape
	private static final double SHAPE_SAMPLE_SEC = 0.1;
	private static final int MS_PER_SEC = 1000;
	
	/**
	 * Holds items waiting to be returned. getData pulls from the predecessor only when the queue
	 * is empty, so one input item may yield the packet plus a segment, or the shape plus null.
	 */
	private final Queue<Data> outputBuffer = new LinkedList<Data>();
	
	private AudioState state = AudioState.UNKNOWN;
	
	private long start = -1;
	/**
	 * Time in ms of the latest sample packet, -1 before any; it is exposed for progress reporting.
	 */
	private long currTime = -1;
	// timestamp of the previous sample
	private long prevTime = -1;
	
	private long audioBytesRead = 0l;
	
	private SignalShape shape = new SignalShape();
	
	private AudioFormatSignal formatInfo = null;
	
	private double millisPerFrame;
	
	private long getTimeMS(final DoubleData data)
	{ return (long)(data.getFirstSampleNumber() * millisPerFrame); }
	
	public long getCurrentTimeMS()
	{ return currTime; }
	
	@Override
	public Data getData()
		throws DataProcessingException
	{
		// refill the queue from the predecessor when it is empty
		if (outputBuffer.isEmpty())
		{ getPredecessorData(); }
		
		if (!outputBuffer.isEmpty())
		{ return outputBuffer.remove(); }
		
		LogContext.warning("Unexpected missing data packet");
		
		return null;
	}
	
	private void getPredecessorData()
	{
		Data next = getPredecessor().getData();
		
		// A null from the predecessor ends the stream, so the shape is queued just before that
		// null.
		if (next == null)
		{ outputBuffer.add(shape); }
		
		// always pass along data packet, as-is
		outputBuffer.add(next);
		
		AudioSegment segment = null;
		
		if (next instanceof DoubleData)
		{
			DoubleData ddata = (DoubleData)next;
			
			audioBytesRead += ddata.getValues().length;
			
			prevTime = currTime;
			currTime = getTimeMS(ddata);
			
			double sum = 0.0d;
			
			for (double v : ddata.getValues())
			{ sum += Math.abs(v); }
			
			double average = sum / ddata.getValues().length;
			
			// Rounds to the nearest 0.1 s bin, so a packet at 1049 ms goes to bin 10 and one at
			// 1050 ms to bin 11.
			int binNum = (int)Math.round(currTime / (MS_PER_SEC * SHAPE_SAMPLE_SEC));
			
			// fill in any missing rows
			while (shape.list.size() <= binNum)
			{ shape.list.add(new AverageAmplitude()); }
			
			AverageAmplitude dest = shape.list.get(binNum);
			dest.amplitude += average;
			dest.count++;
			
			// A packet after a speech start closes an OTHER segment, and one after a speech end
			// closes a SPEECH segment. Each closed segment ends at prevTime and the new one opens
			// at currTime, so packets at 990 and 1000 ms around a speech start give OTHER ending
			// at 990 and a segment starting at 1000.
			switch (state)
			{
			case AFTER_START_DATA:
				// special handling for starting data
				start = currTime;
				state = AudioState.IN_DATA;
				break;

			case AFTER_START_SPEECH:
				segment =
					new AudioSegment(
						AudioSegmentType.OTHER,
						Duration.millis(start),
						Duration.millis(prevTime));
				
				start = currTime;
				state = AudioState.IN_SPEECH;
				break;
				
			case AFTER_END_SPEECH:
				segment =
					new AudioSegment(
						AudioSegmentType.SPEECH,
						Duration.millis(start),
						Duration.millis(prevTime));
				
				start = currTime;
				state = AudioState.IN_DATA;
				break;
				
			case UNKNOWN:
				// Rejects sample data that arrives before any DataStartSignal, or after a
				// DataEndSignal without a new start.
				throw new IllegalStateException("No signals encountered before sample data");
				
			default:
			}
		}
		else if (next instanceof SpeechStartSignal)
		{ state = AudioState.AFTER_START_SPEECH; }
		else if (next instanceof SpeechEndSignal)
		{ state = AudioState.AFTER_END_SPEECH; }
		else if (next instanceof DataStartSignal)
		{
			outputBuffer.clear();
			outputBuffer.add(next);
			state = AudioState.AFTER_START_DATA;
			
			if (next instanceof AudioFormatSignal)
			{
				formatInfo = (AudioFormatSignal)next;
				
				long numBytes = formatInfo.getSizeInBytes();
				double durMS = formatInfo.getDuration();
				
				// For example, 1000 ms of 16-bit mono audio is 32000 bytes with 2-byte frames,
				// giving 0.0625 ms per frame, so sample 16000 falls at 1000 ms.
				int frameSize = formatInfo.getFormat().getFrameSize();
				
				// milliseconds per frame: milliseconds per byte times the frame size
				millisPerFrame = (durMS / (double)numBytes) * frameSize;
				
				LogContext.fine("Computed %fms/frame from %s", millisPerFrame, formatInfo);
			}
		}
		else if (next instanceof DataEndSignal)
		{
			AudioSegment.AudioSegmentType cat;
			
			// Only a speech end just before the data end makes the last segment SPEECH; any other
			// state gives OTHER.
			switch (state)
			{
			case AFTER_END_SPEECH:
				cat = AudioSegmentType.SPEECH;
				break;
				
			default:
				cat = AudioSegmentType.OTHER;
			}
			
			// The last segment ends at the file's full duration rather than the last packet time,
			// and formatInfo must have been set by an earlier AudioFormatSignal.
			double audioDuration = formatInfo.getDuration();
			segment =
				new AudioSegment(
					cat,
					Duration.millis(start),
					Duration.millis(audioDuration));
			
			LogContext.fine("Duration: %sms -> %s", audioDuration, DurationFormatUtils.formatDurationWords((long)audioDuration, true, true));
			LogContext.fine("Audio bytes read: %s", audioBytesRead);
			
			state = AudioState.UNKNOWN;
		}
		
		if (segment != null)
		{ outputBuffer.add(segment); }
	}
}
