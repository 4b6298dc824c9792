package unnamed;

/**
 * The POI category tree (TrafficNode) loaded from the resources, with the text index of its names.
 */
public final class PoiDatabase extends ResourceLoader {
}
