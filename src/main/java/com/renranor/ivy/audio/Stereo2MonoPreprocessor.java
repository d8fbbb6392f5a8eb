/*
 * A pipeline stage that passes each item from its predecessor through. It stores the channel count
 * from the latest AudioFormatSignal, which itself passes unchanged. It then folds each interleaved
 * DoubleData block into one channel by summing the samples of every frame.
 */
package com.renranor.ivy.audio;

import com.renranor.commons.logging.LogContext;

import edu.cmu.sphinx.frontend.BaseDataProcessor;
import edu.cmu.sphinx.frontend.Data;
import edu.cmu.sphinx.frontend.DataProcessingException;
import edu.cmu.sphinx.frontend.DoubleData;

/**
 * Collapses input signals into a single channel.
 */
public class Stereo2MonoPreprocessor extends BaseDataProcessor {
    
    /**
     * -1 means no format has been seen yet.
     */
    private int numChannels = -1;
    
    @Override
    public Data getData() throws DataProcessingException {
        Data data = getPredecessor().getData();
        Data output = data;
        
        if(data instanceof DoubleData){
            DoubleData audio = (DoubleData) data;
            // Audio that comes before any format signal fixes the count at 1, so blocks pass
            // unchanged until a format signal sets the real count.
            if(numChannels < 0) {
                LogContext.warning("Mono conversion will not be performed because input file couldn't be inpsected for format.");
                numChannels = 1;
            }
            if(numChannels > 1){
                double[] samples = audio.getValues();
                if ((samples.length % numChannels) != 0) {
                    LogContext.warning("Sample size not a multiple of number of channels: blockLen=%d, channels=%d", samples.length, numChannels);
                }
                // Integer division drops a trailing partial frame. Stereo [1,2,3,4,5] gives length
                // 2 and the output [3,7], and the 5 is lost.
                double[] newSamples = new double[samples.length / numChannels];
                for (int i = 0; i < newSamples.length; i++) {
                    for (int k = 0; k < numChannels; k++) {
                        newSamples[i] += samples[i * numChannels + k];
                    }
                }
                // The first sample number is divided by the channel count so that it counts
                // frames, matching the shorter mono block.
                output = new DoubleData(newSamples, audio.getSampleRate(),
                        audio.getCollectTime(), audio.getFirstSampleNumber() / numChannels);
            }
        } else if(data instanceof AudioFormatSignal){
            numChannels = ((AudioFormatSignal) data).getFormat().getChannels();
        }
        
        return output;
    }
}
