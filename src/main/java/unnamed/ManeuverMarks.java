package unnamed;

/**
 * The marks of the next manoeuvre handed to the map (NavigationMap.applyRouteInfo): count
 * items and the map position (x, y) they refer to.
 */
final class ManeuverMarks {
    int count;
    RouteMark[] items;
    int x;
    int y;
}
