package com.ralderel.cafecore.net;

/**
 * Tells whether the network may be used now, under a mode: Enabled (any network), Wifi (only an
 * unmetered one, where the subclass can tell) or Disabled (none).
 */
public abstract class Connectivity
{
    public enum Mode
    {
        Enabled, Wifi, Disabled
    }

    protected volatile Mode mode = Mode.Enabled;

    public Mode getMode()
    {
        return mode;
    }

    /**
     * @return this, for chained calls
     */
    public Connectivity setMode(Mode mode)
    {
        this.mode = mode;
        return this;
    }

    public abstract boolean isEnabled();
}
