// Stands in for the older sphinx4 speech marker, which passed every frame on (the served 5prealpha SpeechMarker drops the non-speech frames).
package edu.cmu.sphinx.frontend.endpoint;

import edu.cmu.sphinx.frontend.BaseDataProcessor;
import edu.cmu.sphinx.frontend.Data;
import edu.cmu.sphinx.frontend.DataEndSignal;
import edu.cmu.sphinx.frontend.DataProcessingException;
import edu.cmu.sphinx.frontend.DataStartSignal;
import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.S4Integer;

import java.util.LinkedList;

/**
 * Reads SpeechClassifiedData and passes every frame on, in order, as its DoubleData. A
 * SpeechStartSignal goes in once startSpeech ms of consecutive speech frames have been seen,
 * speechLeader ms ahead of the first of them; a SpeechEndSignal goes in once endSilence ms of
 * consecutive non-speech frames have been seen, speechTrailer ms after the last speech frame.
 * Frames are held back only as long as a signal may still have to go in front of them.
 */
public class FramePassingSpeechMarker extends BaseDataProcessor
{
	@S4Integer(defaultValue = 200)
	public static final String PROP_START_SPEECH = "startSpeech";

	@S4Integer(defaultValue = 200)
	public static final String PROP_END_SILENCE = "endSilence";

	@S4Integer(defaultValue = 50)
	public static final String PROP_SPEECH_LEADER = "speechLeader";

	@S4Integer(defaultValue = 50)
	public static final String PROP_SPEECH_TRAILER = "speechTrailer";

	private int startSpeech = 200, endSilence = 200, speechLeader = 50, speechTrailer = 50;

	private final LinkedList<Data> held = new LinkedList<Data>();
	private final LinkedList<Data> out = new LinkedList<Data>();

	private boolean inSpeech;
	// length of the current run: of speech while outside speech, of silence while inside
	private double runMs;
	// index in held of the first frame of the current speech run (outside speech)
	private int runStart;

	@Override
	public void newProperties(PropertySheet ps) throws PropertyException
	{
		super.newProperties(ps);
		startSpeech = ps.getInt(PROP_START_SPEECH);
		endSilence = ps.getInt(PROP_END_SILENCE);
		speechLeader = ps.getInt(PROP_SPEECH_LEADER);
		speechTrailer = ps.getInt(PROP_SPEECH_TRAILER);
	}

	@Override
	public void initialize()
	{
		super.initialize();
		reset();
	}

	private void reset()
	{
		held.clear();
		inSpeech = false;
		runMs = 0;
		runStart = 0;
	}

	@Override
	public Data getData() throws DataProcessingException
	{
		while (out.isEmpty())
		{
			Data data = getPredecessor().getData();
			if (data == null)
			{
				release(held.size());
				return out.isEmpty() ? null : out.removeFirst();
			}
			process(data);
		}
		return out.removeFirst();
	}

	private void process(Data data)
	{
		if (data instanceof DataStartSignal)
		{
			release(held.size());
			reset();
			out.add(data);
		}
		else if (data instanceof DataEndSignal)
		{
			if (inSpeech)
			{ endSpeech(((DataEndSignal)data).getTime()); }
			release(held.size());
			out.add(data);
			reset();
		}
		else if (data instanceof SpeechClassifiedData)
		{
			SpeechClassifiedData frame = (SpeechClassifiedData)data;
			held.add(frame);

			if (inSpeech)
			{
				if (frame.isSpeech())
				{
					runMs = 0;
					release(held.size());
				}
				else if ((runMs += millis(frame)) >= endSilence)
				{
					endSpeech(frame.getCollectTime());
					trimLeader();
				}
			}
			else
			{
				if (frame.isSpeech())
				{ runMs += millis(frame); }
				else
				{
					runMs = 0;
					runStart = held.size();
				}

				if (runMs >= startSpeech)
				{
					int from = leaderStart();
					release(from);
					out.add(new SpeechStartSignal(frame.getCollectTime()));
					release(held.size());
					inSpeech = true;
					runMs = 0;
				}
				else
				{ trimLeader(); }
			}
		}
		else if (held.isEmpty())
		{ out.add(data); }
		else
		{ held.add(data); }
	}

	/** Passes on the trailer, then the end signal; the silence after the trailer stays held. */
	private void endSpeech(long time)
	{
		int n = 0;
		for (double ms = 0; n < held.size() && ms < speechTrailer; n++)
		{ ms += millis(held.get(n)); }
		release(n);
		out.add(new SpeechEndSignal(time));
		inSpeech = false;
		runMs = 0;
		runStart = held.size();
	}

	/** Index in held where the leader ahead of the current speech run begins. */
	private int leaderStart()
	{
		int from = runStart;
		for (double ms = 0; from > 0 && ms < speechLeader; )
		{ ms += millis(held.get(--from)); }
		return from;
	}

	/** Passes on the frames too early to belong to a leader. */
	private void trimLeader()
	{
		int from = leaderStart();
		release(from);
		runStart -= from;
	}

	private void release(int n)
	{
		for (int i = 0; i < n; i++)
		{
			Data d = held.removeFirst();
			out.add(d instanceof SpeechClassifiedData ? ((SpeechClassifiedData)d).getDoubleData() : d);
		}
	}

	private static double millis(Data d)
	{
		if (!(d instanceof SpeechClassifiedData))
		{ return 0; }
		SpeechClassifiedData f = (SpeechClassifiedData)d;
		return f.getValues().length * 1000.0 / f.getSampleRate();
	}
}
