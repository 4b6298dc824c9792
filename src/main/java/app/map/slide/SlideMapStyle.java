/*
 * Builds a day or night style for the slide map from the "SlideMap" section of ConfigStore. It
 * adds per-road-class fill, border and width arrays and label settings to the base MapStyle
 * fields. The constructor reads the mode's colors and road width, fills fixed effect colors and
 * computes first derived widths. updateWidths then rebuilds ring, label, marker, spacing and lane
 * widths from roadWidth and the caller's widths; each call starts from base values again.
 */
package app.map.slide;

import app.ui.widget.FontBase;
import app.ui.widget.style.ConfigStore;

/**
 * Map rendering style configuration for the slide map.
 * Reads colors, widths and label settings from ConfigStore.
 * Separate configurations for day and night modes.
 *
 * CONFIG KEYS (in SlideMap section):
 *   DAY_RD_WIDTH, NIGHT_RD_WIDTH
 *   DAY_BG_COLOR, NIGHT_BG_COLOR
 *   DAY/NIGHT_DITHER_COLOR
 *   DAY/NIGHT_HWAY_FILL/BORDER
 *   DAY/NIGHT_ROUTE_FILL/BORDER
 *   DAY/NIGHT_MAN_FILL/BORDER
 *   DAY/NIGHT_3D_SKY
 *   DAY/NIGHT_SEC_HWAY_FILL/BORDER
 *   DAY/NIGHT_MAIN_RD_FILL
 *   DAY/NIGHT_STREET_FILL/BORDER
 *   DAY/NIGHT_PED_FILL/BORDER
 *   DAY/NIGHT_LABEL                 - Label font
 *   DAY/NIGHT_LABEL_COLOR
 *   DAY/NIGHT_LABEL_FRAME
 *   DAY/NIGHT_LABEL_BACK
 *   DAY/NIGHT_LABEL_BACK_ALPHA
 *
 * @see MapStyle
 */
public final class SlideMapStyle extends MapStyle {

  /**
   * Set once to roadWidth + 10; updateWidths derives labelWidth and markerSize from it.
   */
  private int bufferWidth;
  /**
   * Every derived width in the constructor and updateWidths scales from this configured value.
   */
  private int roadWidth;
  public int minLength;

  /**
   * After updateWidths this always equals laneWidths[3] - 12.
   */
  public int sideWidth;

  /**
   * Six entries, indexed like hwayFill and hwayBorder, rewritten on every updateWidths call.
   */
  public int[] laneWidths;

  /**
   * tintColors, accentColors and glowColors share indices 0..3 and hold fixed constants in both
   * modes.
   */
  private int[] tintColors;
  private int[] accentColors;
  public int skyEffect;
  public int manFill;
  public int manBorder;
  public int routeFill;
  public int routeBorder;
  /**
   * Slot order follows the keys read: 0 and 1 highway, 2 secondary highway, 3 main road, 4 street,
   * 5 pedestrian.
   */
  public int[] hwayFill;
  /**
   * Slot 3 takes the highway border key, as no main-road border key is read.
   */
  public int[] hwayBorder;
  public FontBase label;
  public int labelFrame;
  public int labelColor;
  public int labelBack;
  public int labelBackAlpha;

