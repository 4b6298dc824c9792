package unnamed;

/**
 * One marked place on the route shown by the map (an item of ManeuverMarks): the link it lies on,
 * its type (3 = the manoeuvre point), how the end of the manoeuvre is given (mode 1 = value is an
 * offset 10 units ahead, mode 2 = value is the offset), the offset value and the position along
 * the link.
 */
final class RouteMark {
    int link;
    int type;
    int mode;
    short value;
    int position;
}
