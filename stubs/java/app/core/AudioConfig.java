// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

public final class AudioConfig {
    public final int sampleRateHz;
    public final int channelCount;
    public final String codecs;

    public AudioConfig(int sampleRateHz, int channelCount, String codecs) {
        this.sampleRateHz = sampleRateHz;
        this.channelCount = channelCount;
        this.codecs = codecs;
    }
}
