package com.ralderel.cafedroid.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the pattern as a sine tone: the tone for the on durations, silence for the off ones.
 * play() returns once the sound is over.
 */
public class PlaySound extends PlayPattern
{
    private static final String TAG = PlaySound.class.getSimpleName();
    /** Length of the fade at each edge of a tone. */
    private static final int RAMP_MILLIS = 5;

    private final int frequency;
    private final boolean smooth;
    private final int sampleRate;

    /**
     * @param frequency tone frequency in Hz
     * @param smooth fades each tone in and out, so its edges do not click
     * @param sampleRate samples per second
     */
    public PlaySound(int frequency, boolean smooth, int sampleRate)
    {
        this.frequency = frequency;
        this.smooth = smooth;
        this.sampleRate = sampleRate;
    }

    @Override
    public void play(int[] pattern)
    {
        long millis = 0;
        for (int d : pattern)
        {
            millis += d;
        }
        // 16-bit little-endian PCM, the byte form of AudioTrack.write.
        final byte[] samples = new byte[(int) (millis * sampleRate / 1000) * 2];
        final int ramp = smooth ? RAMP_MILLIS * sampleRate / 1000 : 0;
        int pos = 0;
        for (int i = 0; i < pattern.length; i++)
        {
            final int n = pattern[i] * sampleRate / 1000;
            // Even entries are on; odd ones stay silent (zeros).
            if (i % 2 == 0)
            {
                for (int j = 0; j < n; j++)
                {
                    double amplitude = Short.MAX_VALUE;
                    final int edge = Math.min(j, n - 1 - j);
                    if (edge < ramp)
                    {
                        amplitude = amplitude * edge / ramp;
                    }
                    final short sample = (short) (amplitude * Math.sin(2 * Math.PI * frequency * j / sampleRate));
                    samples[2 * (pos + j)] = (byte) sample;
                    samples[2 * (pos + j) + 1] = (byte) (sample >> 8);
                }
            }
            pos += n;
        }
        if (pos == 0)
        {
            return;
        }

        final AudioTrack track = new AudioTrack(AudioManager.STREAM_NOTIFICATION, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, pos * 2,
                AudioTrack.MODE_STATIC);
        try
        {
            track.write(samples, 0, pos * 2);
            track.play();
            // A static track plays on its own; it is released only after the sound is over.
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            Log.w(TAG, "play", ex);
            Thread.currentThread().interrupt();
        }
        finally
        {
            track.release();
        }
    }
}
