package unnamed;

/**
 * Colours and sizes of the software map (MapView/NavigationMap). MapController keeps two: one
 * used while the map follows the GPS (tracking) and one for browsing; layout() picks the day or
 * night colours and scales the road widths and marker sizes to the canvas.
 */
final class ColorScheme {
    /** Text font of the map labels. */
    TextFont font;

    /** Background pattern: base colour, the colour mixed into it, and the curve inversion flag. */
    int canvasColor;
    int fontSize;
    boolean palette;
    /** Colours of the cleared canvas: plain background and the grid tint mixed into it. */
    int backgroundColor;
    int gridColor;
    /** Size in pixels of the position marker; also the clip margin of the line drawer. */
    int markerStyle;
    int markerColor;
    int markerEdgeColor;

    /** Road widths, fill and edge colours per road level 1..6 (index level - 1). */
    int[] widths = new int[6];
    int[] fillColors = new int[6];
    int[] edgeColors = new int[6];
    /** The thinnest road width, also used for the route line and the near target marker. */
    int minWidth;
    int routeFillColor;
    int routeEdgeColor;
    int pathFillColor;
    int pathEdgeColor;
    /** Size of the far target (manoeuvre) marker. */
    int targetWidth;
    int targetHeight;
    /** Growth of the view size per frame while no manoeuvre is near. */
    int zoomStep;
    /** Sky colour of the perspective view; 0xFF000000 for none. */
    int fontStyle;

    private final boolean tracking;

    ColorScheme(boolean tracking) {
        this.tracking = tracking;
        layout(false, 240, 320);
    }

    /** Sets the day or night colours and scales the sizes to a canvas of w x h pixels. */
    final void layout(boolean night, int w, int h) {
        int side = w < h ? w : h;
        if (side <= 0) {
            side = 240;
        }
        // Sizes are given for a 240 pixel side and scaled from there.
        int[] baseWidths = {14, 11, 9, 7, 5, 4};
        for (int i = 0; i < 6; i++) {
            int width = baseWidths[i] * side / 240;
            widths[i] = width < 2 ? 2 : width;
        }
        minWidth = widths[5];
        markerStyle = 6 * side / 240 < 3 ? 3 : 6 * side / 240;
        targetWidth = 3 * minWidth;
        targetHeight = 2 * minWidth;
        zoomStep = tracking ? 10 : 20;
        if (night) {
            canvasColor = 0x202830;
            fontSize = 0x000000;
            palette = true;
            backgroundColor = 0x202830;
            gridColor = 0x404850;
            int[] fills = {0xC08020, 0xA07030, 0x808080, 0x707070, 0x606060, 0x505050};
            int[] edges = {0x604010, 0x503818, 0x404040, 0x383838, 0x303030, 0x282828};
            System.arraycopy(fills, 0, fillColors, 0, 6);
            System.arraycopy(edges, 0, edgeColors, 0, 6);
            routeFillColor = 0x3070D0;
            routeEdgeColor = 0x103060;
            pathFillColor = 0xD0D0D0;
            pathEdgeColor = 0x404040;
            markerColor = 0xF0F040;
            markerEdgeColor = 0x000000;
            fontStyle = tracking ? 0x101828 : 0xFF000000;
        } else {
            canvasColor = 0xF0ECE0;
            fontSize = 0xC0B8A0;
            palette = false;
            backgroundColor = 0xF0ECE0;
            gridColor = 0xD8D0C0;
            int[] fills = {0xF8C048, 0xF8D878, 0xFFFFFF, 0xFFFFFF, 0xF8F8F0, 0xF0F0E8};
            int[] edges = {0xA07010, 0xA08838, 0x909090, 0xA0A0A0, 0xB0B0A8, 0xC0C0B8};
            System.arraycopy(fills, 0, fillColors, 0, 6);
            System.arraycopy(edges, 0, edgeColors, 0, 6);
            routeFillColor = 0x4080F0;
            routeEdgeColor = 0x2040A0;
            pathFillColor = 0xFFFFFF;
            pathEdgeColor = 0x202020;
            markerColor = 0xE02020;
            markerEdgeColor = 0x600000;
            fontStyle = tracking ? 0x90B8E8 : 0xFF000000;
        }
    }
}
