package com.ralderel.cafecore.text;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats a date as a person reads it, relative to a given now: within the last day as the time
 * elapsed ("12s", "5m", "3h"; the medium form adds the next unit: "5m 12s", "3h 5m"), older (or
 * later than now) as a locale date (short form) or date and time (medium form).
 * Not thread-safe, like DateFormat; make one per use.
 */
public class HumanDateFormat
{
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final long now;
    private final boolean medium;
    private final DateFormat dateFormat;

    private HumanDateFormat(Date now, boolean medium, DateFormat dateFormat)
    {
        this.now = now.getTime();
        this.medium = medium;
        this.dateFormat = dateFormat;
    }

    public static HumanDateFormat getShortInstance(Date now)
    {
        return new HumanDateFormat(now, false, DateFormat.getDateInstance(DateFormat.SHORT));
    }

    public static HumanDateFormat getMediumInstance(Date now)
    {
        return new HumanDateFormat(now, true,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT));
    }

    public String format(Date date)
    {
        final long diff = now - date.getTime();
        if (diff < 0 || diff >= DAY)
        {
            return dateFormat.format(date);
        }
        if (diff < MINUTE)
        {
            return (diff / SECOND) + "s";
        }
        if (diff < HOUR)
        {
            return (diff / MINUTE) + "m" + (medium ? " " + (diff % MINUTE / SECOND) + "s" : "");
        }
        return (diff / HOUR) + "h" + (medium ? " " + (diff % HOUR / MINUTE) + "m" : "");
    }
}
