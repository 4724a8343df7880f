package com.ralderel.cafedroid.os;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * The battery state carried by an ACTION_BATTERY_CHANGED broadcast.
 */
public class Battery
{
    private final int level;
    private final int plugged;

    public Battery(Intent intent)
    {
        // The broadcast gives the level on its own scale; keep it in percent.
        this.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        this.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    /** @return the charge level in percent (0..100) */
    public int getLevel()
    {
        return level;
    }

    /** @return BatteryManager.BATTERY_PLUGGED_* of the power source, 0 on battery */
    public int getPlugged()
    {
        return plugged;
    }
}
