package com.ralderel.cafecore.text;

/**
 * Formats a duration in units, largest first: "2d 3h", "1m 5s", "250ms".
 * <p>
 * Units, by index: 0 ms, 1 s, 2 m, 3 h, 4 d. The output starts at the largest non-zero unit and
 * shows at most maxUnits units, down to the smallest unit (finer parts are dropped, not rounded).
 * When fewer than minUnits units are non-zero from there, smaller zero units are written too
 * ("0s" for nothing at all with minUnits 1).
 */
public class HumanMillisFormat
{
    private static final long[] SIZES = { 1L, 1000L, 60000L, 3600000L, 86400000L };
    private static final String[] NAMES = { "ms", "s", "m", "h", "d" };

    private final int minUnits;
    private final int maxUnits;
    private final String separator;
    private final int smallestUnit;

    /**
     * Smallest unit: seconds.
     */
    public HumanMillisFormat(int minUnits, int maxUnits, boolean spaced)
    {
        this(minUnits, maxUnits, spaced, 1);
    }

    /**
     * @param minUnits     units written at least
     * @param maxUnits     units written at most
     * @param spaced       a space between units ("1m 5s") or none ("1m5s")
     * @param smallestUnit index of the smallest unit written (0 ms ... 4 d)
     */
    public HumanMillisFormat(int minUnits, int maxUnits, boolean spaced, int smallestUnit)
    {
        this.minUnits = minUnits;
        this.maxUnits = maxUnits;
        this.separator = spaced ? " " : "";
        this.smallestUnit = smallestUnit;
    }

    public String toString(long millis)
    {
        final StringBuilder sb = new StringBuilder();
        if (millis < 0)
        {
            sb.append('-');
            millis = -millis;
        }
        // The largest unit with a non-zero count, but low enough to leave room for minUnits.
        int unit = Math.min(SIZES.length - 1, smallestUnit + minUnits - 1);
        for (int u = SIZES.length - 1; u > unit; u--)
        {
            if (millis >= SIZES[u])
            {
                unit = u;
                break;
            }
        }
        final int last = Math.max(smallestUnit, unit - maxUnits + 1);
        for (int u = unit; u >= last; u--)
        {
            // The largest unit takes the whole count; the others, what is left below the next.
            final long count = (u == unit ? millis : millis % SIZES[u + 1]) / SIZES[u];
            sb.append(count).append(NAMES[u]).append(u > last ? separator : "");
        }
        return sb.toString();
    }
}
