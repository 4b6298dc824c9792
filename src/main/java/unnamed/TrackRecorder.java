package unnamed;

/**
 * What the GPS data screen (GpsInfoScreen) tells a track recorder, when its controller has one:
 * the select key pressed and released (with the time, to mark a track point) and the back key,
 * which restores the recorder to the default mode of the settings.
 */
public interface TrackRecorder {

    void onPress(long time);

    void onRelease(long time);

    void restore(int mode);
}
