/*
 * Marks a span of audio, measured from its beginning, as speech or other content. Start and end
 * are JavaFX properties so views can bind to them, and the setters refuse any change that would
 * leave the span empty or reversed. Segments sort by start, then end, while equality and hashing
 * follow type, start and end.
 */
package com.renranor.ivy.audio;

import edu.cmu.sphinx.frontend.Signal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.util.Duration;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.time.DurationFormatUtils;

public class AudioSegment extends Signal
	implements Comparable<AudioSegment>
{
	public enum AudioSegmentType
	{ SPEECH, OTHER }
	
	private AudioSegmentType type;
	
	private ObjectProperty<Duration> start =
		new SimpleObjectProperty<Duration>();
	
	private ObjectProperty<Duration> end =
		new SimpleObjectProperty<Duration>();
	
	/**
	 * Creates a signal representing an identified segment of audio. 
	 * 
	 * @param type Category identifying the content
	 * @param start Start time relative to the beginning of the audio
	 * @param end End time relative to the beginning of the audio
	 */
	public AudioSegment(AudioSegmentType type, Duration start, Duration end)
	{
		// The signal time is the clock time at creation, unrelated to start and end.
		super(System.currentTimeMillis());
		
		this.type = type;
		
		this.start.set(start);
		this.end.set(end);
	}
	
	public AudioSegmentType getType()
	{ return type; }
	
	public Duration getStart()
	{ return start.get(); }
	
	public ObjectProperty<Duration> startProperty()
	{ return start; }
	
	public Duration getEnd()
	{ return end.get(); }
	
	public ObjectProperty<Duration> endProperty()
	{ return end; }
	
	public void setStart(final Duration start)
	{
		// A start equal to or after the end is silently ignored, so with an end of 5 s both 5 s
		// and 6 s are dropped; a null argument throws.
		if (start.lessThan(this.end.get()))
		{
			this.start.set(start);
		}
	}
	
	public void setEnd(final Duration end)
	{
		// Likewise, an end that is not after the start is ignored.
		if (end.greaterThan(this.start.get()))
		{
			this.end.set(end);
		}
	}
	
	public Duration getLength()
	{ return end.get().subtract(start.get()); }
	
	/**
	 * The constructor does no such check, so a segment built with its end not after its start
	 * reports false here.
	 */
	public boolean isValid()
	{ return getLength().toMillis() > 0.0; }
	
	@Override
	public String toString()
	{
		return new ToStringBuilder(this)
			.append("start", DurationFormatUtils.formatDurationWords((long)getStart().toMillis(), true, false))
			.append("end", DurationFormatUtils.formatDurationWords((long)getEnd().toMillis(), true, false))
			.append("length", DurationFormatUtils.formatDuration(
				(long)getLength().toMillis(), "s.S' seconds'"))
			.append("type", type)
			.toString();
	}

	@Override
	public int compareTo(AudioSegment right)
	{
		int comp = start.getValue().compareTo(right.start.getValue());
		if (comp != 0)
		{ return comp; }
		
		comp = end.getValue().compareTo(right.end.getValue());
		if (comp != 0)
		{ return comp; }
		
		// Ties are broken by hashCode, so segments that are equal under equals compare as 0.
		return Integer.compare(hashCode(), right.hashCode());
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Reads the current property values, so the hash changes whenever start or end is set.
		result = prime * result + ((end.get() == null) ? 0 : end.get().hashCode());
		result = prime * result + ((start.get() == null) ? 0 : start.get().hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{ return true; }
		if (obj == null)
		{ return false; }
		if (!(obj instanceof AudioSegment))
		{ return false; }
		
		AudioSegment other = (AudioSegment) obj;
		
		if (end.get() == null)
		{
			if (other.end.get() != null)
			{ return false; }
		}
		else if (!end.get().equals(other.end.get()))
		{ return false; }
		
		if (start.get() == null)
		{
			if (other.start.get() != null)
			{ return false; }
		}
		else if (!start.get().equals(other.start.get()))
		{ return false; }
		
		if (type != other.type)
		{ return false; }
		
		return true;
	}
}
