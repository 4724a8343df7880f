package com.ralderel.cafecore.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds International Morse code as on/off durations in milliseconds, starting with on, for
 * com.ralderel.cafedroid.media.PlayPattern.
 * <p>
 * Speeds are in words per minute (PARIS standard: a dot lasts 1200 / wpm ms; a dash three dots;
 * the gap between the elements of a letter one dot). Letter and word gaps (three and seven units)
 * follow the Farnsworth speed, which stretches them so the text as a whole comes at that speed
 * while each letter keeps the character speed; equal speeds give plain Morse timing.
 * Letters (either case), digits and spaces (a word gap) are known.
 */
public class MorseCode
{
    private static final String[] LETTERS = {
        ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
        "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--.."
    };
    private static final String[] DIGITS = {
        "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----."
    };

    private final int dot;
    private final int letterGap;
    private final int wordGap;

    /**
     * @param wpm           character speed in words per minute
     * @param farnsworthWpm overall speed in words per minute, at most wpm
     */
    public MorseCode(int wpm, int farnsworthWpm)
    {
        this.dot = 1200 / wpm;
        // Farnsworth (ARRL): the 19 spacing units of PARIS share what is left of a minute once the
        // letters are sent at wpm.
        final long unit = (60000L * wpm - 37200L * farnsworthWpm) / (19L * wpm * farnsworthWpm);
        this.letterGap = (int) (3 * unit);
        this.wordGap = (int) (7 * unit);
    }

    /**
     * @param text       letters to send, with letter gaps between them
     * @param trailingGap ends with the gap that follows the last letter (a letter gap, or a word gap
     *                    after a space), so patterns played one after another stay apart
     */
    public int[] pattern(String text, boolean trailingGap)
    {
        return build(text, letterGap, trailingGap);
    }

    /**
     * A prosign: the letters run together with no letter gap between them ("AR" is .-.-.).
     *
     * @see #pattern(String, boolean)
     */
    public int[] prosign(String text, boolean trailingGap)
    {
        return build(text, dot, trailingGap);
    }

    private int[] build(String text, int betweenLetters, boolean trailingGap)
    {
        final List<Integer> out = new ArrayList<Integer>();
        // The off time owed before the next element.
        int gap = 0;
        for (char c : text.toUpperCase(Locale.ROOT).toCharArray())
        {
            if (c == ' ')
            {
                gap = wordGap;
                continue;
            }
            final String code = c >= 'A' && c <= 'Z' ? LETTERS[c - 'A']
                    : c >= '0' && c <= '9' ? DIGITS[c - '0'] : null;
            if (code == null)
            {
                throw new IllegalArgumentException("no Morse code for '" + c + "'");
            }
            for (char e : code.toCharArray())
            {
                if (!out.isEmpty())
                {
                    out.add(gap);
                }
                out.add(e == '.' ? dot : 3 * dot);
                gap = dot;
            }
            gap = betweenLetters;
        }
        if (trailingGap && !out.isEmpty())
        {
            // At least a letter gap, also after a prosign; a word gap after a trailing space.
            out.add(Math.max(gap, letterGap));
        }
        final int[] pattern = new int[out.size()];
        for (int i = 0; i < pattern.length; i++)
        {
            pattern[i] = out.get(i);
        }
        return pattern;
    }
}
