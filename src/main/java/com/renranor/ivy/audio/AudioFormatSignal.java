/*
 * A Sphinx data start signal that also carries the input's audio format, byte size and duration,
 * stored in the signal's property map under fixed keys.
 */
package com.renranor.ivy.audio;

import edu.cmu.sphinx.frontend.DataStartSignal;

import javax.sound.sampled.AudioFormat;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class AudioFormatSignal extends DataStartSignal
{
	private static final String AUDIO_FORMAT_KEY = "audioFormat";
	private static final String AUDIO_SIZE_KEY = "audioSize";
	private static final String AUDIO_DURATION_KEY = "audioDuration";
	
	public AudioFormatSignal(DataStartSignal source,
		AudioFormat format, long size, double duration)
	{
		// Copies the sample rate and time of the start signal it replaces, so downstream
		// processors see the same stream start.
		this(source.getSampleRate(), source.getTime(), format, size, duration);
	}
	
	public AudioFormatSignal(int sampleRate, long time,
		AudioFormat format, long size, double duration)
	{
		super(sampleRate, time);
		
		getProps().put(AUDIO_FORMAT_KEY, format);
		getProps().put(AUDIO_SIZE_KEY, size);
		getProps().put(AUDIO_DURATION_KEY, duration);
	}
	
	public long getSizeInBytes()
	{ return (long)getProps().get(AUDIO_SIZE_KEY); }
	
	/**
	 * Milliseconds, as computed by AudioFormatSignaller, and -1 when no length could be found.
	 */
	public double getDuration()
	{ return (double)getProps().get(AUDIO_DURATION_KEY); }
	
	public AudioFormat getFormat()
	{ return (AudioFormat)getProps().get(AUDIO_FORMAT_KEY); }
	
	@Override
	public String toString()
	{
		return new ToStringBuilder(this)
			.append(getProps())
			.toString();
	}
}
