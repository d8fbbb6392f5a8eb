/*
 * Runs audio analysis as a restartable JavaFX service: each start builds a fresh
 * AudioSegmentExtractor from the file and context set beforehand.
 */
package com.renranor.ivy.audio;

import com.renranor.ivy.model.AppContext;

import java.io.File;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AudioAnalysisService extends Service<ProcessedAudio>
{
	private File inputFile;

	private AppContext appContext;
	
	public AudioAnalysisService()
	{}
	
	public void setInputFile(final File file)
	{
		inputFile = file;
	}
	
	public void setAppContext(final AppContext context)
	{
		appContext = context;
	}
	
	@Override
	protected Task<ProcessedAudio> createTask()
	{
		// With no input file set, no task is created.
		if (inputFile == null)
		{ return null; }
		
		return new AudioSegmentExtractor(appContext, inputFile);
	}
}
