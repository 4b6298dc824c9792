/*
 * Stand-in for the Samsung API com.samsung.util.LCDLight on the emulator: there is no backlight
 * to drive, so its state (on until a time, or off) is recorded and every call is logged to
 * System.out.
 */
package com.samsung.util;

public class LCDLight
{
    /** Time (ms) until which the light is on; 0 when it is off. */
    private static long onUntil;

    private LCDLight()
    {
    }

    /**
     * Turns the light on for duration milliseconds.
     */
    public static synchronized void on(int duration)
    {
        onUntil = System.currentTimeMillis() + duration;
        System.out.println("LCDLight: on for " + duration + " ms");
    }

    public static synchronized void off()
    {
        onUntil = 0;
        System.out.println("LCDLight: off");
    }
}