  /**
   * Creates style configuration for day or night mode.
   * @param isDay true for day mode, false for night mode
   */
  public SlideMapStyle(boolean isDay) {
    super((short)0);

    // Allocated before the mode branch because both branches write into these arrays by index.
    hwayFill = new int[6];
    hwayBorder = new int[6];
    laneWidths = new int[6];
    tintColors = new int[4];
    accentColors = new int[4];
    glowColors = new int[4];

    // Replaces the base default of 20.
    super.minSpacing = 80;

    ConfigStore cfg = ConfigStore.getInstance();

    // Mode-specific configuration
    if (isDay) {
      super.isDay = true;
      roadWidth = cfg.getInt("SlideMap", "DAY_RD_WIDTH");
      bgColor = cfg.getValue("SlideMap", "DAY_BG_COLOR");
      ditherColor = cfg.getValue("SlideMap", "DAY_DITHER_COLOR");
      skyEffect = cfg.getValue("SlideMap", "DAY_3D_SKY");
      // Water and shadow colors are fixed per mode, not read from ConfigStore.
      waterColor = 0x01F3FF;
      shadowColor = 0x5F99A6;
      manFill = cfg.getValue("SlideMap", "DAY_MAN_FILL");
      manBorder = cfg.getValue("SlideMap", "DAY_MAN_BORDER");
      routeFill = cfg.getValue("SlideMap", "DAY_ROUTE_FILL");
      routeBorder = cfg.getValue("SlideMap", "DAY_ROUTE_BORDER");
      hwayFill[0] = cfg.getValue("SlideMap", "DAY_HWAY_FILL");
      hwayBorder[0] = cfg.getValue("SlideMap", "DAY_HWAY_BORDER");
      // Reads the same keys as slot 0, so slots 0 and 1 are equal in each mode.
      hwayFill[1] = cfg.getValue("SlideMap", "DAY_HWAY_FILL");
      hwayBorder[1] = cfg.getValue("SlideMap", "DAY_HWAY_BORDER");
      hwayFill[2] = cfg.getValue("SlideMap", "DAY_SEC_HWAY_FILL");
      hwayBorder[2] = cfg.getValue("SlideMap", "DAY_SEC_HWAY_BORDER");
      hwayFill[3] = cfg.getValue("SlideMap", "DAY_MAIN_RD_FILL");
      hwayBorder[3] = cfg.getValue("SlideMap", "DAY_HWAY_BORDER");
      hwayFill[4] = cfg.getValue("SlideMap", "DAY_STREET_FILL");
      hwayBorder[4] = cfg.getValue("SlideMap", "DAY_STREET_BORDER");
      hwayFill[5] = cfg.getValue("SlideMap", "DAY_PED_FILL");
      hwayBorder[5] = cfg.getValue("SlideMap", "DAY_PED_BORDER");
      label = cfg.getFont("SlideMap", "DAY_LABEL");
      labelColor = cfg.getValue("SlideMap", "DAY_LABEL_COLOR");
      labelFrame = cfg.getValue("SlideMap", "DAY_LABEL_FRAME");
      labelBack = cfg.getValue("SlideMap", "DAY_LABEL_BACK");
      labelBackAlpha = cfg.getInt("SlideMap", "DAY_LABEL_BACK_ALPHA");
    } else {
      // Night mode
      super.isDay = false;
      roadWidth = cfg.getValue("SlideMap", "NIGHT_RD_WIDTH");
      bgColor = cfg.getValue("SlideMap", "NIGHT_BG_COLOR");
      ditherColor = cfg.getValue("SlideMap", "NIGHT_DITHER_COLOR");
      skyEffect = cfg.getValue("SlideMap", "NIGHT_3D_SKY");
      waterColor = 0xFCED6B;
      shadowColor = 0x7D7434;
      manFill = cfg.getValue("SlideMap", "NIGHT_MAN_FILL");
      manBorder = cfg.getValue("SlideMap", "NIGHT_MAN_BORDER");
      routeFill = cfg.getValue("SlideMap", "NIGHT_ROUTE_FILL");
      routeBorder = cfg.getValue("SlideMap", "NIGHT_ROUTE_BORDER");
      hwayFill[0] = cfg.getValue("SlideMap", "NIGHT_HWAY_FILL");
      hwayBorder[0] = cfg.getValue("SlideMap", "NIGHT_HWAY_BORDER");
      hwayFill[1] = cfg.getValue("SlideMap", "NIGHT_HWAY_FILL");
      hwayBorder[1] = cfg.getValue("SlideMap", "NIGHT_HWAY_BORDER");
      hwayFill[2] = cfg.getValue("SlideMap", "NIGHT_SEC_HWAY_FILL");
      hwayBorder[2] = cfg.getValue("SlideMap", "NIGHT_SEC_HWAY_BORDER");
      hwayFill[3] = cfg.getValue("SlideMap", "NIGHT_MAIN_RD_FILL");
      hwayBorder[3] = cfg.getValue("SlideMap", "NIGHT_HWAY_BORDER");
      hwayFill[4] = cfg.getValue("SlideMap", "NIGHT_STREET_FILL");
      hwayBorder[4] = cfg.getValue("SlideMap", "NIGHT_STREET_BORDER");
      hwayFill[5] = cfg.getValue("SlideMap", "NIGHT_PED_FILL");
      hwayBorder[5] = cfg.getValue("SlideMap", "NIGHT_PED_BORDER");
      label = cfg.getFont("SlideMap", "NIGHT_LABEL");
      labelColor = cfg.getValue("SlideMap", "NIGHT_LABEL_COLOR");
      labelFrame = cfg.getValue("SlideMap", "NIGHT_LABEL_FRAME");
      labelBack = cfg.getValue("SlideMap", "NIGHT_LABEL_BACK");
      labelBackAlpha = cfg.getInt("SlideMap", "NIGHT_LABEL_BACK_ALPHA");
    }

    // Fixed effect colors
    tintColors[0] = 0x1E90FF;
    accentColors[0] = 0xFF00FF;
    glowColors[0] = 0xFF00FF;
    tintColors[1] = 0x98FB98;
    accentColors[1] = 0xFF00FF;
    glowColors[1] = 0x7CFC00;
    tintColors[2] = 0xDCDADA;
    accentColors[2] = 0x777777;
    glowColors[2] = 0xD0D0D0;
    tintColors[3] = 0x1E90FF;
    accentColors[3] = 0xFF00FF;
    glowColors[3] = 0xFF00FF;

    // Derived values
    super.maxSpacing = (short)((roadWidth * 300 / 100) | 1);  // force odd
    // maxSpacing above is roadWidth tripled and forced odd: roadWidth 10 gives 31, and bufferWidth
    // here is 20.
    bufferWidth = roadWidth + 10;
    minLength = 6;
  }

