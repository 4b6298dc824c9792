package inca.build;

/**
 * Build constants of this device build: the thread priority of the request workers (platform)
 * and of the timer thread (timerResolution). A value of 0 or less keeps the default priority.
 */
public final class BuildInfo {
    public static final int platform = 0;
    public static final int timerResolution = 0;

    private BuildInfo() {
    }
}
