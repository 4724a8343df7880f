package com.ralderel.cafecore.logging;

import java.util.logging.Level;

/**
 * StatusNotifier that turns each call into a Record and hands the ones at or above its level to
 * log(Record).
 */
public abstract class AbstractStatusNotifier implements StatusNotifier
{
    private final Level level;

    protected AbstractStatusNotifier(Level level)
    {
        this.level = level;
    }

    public static class Record
    {
        public final Level level;
        public final String message;
        public final Throwable exception;

        public Record(Level level, String message, Throwable exception)
        {
            this.level = level;
            this.message = message;
            this.exception = exception;
        }
    }

    /**
     * Called only for records at or above the level given at construction.
     */
    protected abstract void log(Record record);

    @Override
    public void i(String msg)
    {
        record(Level.INFO, msg);
    }

    @Override
    public void e(String msg)
    {
        record(Level.SEVERE, msg);
    }

    private void record(Level recordLevel, String msg)
    {
        if (recordLevel.intValue() >= level.intValue())
        {
            log(new Record(recordLevel, msg, null));
        }
    }
}
