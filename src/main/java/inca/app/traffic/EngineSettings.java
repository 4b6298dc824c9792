package inca.app.traffic;

/**
 * Engine settings the traffic widgets read: the traffic service and the traffic source code
 * (0/1 no reports, 2/5 and 3/4 the unavailable cases the widgets word differently).
 */
public final class EngineSettings {
    public final TrafficService trafficService = new TrafficService();
    public byte trafficSource;
}
