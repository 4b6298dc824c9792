package inca.connection;

/**
 * One step of a path found on the route data: a link id, the distance on it and the step before
 * it (chains are built from the end backwards; RouteIterator turns them around).
 */
final class RouteStep {
    int id;
    int distance;
    RouteStep next;

    RouteStep(int id, int distance, RouteStep next) {
        this.id = id;
        this.distance = distance;
        this.next = next;
    }
}
