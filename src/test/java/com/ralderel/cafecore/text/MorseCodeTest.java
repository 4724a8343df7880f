package com.ralderel.cafecore.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class MorseCodeTest
{
    @Test
    public void lettersAreSpacedAndProsignsRunTogether()
    {
        // 10 wpm: dot 120 ms, letter gap 360, word gap 840.
        final MorseCode morse = new MorseCode(10, 10);
        assertArrayEquals(new int[]{120, 120, 360, 120, 120, 360}, morse.pattern("R", true));
        assertArrayEquals(new int[]{360, 120, 120, 120, 360, 360, 120, 120, 360}, morse.pattern("ka", false));
        assertArrayEquals(new int[]{120, 840, 120, 360}, morse.pattern("E E", true));
        // AR as one sign .-.-. with element gaps only, still followed by a letter gap.
        assertArrayEquals(new int[]{120, 120, 360, 120, 120, 120, 360, 120, 120, 360}, morse.prosign("AR", true));
    }
}
