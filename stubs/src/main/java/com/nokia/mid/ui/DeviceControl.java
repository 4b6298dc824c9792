/*
 * Stand-in for the Nokia UI API com.nokia.mid.ui.DeviceControl on the emulator: there are no
 * lights to drive, so the level asked for each light is recorded and every change is logged to
 * System.out.
 */
package com.nokia.mid.ui;

import java.util.Hashtable;

public class DeviceControl
{
    /** Light number (0 = display backlight) to its last level, 0 (off) to 100. */
    private static final Hashtable levels = new Hashtable();

    private DeviceControl()
    {
    }

    public static void setLights(int num, int level)
    {
        Integer previous;
        synchronized (levels)
        {
            previous = (Integer) levels.put(new Integer(num), new Integer(level));
        }
        if (previous == null || previous.intValue() != level)
        {
            System.out.println("DeviceControl: light " + num + " level " + level);
        }
    }
}
