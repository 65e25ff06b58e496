package tv.norvovan.box.mobile.audio;

/**
 * The player's software graphic EQ (peaking biquads), beside FFmpegEQAudioProcessor.
 */
public class BiquadAudioProcessor {
    private static BiquadAudioProcessor sInstance;

    public static synchronized BiquadAudioProcessor getInstance() {
        if (sInstance == null) sInstance = new BiquadAudioProcessor();
        return sInstance;
    }

    public void setEnabled(boolean enabled) {
    }

    public void reset() {
    }

    public void setBandCount(int count) {
    }

    public void setBandGain(int band, float gainDb) {
    }

    public void setAllBandGains(float[] gainsDb) {
    }
}
