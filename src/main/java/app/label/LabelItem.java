package app.label;

/**
 * One label candidate of the slide map: the route link it names (pointIndex, signed by walk
 * direction, 0 = empty slot), its anchor and road direction in map units, and the placed box
 * (posX/posY, width/height, callout height, layout flags) in screen pixels.
 */
final class LabelItem {
    int pointIndex;
    int anchorX;
    int anchorY;
    int posX;
    int posY;
    int spanX;
    int spanY;
    int dirX;
    int dirY;
    int drawX;
    int width;
    int height;
    int extraHeight;
    int flags;
    int group;
    int kind;
    int textId;

    final void reset() {
        pointIndex = 0;
        anchorX = 0;
        anchorY = 0;
        posX = -1;
        posY = -1;
        spanX = 0;
        spanY = 0;
        dirX = 0;
        dirY = 0;
        drawX = 0;
        width = 0;
        height = 0;
        extraHeight = 0;
        flags = 0;
        group = 0;
        kind = 0;
        textId = -1;
    }

    final void copyFrom(LabelItem other) {
        pointIndex = other.pointIndex;
        anchorX = other.anchorX;
        anchorY = other.anchorY;
        posX = other.posX;
        posY = other.posY;
        spanX = other.spanX;
        spanY = other.spanY;
        dirX = other.dirX;
        dirY = other.dirY;
        drawX = other.drawX;
        width = other.width;
        height = other.height;
        extraHeight = other.extraHeight;
        flags = other.flags;
        group = other.group;
        kind = other.kind;
        textId = other.textId;
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
}
