package com.ralderel.cafedroid.media;

import android.content.Context;
import android.os.Vibrator;

/**
 * Plays the pattern on the vibrator.
 */
public class PlayVibrator extends PlayPattern
{
    private static final String TAG = PlayVibrator.class.getSimpleName();

    private final Vibrator vibrator;

    public PlayVibrator(Context context)
    {
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void play(int[] pattern)
    {
        // Android's pattern starts with an off time, so a zero wait goes first.
        final long[] timings = new long[pattern.length + 1];
        for (int i = 0; i < pattern.length; i++)
        {
            timings[i + 1] = pattern[i];
        }
        vibrator.vibrate(timings, -1);
    }
}
