package app.support;

/**
 * A position source that can be put back to its start (the demo route replay is rewound when a
 * navigation session ends in demo mode).
 */
public interface Resettable {

    public void reset();
}