  /**
   * Recalculates derived line widths.
   * @param applyEffectGlow mode flag; lowers the adjustment when set
   * @param maxWidth width compared against the road width and minWidth
   * @param minWidth reference width for the larger adjustments
   */
  public final void updateWidths(boolean applyEffectGlow, int maxWidth, int minWidth) {
    // Every width is recomputed from fixed bases, so repeated calls do not pile up adjustments.
    // roadWidth 10 gives labelWidth 61, markerSize 61, maxSpacing 31, sideWidth 25.
    ringWidth = 51;
    labelWidth = (bufferWidth * 300 / 100) | 1;  // force odd
    markerSize = labelWidth;
    super.maxSpacing = (roadWidth * 300 / 100) | 1;
    sideWidth = ((roadWidth - 2) * 300 / 100) | 1;

    // Size adjustment based on maxWidth relative to road width and minWidth
    int sizeAdjustment;
    // maxSpacing is odd and so never zero, and this division cannot throw. Example: maxWidth 600 /
    // 31 = 19.
    int scaleRatio = maxWidth / super.maxSpacing;

    // Ratios of 0 or less, or 18 or more, pick 0..2 by comparing maxWidth with minWidth. With
    // minWidth 250 the threshold is 375, and maxWidth 600 >= 500 gives 2.
    if (scaleRatio <= 0 || scaleRatio >= 18) {
      int threshold = minWidth * 3 >> 1;
      if (maxWidth >= (minWidth << 1)) {
        sizeAdjustment = 2;
      } else if (maxWidth >= threshold) {
        sizeAdjustment = 1;
      } else {
        sizeAdjustment = 0;
      }
    } else {
      // Ratios 1..17 give -1 when the flag is set, else 0.
      sizeAdjustment = applyEffectGlow ? 0xFFFFFFFF : 0;
    }

    // A cleared flag adds one, so results are 1..3 or 1 without the flag, and 0..2 or -1 with it.
    if (!applyEffectGlow) {
      sizeAdjustment++;
    }

    // Update individual road class widths
    laneWidths[0] = super.maxSpacing;
    laneWidths[1] = super.maxSpacing;
    laneWidths[2] = sideWidth;
    laneWidths[3] = sideWidth;
    // roadWidth 10 gives (4 * 3) | 1 = 13; lane 5 stays fixed at 6.
    laneWidths[4] = ((roadWidth - 6) * 300 / 100) | 1;
    laneWidths[5] = 6;

    // At zero nothing is adjusted, and the floor of 6 below is not applied either.
    if (sizeAdjustment != 0) {
      int pixelAdjust = sizeAdjustment * 6;
      ringWidth += pixelAdjust;
      labelWidth += pixelAdjust;

      // A negative step of -6 becomes -12 for ring and label widths; the other widths move only by
      // -6.
      if (pixelAdjust < 0) {
        labelWidth -= 6;
        ringWidth -= 6;
      }

      markerSize += pixelAdjust;
      super.maxSpacing += pixelAdjust;
      sideWidth += pixelAdjust;

      // Apply minimum width of 6 to all classes
      for (int i = 0; i < 6; i++) {
        laneWidths[i] += pixelAdjust;
        if (laneWidths[i] < 6) {
          laneWidths[i] = 6;
        }
      }
    }

    // Overrides the increment made above. Example: laneWidths[3] 25 + 18 = 43 gives sideWidth 31.
    sideWidth = laneWidths[3] - 12;
  }

  /**
   * Field initializers run before the constructor body, so this holds 40 and glowColors can be
   * assigned there despite being declared later.
   */
  public int labelGap = 40;
  private int[] glowColors;
}
