// Stand-in for the RTC SDK's microphone source base: the capture API, the sink that gets the
// recorded PCM and the listener of the recorder's life; setSilence makes the source deliver zeros.
package com.netease.nrtc.voice.device;

public abstract class AudioSourceBase {
    public interface AudioDataSink {
        void onAudioData(byte[] data, int size, int sampleRate, int channelCount);
    }

    public interface AudioSourceListener {
        void onRecordStarting();

        void onRecordStarted();

        void onRecordStopped();

        void onRecordError(String error);

        void onRecordStalled(String error);
    }

    protected volatile boolean silenceEnabled;

    public void setSilence(boolean silence) {
        silenceEnabled = silence;
    }

    public abstract int readData(byte[] data, int sampleRate, int format, int channel, int pcmDataSize, boolean resetPlatformAEC);

    public abstract boolean startRecording(int audioSource, int sampleRateInHz, int channelCount);

    public abstract void stopRecording();
}
