package unnamed;

/**
 * Settings of the navigation map view (NavigationMap).
 */
final class NavSettings {
    /** Largest turn in degrees the view makes per frame while easing toward the travel heading. */
    static int turnRate = 30;
}
