package com.ralderel.cafedroid.media;

/**
 * Plays an on/off pattern, such as the ones com.ralderel.cafecore.text.MorseCode builds.
 */
public abstract class PlayPattern
{
    /**
     * @param pattern durations in milliseconds, alternately on and off, starting with on
     */
    public abstract void play(int[] pattern);
}
