/*
 * Paints a navigation screen on top of a map: the map itself, a tiled sky strip, the car marker, a
 * street-name bar along the map's bottom edge, and a road sign showing the instruction, junction
 * icon, shield icon and distance to the maneuver. applyState takes each Packet and updates only
 * the parts whose flag bits are set, caching the measured and wrapped text. paint then draws
 * everything, with separate portrait and landscape layouts. While painting, the sign's measured
 * bottom feeds updateTopOffset, and updateCarOffset, setDepth and enter shift the map through the
 * shared SessionController. Those methods also report reserved space back to the BaseScreen, so
 * the car offset, extraTop and topOffset always move together.
 */
package inca.app.gui.itinerary;

import app.lookup.BitmapCache;
import app.lookup.DistanceFormat;
import app.lookup.StringTable;
import app.lookup.TextLayout;

import app.ui.layout.BaseScreen;
import app.ui.layout.Widget;
import app.text.font.BitmapFontBase;
import app.text.callback.PenStateListener;
import app.screen.SkinRenderer;
import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Toolkit;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.text.ArrayGuard;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.connection.Packet;
import inca.connection.SessionController;

public final class ManeuverPanel extends Component implements PenStateListener {
  private PolarisApp app;

  private SessionController viewport;

  /**
   * Each sign image array holds two variants: index 0 is the one-line sign and index 1 is the
   * two-line sign ("road_sign2"). Portrait picks by the instruction's run count, while landscape
   * always uses index 0.
   */
  private ToolkitImage[] roadSignLeft;

  private ToolkitImage[] roadSignCenter;

  private ToolkitImage[] roadSignRight;

  private ToolkitImage maneuverIcon;

  private FontBase instructionFont;

  private BitmapFontBase distanceFont;

  private BitmapFontBase distanceUnitsFont;

  /**
   * Pixel width of distanceText in distanceFont. It stays -1 until setDistanceTexts first measures
   * it.
   */
  private int distWidth;

  private int distUnitsWidth;

  /**
   * Holds the instruction already wrapped to the free width. paint replays its runs line by line
   * after reset().
   */
  private TextLayout instructionText;

  private int instructionWidth;

  /**
   * Horizontal anchor for the instruction runs, computed in applyState as the centre of the band
   * left free by the icons.
   */
  private int instructionX;

  private String distanceText;

  private String distUnitsText;

  private FontBase streetNameFont;

  private String streetName;

  /**
   * A value of -1 or 0 forces paint to re-truncate and re-measure streetName before drawing.
   */
  private int streetNameWidth;

  private int streetNameInset;

  /**
   * Width of the UGC button image, or 0 if it failed to load. When searchEnabled is set, the
   * street name keeps to the right of this width.
   */
  private int ugcWidth;

  private ToolkitImage streetNameBg;

  private ToolkitImage shieldIcon;

  private ToolkitImage junctionIcon;

  private StringBuffer carImageName;

  /**
   * Heading of the loaded car image. Integer.MIN_VALUE means none yet, and it makes the next
   * updateCarImage call rebuild the name.
   */
  private int carAngle;

  /**
   * Vertical offset reserved above the sign for header, widgets and carousel. -1 marks it stale,
   * so the next updateCarOffset recomputes it from scratch.
   */
  public int carOffset = -1;

  /**
   * Paired by index with carAngleThresholds. Entry i names the car image used when the tilt first
   * exceeds threshold i.
   */
  private int[] carAngleLabels = {
      90, 68, 48, 32, 13
  };

  /**
   * Thresholds are checked in descending order, and the last one (0) catches any positive tilt.
   */
  private int[] carAngleThresholds = {
      79, 58, 40, 23, 0
  };

  private int roadSignLeftWidth;

  private int roadSignRightWidth;

  private boolean skyVisible;

  private boolean isDay;

  private BaseScreen mapView;

  /**
   * Distance from the horizon line to the top of the sky image, so the image sits just above the
   * horizon.
   */
  private int skyOffset;

  private ToolkitImage roadSignLabelLeft;

  private ToolkitImage roadSignLabel;

  private ToolkitImage roadSignLabelRight;

  private boolean rightToLeft;

  /**
   * Type of the last packet applied. paint draws only for types 0 and 3; the initial -1 means
   * nothing is drawn until applyState runs.
   */
  private byte lastEventState;

  private int backgroundColor;

  private int leftInset;

  private int sideInset;

  /**
   * Set by onSizeChanged so the next applyState refreshes every field, not just the flagged ones.
   */
  private boolean forceClear;

  private Command navListener;

  /**
   * Value read from viewport.getCode(0) at construction. updateCarOffset uses it to return to this
   * baseline whenever carOffset is stale.
   */
  private int initialCarOffset;

  /**
   * Bottom of the last painted sign content, including the label or icon frame, plus the sign's
   * yOffset.
   */
  private int contentBottom = 0;

  /**
   * getY() plus the sign's yOffset at the last paint. updateTopOffset compares contentBottom
   * against it to see whether content was measured.
   */
  private int minContentBottom = 0;

  /**
   * Order matters here. setDayMode must set streetNameFont, and maneuverIcon must be loaded,
   * before updateTopOffset reads both. The sign images must be loaded before their widths are read
   * and before computeImagePositions measures their heights.
   */
  public ManeuverPanel(BaseScreen mapView, PolarisApp app,
      SessionController sc) {
    leftInset = 0;
    sideInset = 0;
    forceClear = false;
    carImageName = new StringBuffer();
    carAngle = Integer.MIN_VALUE;
    roadSignLeft = new ToolkitImage[] { null, null };
    roadSignCenter = new ToolkitImage[] { null, null };
    roadSignRight = new ToolkitImage[] { null, null };
    distanceText = "";
    distUnitsText = null;
    streetNameWidth = -1;
    ugcWidth = 0;
    streetName = "";
    streetNameBg = null;
    distUnitsWidth = -1;
    distWidth = -1;
    skyVisible = true;
    navListener = null;
    instructionText = new TextLayout();
    instructionX = -1;
    isDay = true;

    this.app = app;
    this.viewport = sc;
    lastEventState = -1;
    this.mapView = mapView;
    // Captured once; drawLabelPair uses it to put the units before the number.
    rightToLeft = isRightToLeft();
    ConfigStore conf = ConfigStore.getInstance();
    instructionFont = conf.getFont("NavComp", "INSTRUCTION");
    distanceFont = (BitmapFontBase) conf.getFont("NavComp", "DIST_TO_MAN");
    distanceUnitsFont = (BitmapFontBase) conf.getFont("NavComp", "DIST_TO_MAN_UNITS");
    setDayMode(true);
    this.app.selectIconSet((byte) 1);
    maneuverIcon = BitmapCache.loadBitmap(new StringBuffer().append(
        "/i/maneuver/m").append("32.png").toString());
    roadSignCenter[1] = BitmapCache.loadBitmap("/i/nav/road_sign2.png");
    roadSignLeft[1] = BitmapCache.loadBitmap("/i/nav/road_sign2_left.png");
    roadSignRight[1] = BitmapCache.loadBitmap("/i/nav/road_sign2_right.png");
    roadSignCenter[0] = BitmapCache.loadBitmap("/i/nav/road_sign.png");
    roadSignLeft[0] = BitmapCache.loadBitmap("/i/nav/road_sign_left.png");
    roadSignRight[0] = BitmapCache.loadBitmap("/i/nav/road_sign_right.png");
    roadSignLabelLeft = BitmapCache
        .loadBitmap("/i/nav/road_sign_label_left.png");
    roadSignLabel = BitmapCache.loadBitmap("/i/nav/road_sign_label.png");
    roadSignLabelRight = BitmapCache
        .loadBitmap("/i/nav/road_sign_label_right.png");

    updateTopOffset();

    // Cap widths come from the two-line variant and are used for both layouts.
    roadSignLeftWidth = roadSignLeft[1].getWidth();
    roadSignRightWidth = roadSignRight[1].getWidth();
    loadStyle("NavComp");
    // Rewrites the static instruction top positions from the fonts and sign heights, so it must
    // run after the images and instructionFont are set.
    computeImagePositions();
    ToolkitImage img = BitmapCache.loadBitmap("/i/ugc_btn/ugc_btn.png");
    if (img != null) {
      ugcWidth = img.getWidth();
    }
    // Portrait uses the normal street-name margin and landscape the wider-screen one;
    // onSizeChanged re-picks it using w < h.
    streetNameInset = this.mapView.isPortrait() ? streetNameSideMargin
        : streetNameSideMarginLandscape;
    // Instruction width is the display width less both side margins and both sign caps. For
    // example, 320 - 2*8 - 12 - 12 = 280.
    instructionWidth = Toolkit.getInstance().getDisplayWidth(this.mapView)
        - (2 * roadSignSideMargin) - roadSignLeftWidth - roadSignRightWidth;
    // Called with 0, this reads the baseline that updateCarOffset later restores.
    initialCarOffset = this.viewport.getCode(0);
  }

  
  /**
   * Despite the parameter name, the value is used as a horizontal inset: paint takes the larger of
   * it and streetNameInset when fitting the street name.
   */
  public void setSideInset(int heightAtBottom) {
    this.sideInset = heightAtBottom;
  }

  
  public void setNavListener(Command listener) {
    navListener = listener;
  }

  
  /**
   * In landscape this shortens the sign from the right and widens the instruction's right margin.
   */
  public void setLeftInset(int offset) {
    leftInset = offset;
  }

  
  /**
   * Layout constants are read once from the NavComp config section when the class loads and are
   * shared by every instance.
   */
  static private int carouselOverlap;

  static private int roadSignImageTopGap;

  static private int roadSignImageBottomGap;

  static private int roadSign2ImageBottomGap;

  static private int roadSignImageSideGap;

  static public int roadSignTopMargin;

  static private int roadSignSideMargin;

  static private int roadSignSideMarginLandscape;

  static private int roadSignStreetSideMargin;

  static private int streetNameSideMargin;

  static private int streetNameSideMarginLandscape;

  static private int separatorWidth;

  static private int frameWidth;

  static private int streetNameBgPadding;

  static private int streetNameHeight;

  static private int shieldMargin;

  static private int signShadowH;

  static private int distToManWidth;

  static private int distToManPaddingTop;

  static private int distToManPaddingBottom;

  static private int distToManUnitsSpacing;

  static private int distToManAndIconGap;

  static private int tiltFactor;

  static private int skyPushLandscape;

  static private int maneuverIconTopMarginL;

  /**
   * The offset arrays are indexed 0 for a one-line and 1 for a two-line instruction.
   */
  static private int[] distToManOffsetFromTop = null;

  static private int[] maneuverIconMargin;

  /**
   * computeImagePositions overwrites these per instance, so after construction they hold computed
   * values rather than the raw config.
   */
  static private int[] instructionTopPos = null;

  static private int[] instructionTopPosLandscape = null;

  static {
    ConfigStore conf = ConfigStore.getInstance();
    roadSignImageTopGap = conf.getInt("NavComp", "ROAD_SIGN_IMAGE_TOP_GAP");
    roadSignImageBottomGap = conf.getInt("NavComp", "ROAD_SIGN_IMAGE_BOTTOM_GAP");
    roadSign2ImageBottomGap = conf.getInt("NavComp", "ROAD_SIGN2_IMAGE_BOTTOM_GAP");
    roadSignImageSideGap = conf.getInt("NavComp", "ROAD_SIGN_IMAGE_SIDE_GAP");
    roadSignTopMargin = conf.getInt("NavComp", "ROAD_SIGN_TOP_MARGIN");
    roadSignSideMargin = conf.getInt("NavComp", "ROAD_SIGN_SIDE_MARGIN");
    roadSignSideMarginLandscape = conf.getInt("NavComp",
        "ROAD_SIGN_SIDE_MARGIN_LANDSCAPE");
    conf.getInt("NavComp", "ROAD_SIGN_TOP_MARGIN_LANDSCAPE");
    roadSignStreetSideMargin = conf.getInt("NavComp",
        "ROAD_SIGN_STREET_SIDE_MARGIN");
    frameWidth = conf.getInt("NavComp", "FRAME_WIDTH");
    streetNameSideMarginLandscape = conf.getInt("NavComp",
        "STREET_NAME_SIDE_MARGIN_LANDSCAPE");
    streetNameSideMargin = conf.getInt("NavComp", "STREET_NAME_SIDE_MARGIN");
    streetNameBgPadding = conf.getInt("NavComp", "STREET_NAME_BG_PADDING");
    streetNameHeight = conf.getInt("NavComp", "STREET_NAME_HEIGHT");
    shieldMargin = conf.getInt("NavComp", "SHIELD_MARGIN");
    carouselOverlap = conf.getInt("NavComp", "CAROUSEL_OVERLAP");
    tiltFactor = conf.getInt("NavComp", "TILT_FACTOR");
    distToManWidth = conf.getInt("NavComp", "DIST_TO_MAN_WIDTH");
    distToManPaddingTop = conf.getInt("NavComp", "DIST_TO_MAN_PADDING_TOP");
    distToManPaddingBottom = conf.getInt("NavComp",
        "DIST_TO_MAN_PADDING_BOTTOM");
    distToManUnitsSpacing = conf.getInt("NavComp",
        "DIST_TO_MAN_UNITS_SPACING");
    distToManAndIconGap = conf.getInt("NavComp", "DIST_TO_MAN_AND_ICON_GAP");
    signShadowH = conf.getInt("NavComp", "SIGN_SHADOW_H");
    distToManOffsetFromTop = conf.getIntArray("NavComp",
        "DIST_TO_MAN_OFFSET_FROM_TOP");
    maneuverIconMargin = conf.getIntArray("NavComp", "MANEUVER_ICON_MARGIN");
    instructionTopPos = conf.getIntArray("NavComp", "INSTRUCTION_TOP_POS");
    instructionTopPosLandscape = conf.getIntArray("NavComp",
        "INSTRUCTION_TOP_POS_LANDSCAPE");
    separatorWidth = conf.getInt("NavComp", "SEPARATOR_WIDTH");
    skyPushLandscape = conf.getInt("NavComp", "SKY_PUSH_LANDSCAPE");
    maneuverIconTopMarginL = conf.getInt("NavComp",
        "MANEUVER_ICON_TOP_MARGIN_L");
  }

  /**
   * Extra downward shift from a docked widget above the map, already applied through
   * viewport.getCode. clearExtraTop undoes it by passing the negative amount.
   */
  private int extraTop;

  private void clearExtraTop() {
    if (extraTop != 0) {
      viewport.getCode(-extraTop);
      extraTop = 0;
    }
  }

  private int topOffset;

  /**
   * Recomputes the space reserved at the top. Once paint has measured content, it is the content
   * height plus the sign's yOffset; before that it is a fallback from the two-line distance offset
   * plus the maneuver icon height.
   */
  private void updateTopOffset() {
    int o = 0;
    // This is positive only after paint has set contentBottom beyond minContentBottom. Both start
    // at 0, so the constructor takes the else branch.
    if ((contentBottom - minContentBottom) > 0) {
      int contentBottomF = Math.max(extraTop, carOffset);
      o = Math.max(0, contentBottom - minContentBottom) + contentBottomF
          + roadSignTopMargin;
    } else {
      // Fallback example: an offset of 70 plus a 48-pixel icon reserves 118 pixels.
      o = distToManOffsetFromTop[1] + maneuverIcon.getHeight();
    }
    // The map view is only updated when the value changes, which avoids relayout on every paint.
    if (topOffset != o) {
      topOffset = o;
      mapView.setFloatingOffset(0, topOffset);
      mapView.setFloatingOffset(2, streetNameFont.getHeight());
      mapView.setEmptySpaceAfter(0, topOffset);
      mapView.setEmptySpaceAfter(2, streetNameFont.getHeight());
    }
  }

  private int streetNameColor;

  private int streetNameBgColor;

  private int streetNameBgAlpha;

  private int distToManBgColor;

  private int distToManStrokeColor;

  private int maneuverIconBgColor;

  private int maneuverIconStrokeColor;

  private int instructionColor;

  private int separatorColor;

  private int distToManColor;

  private int roadSignColor;

  
  /**
   * Works out how far below the top chrome the sign must sit and shifts the map by a scaled share
   * of the change. It returns true when the offset moved so the caller can repaint; paint calls it
   * on every draw.
   */
  public boolean updateCarOffset(boolean clearCarOffset) {
    if (clearCarOffset) {
      carOffset = -1;
    }
    boolean carRepaintNeeded = false;
    // Uses the taller of header + widget + notification height and the carousel height minus its
    // overlap (never below 0).
    int newCarOffset = Math.max(mapView.getHeader(true).getHeight()
        + mapView.getWidgetHeight(false)
        + mapView.getNotificationHeight(false), Math.max(0,
        mapView.getCarouselHeight() - carouselOverlap));
    newCarOffset = newCarOffset + mapView.floatingMargins[0];
    // A stale offset first sends viewport.getCode the difference between the constructor's
    // baseline and the current value, undoing earlier drift.
    if (carOffset == -1) {
      viewport.getCode(initialCarOffset - viewport.getCode(0));
    }
    if (carOffset != newCarOffset) {
      // Only 1/tiltFactor of the change is passed on, using integer division; tiltFactor must be
      // non-zero. From a stale -1 to 120 with tiltFactor 4, the drift is 121/4 = 30.
      int carOffsetDrift = (newCarOffset - carOffset) / tiltFactor;
      viewport.getCode(carOffsetDrift);
      if (carOffset == -1) {
        // Only on the first placement after a reset does landscape add the extra sky push.
        if (!mapView.isPortrait()) {
          viewport.getCode(skyPushLandscape);
        }
      }
      carOffset = newCarOffset;
      // Reserved space here includes carOffset, unlike updateTopOffset, which sets topOffset
      // alone.
      mapView.setEmptySpaceAfter(0, topOffset + carOffset);
      mapView.setFloatingOffset(0, topOffset + carOffset);
      carRepaintNeeded = true;
    }
    return carRepaintNeeded;
  }

  
  /**
   * Swaps the sky image, colours and street-name font for day or night. Clearing carAngle before
   * calling updateCarImage with the old angle reloads the car image from the other folder at the
   * same heading.
   */
  public void setDayMode(boolean isDay) {
    ConfigStore conf = ConfigStore.getInstance();
    this.isDay = isDay;
    skyImage = BitmapCache
        .loadBitmap(isDay ? "/i/sky/sky_day/sky.png" : "/i/sky/sky_night/sky_n.png");
    // Must follow the sky load, since the offset adds the new image's height.
    skyOffset = conf.getInt("NavComp", "HIDDEN_SKY_OFFSET")
        + skyImage.getHeight();
    int angle = carAngle;
    carAngle = Integer.MIN_VALUE;
    updateCarImage(angle);
    if (isDay) {
      backgroundColor = conf.getColor("SlideMap", "DAY_BG_COLOR");
      roadSignColor = conf.getColor("NavComp", "ROAD_SIGN_COLOR_DAY");
      instructionColor = conf.getColor("NavComp", "INSTRUCTION_COLOR_DAY");
      distToManColor = conf.getColor("NavComp", "DIST_TO_MAN_COLOR_DAY");
      distToManBgColor = conf.getColor("NavComp", "DIST_TO_MAN_BG_COLOR_DAY");
      distToManStrokeColor = conf.getColor("NavComp", "DIST_TO_MAN_STROKE_COLOR_DAY");
      maneuverIconBgColor = conf.getColor("NavComp", "MANEUVER_ICON_BG_COLOR_DAY");
      maneuverIconStrokeColor = conf.getColor("NavComp",
          "MANEUVER_ICON_STROKE_COLOR_DAY");
      separatorColor = conf.getColor("NavComp", "SEPERATOR_COLOR_DAY");
      streetNameColor = conf.getColor("NavComp", "STREET_NAME_COLOR_DAY");
      streetNameBgColor = conf.getColor("NavComp", "STREET_NAME_BG_COLOR_DAY");
      streetNameBgAlpha = conf.getInt("NavComp",
          "STREET_NAME_BG_ALPHA_DAY");
      streetNameFont = conf.getFont("NavComp", "STREET_NAME_DAY");
    } else {
      backgroundColor = conf.getColor("SlideMap", "NIGHT_BG_COLOR");
      roadSignColor = conf.getColor("NavComp", "ROAD_SIGN_COLOR_NIGHT");
      instructionColor = conf.getColor("NavComp", "INSTRUCTION_COLOR_NIGHT");
      distToManColor = conf.getColor("NavComp", "DIST_TO_MAN_COLOR_NIGHT");
      distToManBgColor = conf.getColor("NavComp", "DIST_TO_MAN_BG_COLOR_NIGHT");
      distToManStrokeColor = conf.getColor("NavComp",
          "DIST_TO_MAN_STROKE_COLOR_NIGHT");
      maneuverIconBgColor = conf.getColor("NavComp", "MANEUVER_ICON_BG_COLOR_NIGHT");
      maneuverIconStrokeColor = conf.getColor("NavComp",
          "MANEUVER_ICON_STROKE_COLOR_NIGHT");
      separatorColor = conf.getColor("NavComp", "SEPERATOR_COLOR_NIGHT");
      streetNameColor = conf.getColor("NavComp", "STREET_NAME_COLOR_NIGHT");
      streetNameBgColor = conf.getColor("NavComp", "STREET_NAME_BG_COLOR_NIGHT");
      streetNameBgAlpha = conf.getInt("NavComp",
          "STREET_NAME_BG_ALPHA_NIGHT");
      streetNameFont = conf.getFont("NavComp", "STREET_NAME_NIGHT");
    }
    // The street-name gradient depends on the colour and alpha just read, so it is dropped and
    // rebuilt on the next paint.
    streetNameBg = null;
  }

  private ToolkitImage skyImage;

  private ToolkitImage carImage;

  private ToolkitImage popupBg;

  
  /**
   * Runs the full onSizeChanged reset only when width or height actually differs, then stores the
   * new size.
   */
  public void setDimension(Dimension newInsets) {
    Bounds current = getBounds();
    if ((newInsets.getHeight() != current.getHeight())
        || (newInsets.getWidth() != current.getWidth())) {
      onSizeChanged(newInsets.getWidth(), newInsets.getHeight());
    }
    super.setDimension(newInsets);
  }

  
  /**
   * A height-only change reconfigures the viewport with false, which is lighter than the true used
   * by onSizeChanged.
   */
  public void setHeight(final int h) {
    if (getHeight() != h) {
      viewport.configurePing(getWidth(),
          h, false);
      repaint();
    }
    super.setHeight(h);
  }

  
  public void setWidth(final int w) {
    if (getWidth() != w) {
      viewport.configurePing(w, getHeight(),
          false);
      // The gradient is built at panel width, so it must be rebuilt.
      streetNameBg = null;
      instructionWidth = w - (2 * roadSignSideMargin) - roadSignLeftWidth
          - roadSignRightWidth;
      repaint();
    }
    super.setWidth(w);
  }

  
  /**
   * Resets everything that depends on the panel size: the viewport configuration, the gradient,
   * the instruction width, the street-name margin and the cached text width.
   */
  public void onSizeChanged(final int w, final int h) {
    // Forces the next applyState to treat all flags as set, so the instruction is re-wrapped for
    // the new width.
    forceClear = true;
    // Makes the next paint re-place the car from the baseline.
    carOffset = -1;

    viewport.configurePing(w, h, true);
    streetNameBg = null;
    instructionWidth = w - (2 * roadSignSideMargin) - roadSignLeftWidth
        - roadSignRightWidth;
    streetNameInset = w < h ? streetNameSideMargin
        : streetNameSideMarginLandscape;
    // Forces re-truncation of the street name at the next paint.
    streetNameWidth = -1;
    updateTopOffset();

    repaint();
  }

  private boolean popupBelow = false;

  
  /**
   * Copies the parts of the packet selected by its flag bits into cached fields. Shield and
   * junction icons are applied first because instruction wrapping reserves room for them.
   */
  public void applyState(Packet packet) {
    // A new packet type marks every flag on the packet, so all parts are taken at least once per
    // type.
    if (lastEventState != packet.getType()) {
      lastEventState = packet.getType();
      // Reset active flags
      packet.setAllFlags(true);
    }

    int flags = packet.getFlags();
    // 0xFFFF covers every flag bit tested below.
    if (forceClear) {
      flags = 0xFFFF;
      forceClear = false;
    }

    // shield icon
    if ((flags & 0x1000) != 0) {
      shieldIcon = packet.getBody();
    }

    // junction icon
    if ((flags & 0x800) != 0) {
      // An id of -1 means no junction icon.
      int iconId = packet.getEnd();
      if (iconId != -1) {
        junctionIcon = app.createImage(iconId, null, (byte) 2);
      } else {
        junctionIcon = null;
      }
    }

    // instruction text
    if ((flags & 2) != 0) {
      String instructionTextS = null;
      instructionTextS = packet.getText();
      if ((instructionTextS == null) || (instructionTextS.length() <= 0)) {
        instructionTextS = StringTable.get(577);
      }
      // Portrait draws the shield inside the sign's left side, so it takes left space. Landscape
      // puts the shield at the right and the junction icon plus separator at the left, and also
      // keeps clear of leftInset.
      int leftSpace = 0;
      int rightSpace = 0;
      if (mapView.isPortrait()) {
        if (shieldIcon != null) {
          leftSpace = (2 * shieldMargin) + shieldIcon.getWidth();
        }
      } else {
        if (shieldIcon != null) {
          rightSpace = (2 * shieldMargin) + shieldIcon.getWidth();
        }
        if (junctionIcon != null) {
          leftSpace = junctionIcon.getWidth() + separatorWidth;
        }
        rightSpace += leftInset + roadSignStreetSideMargin;
      }
      instructionText.setText(instructionTextS);
      DistanceFormat.wrapText(instructionText, instructionFont, 2,
          instructionWidth - leftSpace - rightSpace);
      // Centre of the free band. For example, width 200, leftSpace 40, rightSpace 10 gives a 150 wrap width
      // and x = left cap + 40 + 75.
      instructionX = roadSignLeftWidth + leftSpace
          + ((instructionWidth - leftSpace - rightSpace) / 2);
    }

    // Urgent packets always show "?" with no units, whatever the distance flag says.
    if (packet.urgent) {
      setDistanceTexts("?", (String) null);
    } else if ((flags & 0x20) != 0) {
      int dist = packet.getIndex();
      // A negative distance shows "---" without units.
      if (dist < 0) {
        setDistanceTexts("---", (String) null);
      } else {
        setDistanceTexts(DistanceFormat.formatDistance(AppSettings.isDisplayModeDay(), dist,
            (byte) 0, '\0', false),
            DistanceFormat.formatDistanceUnit(AppSettings.isDisplayModeDay(), dist,
                (byte) 1));
      }
    }

    // street name
    if ((flags & 4) != 0) {
      streetName = packet.getLabel();
      // A missing or blank name falls back to string 577. If that is blank too, the name becomes
      // null, and paint then skips the street-name bar.
      if ((streetName == null) || (streetName.trim().length() == 0)) {
        streetName = StringTable.get(577);
      }
      if ((streetName != null) && (streetName.trim().length() == 0)) {
        streetName = null;
      }
      if (streetName != null) {
        streetNameWidth = -1;
      }
    }

    // The car image follows the viewport heading on every packet; updateCarImage only reloads it
    // when the angle changed.
    updateCarImage(viewport.heading);

    // The popup background is loaded once and reused while packets stay urgent, and released when
    // a non-urgent packet arrives.
    popupBg = packet.urgent ? popupBg != null ? popupBg : BitmapCache
        .loadBitmap("/i/gui/general/popup_bg.png") : null;
    popupBelow = false;
  }

  /**
   * A null units string gives units width 0, so the centring in paint ignores the units and their
   * spacing.
   */
  private void setDistanceTexts(String dist, String u) {
    distanceText = ArrayGuard.normalize(dist);
    distWidth = distanceFont.stringWidth(distanceText);
    distUnitsText = ArrayGuard.normalize(u);
    if (distUnitsText != null) {
      distUnitsWidth = distanceUnitsFont.stringWidth(distUnitsText);
    } else {
      distUnitsWidth = 0;
    }
  }

  /**
   * Returns the text unchanged if it fits or the width is not positive. Otherwise it grows a
   * prefix until prefix plus "..." no longer fits, then keeps one character fewer. With 8-pixel
   * characters, a 9-pixel "...", and width 50, the prefix reaches 6 characters (57 ≥ 50), so 5
   * characters plus "..." (49 pixels) are returned.
   */
  private static String truncateText(String inputText, FontBase font,
      int width) {
    String ret = inputText;

    if ((font.stringWidth(inputText) > width) && (width > 0)) {
      String octothorp = "...";
      int truncatedLength = 1;
      String testText = inputText.substring(0, truncatedLength);

      // The loop also stops when the prefix reaches the full length. In that case the text loses
      // only its last character.
      while ((font.stringWidth(testText) + font.stringWidth(octothorp)) < width) {
        truncatedLength++;
        if (truncatedLength < inputText.length()) {
          testText = inputText.substring(0, truncatedLength);
        } else {
          break;
        }
      }
      String result = new StringBuffer().append(
          inputText.substring(0, truncatedLength - 1)).append(octothorp)
          .toString();

      ret = result;

    }

    return ret;
  }

  /**
   * Draws only for event states 0 and 3. The order is map, sky, car, street name, popup (when not
   * below), then the sign for the current orientation. Every nested clip is reset to the clip
   * saved at entry.
   */
  public void paint(Surface g) {
    int screenX = g.getClipX();
    int screenY = g.getClipY();
    int screenWidth = g.getClipWidth();
    int screenHeight = g.getClipHeight();

    switch (lastEventState) {
    case 0:
    case 3:
      // Checked on every paint so size or chrome changes move the car before anything is drawn.
      updateCarOffset(false);

      // Anything below the map's bottom is filled with the background colour.
      final int mapBottom = viewport.getProgress();
      final int back = getHeight() - mapBottom;
      if (back > 0) {
        g.setColor(backgroundColor);
        g.fillRect(0, getHeight() - back, getWidth(), back);
      }
      viewport.render(g, 0, 0);
      if (skyVisible) {
        if (skyImage != null) {
          // The sky is tiled across the width starting at -scrollX. With a 100-pixel image,
          // scrollX 30 and width 240, tiles land at -30, 70 and 170, and the loop stops at 270.
          final int skyXOffset = viewport.scrollX;
          final int skyWidth = skyImage.getWidth();
          final int skyY = viewport.getHorizonY() - skyOffset;
          if (skyXOffset < skyWidth) {
            g.drawImage(skyImage, 0 - skyXOffset, skyY);
          }
          int sx = 1;
          while (true) {
            final int skyX = (sx * skyWidth) - skyXOffset;
            sx++;
            if (skyX >= getWidth()) {
              break;
            }
            g.drawImage(skyImage, skyX, skyY);
          }
        }
      }
      // The car is centred on the point read from viewport.lastErrorCode and lastErrorSub; a -1 in
      // either skips it.
      if (carImage != null) {
        final int x = viewport.lastErrorCode;
        final int y = viewport.lastErrorSub;
        if ((x != -1) && (y != -1)) {
          g.drawImage(carImage, x - (carImage.getWidth() / 2), y
              - (carImage.getHeight() / 2));
        }
      }

      if (streetName != null) {

        if (streetNameWidth <= 0) {

          int width = getWidth();
          // Available width is the panel width less the larger side inset, and less either the UGC
          // button (when search is on and the margin is narrower than the button) or the margin.
          int sideAreaInset = Math.max(sideInset,
              streetNameInset);
          String truncatedText;
          if (AppSettings.searchEnabled
              && (streetNameInset < ugcWidth)) {
            truncatedText = truncateText(streetName, streetNameFont,
                width - sideAreaInset - ugcWidth);
          } else {
            truncatedText = truncateText(streetName, streetNameFont,
                width - sideAreaInset - streetNameInset);
          }

          streetName = ArrayGuard.normalize(truncatedText);
          streetNameWidth = streetNameFont.stringWidth(streetName);
        }
        int height = Math.max(streetNameFont.getHeight(),
            streetNameHeight);
        // The gradient is created lazily and kept until the width or day mode changes.
        if (streetNameBg == null) {
          streetNameBg = SkinRenderer.createGradientImage(getWidth(), height,
              streetNameBgColor, 0, -streetNameBgAlpha, 2);
        }

        // The bar sits flush on the map's bottom edge and is skipped when it would start at or
        // above the top.
        int y = mapBottom - height;

        if (y > 0) {
          int x = (getWidth() - streetNameWidth) / 2;

          // Keeps centred text from running under the UGC button on the left.
          if (AppSettings.searchEnabled && (x < ugcWidth)) {
            x = ugcWidth;
          }

          // Clipping limits the full-width gradient to the text width plus padding on each side.
          g.clipRect(x - streetNameBgPadding, y, streetNameWidth
              + (2 * streetNameBgPadding), streetNameBg.getHeight());
          g.drawImage(streetNameBg, x - streetNameBgPadding, y);

          g.setColor(streetNameColor);
          g.setFont(streetNameFont);
          // vertically centered in the street name bar
          g.drawString(streetName, x,
              ((mapBottom + y - streetNameFont.getHeight()) >> 1));
          // Restores the clip saved at entry before other parts are drawn.
          g.setClip(screenX, screenY, screenWidth, screenHeight);
        }
      }

      if ((popupBg != null) && !popupBelow) {
        drawPopupBg(g);
      }

      // Landscape layout: a single-line sign to the right of the side margin, with the junction
      // icon on its left, a separator, the shield on its right, and a distance label hanging off
      // its bottom edge.
      if (!mapView.isPortrait()) {
        final int x = roadSignSideMarginLandscape;
        // The sign goes below whichever is larger, the docked widget or the car offset.
        final int yOffset = Math.max(extraTop, carOffset)
            + roadSignTopMargin;
        // Recorded before drawing so updateTopOffset can measure the content height below it.
        minContentBottom = getY() + yOffset;
        g.translate(x, yOffset);// moving intermediate origin

        final ToolkitImage roadSignCenter = this.roadSignCenter[0];
        final ToolkitImage roadSignLeft = this.roadSignLeft[0];
        final ToolkitImage roadSignRight = this.roadSignRight[0];
        final int w = roadSignCenter.getWidth();
        // Sign width leaves room for leftInset and the street-side margin on both sides.
        final int end = getWidth() - leftInset - roadSignSideMarginLandscape
            - 2 * roadSignStreetSideMargin;
        final int h = roadSignCenter.getHeight();
        final int cw = end - (2 * roadSignImageSideGap);
        final int ch = h
            - (roadSignImageTopGap + roadSignImageBottomGap);
        g.setColor(roadSignColor);
        g.fillRect(roadSignImageSideGap, roadSignImageTopGap, cw, ch);
        g.drawImage(roadSignLeft, 0, 0);
        g.drawImage(roadSignRight, end - roadSignRightWidth, 0);
        // Centre tiles are clipped between the caps so the last tile cannot overdraw the right
        // cap.
        g.clipRect(roadSignLeftWidth, 0, end - roadSignLeftWidth
            - roadSignRightWidth, h);
        for (int tx = roadSignLeftWidth; tx < end - roadSignRightWidth; tx += w) {
          g.drawImage(roadSignCenter, tx, 0);
        }
        contentBottom = roadSignCenter.getHeight() + yOffset;

        // INSTRUCTION
        g.setColor(instructionColor);
        instructionText.reset();
        // The top position depends on whether the wrapped instruction has one run or more.
        int which = instructionText.runCount == 1 ? 0 : 1;
        int y = instructionTopPosLandscape[which];
        while (instructionText.hasMoreRuns()) {
          instructionText.drawRun(g, instructionFont, instructionX, y,
              1);
          y += instructionFont.getHeight();
        }
        // The clip is restored in screen coordinates, so the translation is undone, the clip
        // reset, and the translation reapplied.
        g.translate(-x, -yOffset);
        g.setClip(screenX, screenY, screenWidth, screenHeight);
        g.translate(x, yOffset);

        final int topGap = roadSignImageTopGap;
        final int gap = roadSignImageSideGap;
        if (junctionIcon != null) {
          g.drawImage(junctionIcon, gap, topGap + maneuverIconTopMarginL);
        }
        // The separator sits just right of a maneuver-icon-wide column, whether or not a junction
        // icon is drawn.
        final int xOffset = gap + maneuverIcon.getWidth();
        final int innerHeight = ch;
        g.setColor(separatorColor);
        g.fillRect(xOffset, roadSignImageTopGap, separatorWidth, innerHeight);
        if (shieldIcon != null) {
          // The shield is centred vertically in the sign's inner area and kept shieldMargin from
          // the right edge.
          final int shieldY = topGap + ((innerHeight - shieldIcon.getHeight()) / 2);
          final int shieldXOff = end - roadSignImageSideGap
              - shieldMargin
              - shieldIcon.getWidth();
          g.drawImage(shieldIcon, shieldXOff, shieldY);
        }
        g.translate(-x, -yOffset);
        g.setClip(screenX, screenY, screenWidth, screenHeight);
        g.translate(x, yOffset);

        // LABEL
        final int labelX = roadSignImageSideGap - roadSignSideMarginLandscape;
        // The label starts in the left margin and is as wide as the junction icon, or the distance
        // text if there is none, plus the margin overhang on both sides.
        final int labelWidth = 2 * (roadSignSideMarginLandscape - roadSignImageSideGap)
            + (junctionIcon != null ? junctionIcon.getWidth() : distWidth);
        final int leftCapWidth = roadSignLabelLeft.getWidth();
        final int rightCapWidth = roadSignLabelRight.getWidth();
        final int roadLabelWidth = roadSignLabel.getWidth();
        final int labelHeight = roadSignLabel.getHeight();
        // Placing the label half its height above the inner bottom edge makes it straddle the
        // sign's lower border.
        final int labelY = h
            - (roadSignImageBottomGap + (labelHeight / 2));
        g.drawImage(roadSignLabelLeft, labelX, labelY);
        g.drawImage(roadSignLabelRight, labelX + labelWidth - rightCapWidth,
            labelY);
        // Middle tiles fill between the caps. A tile that would pass the right cap is drawn
        // right-aligned against it instead, so the gap is covered without overflow.
        for (int tx = labelX + leftCapWidth; tx < labelX + labelWidth
            - rightCapWidth; tx += roadLabelWidth) {
          if (tx + roadLabelWidth < (labelX + labelWidth - rightCapWidth)) {
            g.drawImage(roadSignLabel, tx, labelY);
          } else {
            g.drawImage(roadSignLabel, labelX + labelWidth - rightCapWidth
                - roadLabelWidth, labelY);
          }
        }

        // The label can extend below the sign, so contentBottom takes the lower of the two before
        // the top offset is updated.
        contentBottom = Math.max(contentBottom, labelY
            + roadSignLabel.getHeight() + yOffset);
        updateTopOffset();

        // distance text
        final int distFontHeight = distanceFont.getHeight();
        // Centres the distance text vertically in the label. abs keeps the offset non-negative
        // when the font is taller than the label.
        final int distanceY = labelY + (Math.abs(labelHeight - distFontHeight) / 2);
        g.clipRect(labelX + frameWidth, distanceY, labelWidth
            - (2 * frameWidth), distFontHeight);
        g.setColor(distToManColor);

        // The number, spacing and units are centred as one group; the spacing counts only when
        // units exist.
        final int pairX = labelX
            + ((labelWidth - (distWidth + distUnitsWidth + (distUnitsText == null ? 0
                : distToManUnitsSpacing))) / 2);

        // Units are drawn lower by the baseline difference so both strings share a baseline.
        final int adjust = distanceFont.getBaseline()
            - distanceUnitsFont.getBaseline();

        drawLabelPair(g, pairX, distanceY, distanceFont, distanceText,
            distWidth, distanceY + adjust, distanceUnitsFont,
            distUnitsText, distUnitsWidth,
            distUnitsText == null ? 0
                : distToManUnitsSpacing);
        g.translate(-x, -yOffset);
        g.setClip(screenX, screenY, screenWidth, screenHeight);

      } else {
        // Portrait layout: a full-width sign with the shield at top-left, the instruction, and
        // below it the framed junction icon centred with the distance box to its left.
        final int x = roadSignSideMargin;
        final int yOffset = Math.max(extraTop, carOffset)
            + roadSignTopMargin;
        minContentBottom = getY() + yOffset;
        g.translate(x, yOffset);// moving intermediate origin

        // Picks the one-line or two-line sign images, bottom gap, instruction top and icon offset
        // together.
        int which = instructionText.runCount == 1 ? 0 : 1;

        final ToolkitImage roadSignCenter = this.roadSignCenter[which];
        final ToolkitImage roadSignLeft = this.roadSignLeft[which];
        final ToolkitImage roadSignRight = this.roadSignRight[which];
        final int w = roadSignCenter.getWidth();
        // The sign spans the width minus the margin on both sides, in the translated coordinates.
        final int end = getWidth() - x - x;
        final int h = roadSignCenter.getHeight();
        final int cw = end - (2 * roadSignImageSideGap);
        final int ch = h
            - (roadSignImageTopGap + (instructionText.runCount == 1 ? roadSignImageBottomGap
                : roadSign2ImageBottomGap));
        g.setColor(roadSignColor);

        g.fillRect(roadSignImageSideGap, roadSignImageTopGap, cw, ch);
        g.drawImage(roadSignLeft, 0, 0);
        g.drawImage(roadSignRight, end - roadSignRightWidth, 0);
        g.clipRect(roadSignLeftWidth, 0, end - roadSignLeftWidth
            - roadSignRightWidth, h);
        for (int tx = roadSignLeftWidth; tx < end - roadSignRightWidth; tx += w) {
          g.drawImage(roadSignCenter, tx, 0);
        }
        contentBottom = roadSignCenter.getHeight() + yOffset;

        if (shieldIcon != null) {
          final int shieldY = roadSignImageTopGap + shieldMargin;
          final int shieldXOff = roadSignImageSideGap + shieldMargin;
          g.drawImage(shieldIcon, shieldXOff, shieldY);
        }

        // INSTRUCTION
        g.setColor(instructionColor);
        instructionText.reset();
        int y = instructionTopPos[which];
        while (instructionText.hasMoreRuns()) {
          instructionText.drawRun(g, instructionFont, instructionX, y,
              1);
          y += instructionFont.getHeight();
        }
        g.setClip(screenX, screenY, screenWidth, screenHeight);

        // MANEUVER ICON FRAME
        final int iconHeight = maneuverIcon.getHeight();
        // The icon frame is centred in the sign; the frame colour fills a rectangle frameWidth
        // larger on every side before the background fills the inside.
        final int iconWidth = maneuverIcon.getWidth();
        final int labelY = distToManOffsetFromTop[which];
        final int labelX = (end - iconWidth) / 2;
        g.setColor(maneuverIconStrokeColor);
        int magicNumber = 2 * frameWidth;
        g.fillRect(labelX - frameWidth, labelY, iconWidth + (magicNumber),
            iconHeight + (2 * frameWidth));
        // The frame's bottom, not the sign image, can be the lowest content here.
        contentBottom = Math.max(contentBottom, labelY + iconHeight
            + (2 * frameWidth) + yOffset);
        updateTopOffset();

        g.setColor(maneuverIconBgColor);
        g.fillRect(labelX, labelY + frameWidth, iconWidth, iconHeight);
        if (junctionIcon != null) {
          g.drawImage(junctionIcon, labelX + maneuverIconMargin[0], labelY
              + maneuverIconMargin[1]);
        }

        // DISTANCE TO MANEUVER BACKGROUND
        final int bgW = distToManWidth + (frameWidth << 1);
        // Box height is the font height plus top and bottom padding plus the frame on both sides.
        final int bgH = distanceFont.getHeight()
            + distToManPaddingTop + distToManPaddingBottom
            + (frameWidth << 1);
        // The distance box is right-aligned to the icon frame, distToManAndIconGap to its left,
        // sharing the frame's top.
        final int bgX = labelX - distToManAndIconGap - bgW;
        final int bgY = labelY;
        g.setColor(distToManStrokeColor);
        g.fillRect(bgX, bgY, bgW, bgH);

        g.setColor(distToManBgColor);
        g.fillRect(bgX + frameWidth, bgY + frameWidth,
            bgW - (2 * frameWidth), bgH - (2 * frameWidth));

        // Text starts below the frame and top padding and is clipped to the inner width, so long
        // distances are cut off rather than spilling out.
        final int distanceY = labelY + frameWidth + distToManPaddingTop;
        g.clipRect(bgX + frameWidth, distanceY,
            (bgW - (2 * frameWidth)),
            distanceFont.getHeight());
        g.setColor(distToManColor);

        final int pairX = bgX
            + ((bgW - (distWidth + distUnitsWidth + (distUnitsText == null ? 0
                : distToManUnitsSpacing))) / 2);

        final int adjust = distanceFont.getBaseline()
            - distanceUnitsFont.getBaseline();

        drawLabelPair(g, pairX, distanceY, distanceFont, distanceText, distWidth,
            distanceY + adjust, distanceUnitsFont, distUnitsText, distUnitsWidth,
            distUnitsText == null ? 0 : distToManUnitsSpacing);
        g.translate(-x, -yOffset);
        g.setClip(screenX, screenY, screenWidth, screenHeight);
      }
      // Drawn last when popupBelow is set, covering the sign as well.
      if ((popupBg != null) && popupBelow) {
        drawPopupBg(g);
      }
      break;
    default:
      break;
    }
    // Always restores the clip saved at entry, including for states that draw nothing.
    g.setClip(screenX, screenY, screenWidth, screenHeight);
  }

  /**
   * Builds the car image path from the day or night folder, a tilt label, an 'n' for night, and
   * 'r' or 'l' for the side. Angle 30 gives tilt 60, which first beats 58 at index 1, so the day
   * path ends "68r.png"; angle 0 gives "90.png".
   */
  private void updateCarImage(int angle) {
    if (carAngle != angle) {
      carImageName = new StringBuffer();
      carImageName
          .append(isDay ? "/i/nav/car/car_day/" : "/i/nav/car/car_night/");

      // Tilt is 90 minus the absolute heading. A tilt of 0 or below beats no threshold and ends on
      // the last index, label 13.
      int tilt = 90 - Math.abs(angle);
      int angle_i = 0;
      for (int i = 0; i < carAngleThresholds.length; i++) {
        angle_i = i;
        if (tilt > carAngleThresholds[i]) {
          break;
        }
      }
      carImageName.append(carAngleLabels[angle_i]);
      if (!isDay) {
        carImageName.append('n');
      }
      // Index 0 (straight ahead) has no side letter; other indices get 'r' for positive angles and
      // 'l' for the rest.
      if (angle_i > 0) {
        carImageName.append(angle > 0 ? 'r' : 'l');
      }
      carImageName.append(".png");
      carAngle = angle;
      // The name is still recorded for the sentinel angle, but no image is loaded for it.
      if (angle != Integer.MIN_VALUE) {
        carImage = BitmapCache.loadBitmap(carImageName.toString());
      }
    }
  }

  /**
   * Draws the number and units side by side from x, with the units first when rightToLeft is set.
   * Returns the x just past the last string drawn.
   */
  private int drawLabelPair(Surface g, int x, int y, FontBase numberFont, String numberText,
      int numberWidth, int unitsY, FontBase unitsFont, String unitsText, int unitsWidth, int gap) {
    if (rightToLeft) {
      if (unitsText != null) {
        g.setFont(unitsFont);
        g.drawString(unitsText, x, unitsY);
        x += unitsWidth + gap;
      }
      g.setFont(numberFont);
      g.drawString(numberText, x, y);
      x += numberWidth;
    } else {
      g.setFont(numberFont);
      g.drawString(numberText, x, y);
      x += numberWidth;
      if (unitsText != null) {
        x += gap;
        g.setFont(unitsFont);
        g.drawString(unitsText, x, unitsY);
        x += unitsWidth;
      }
    }
    return x;
  }

  /**
   * Tiles the popup image over the whole panel from the origin, regardless of the current clip.
   */
  private void drawPopupBg(Surface g) {
    final int w = popupBg.getWidth();
    final int h = popupBg.getHeight();
    final int width = getWidth();
    final int height = getHeight();
    for (int y = 0; y < height; y += h) {
      for (int x = 0; x < width; x += w) {
        g.drawImage(popupBg, x, y);
      }
    }
  }

  
  /**
   * Undoes any extraTop shift still applied to the viewport.
   */
  public void finish() {
    clearExtraTop();
  }

  
  /**
   * Sets extraTop to the previous item's height minus carouselOverlap, floored at 0, and passes
   * only the change to viewport.getCode. For example, height 50 with overlap 12 gives 38, and from
   * 10 that sends 28.
   */
  public void setDepth(int previousItemHeight) {
    int x = 0;
    x = previousItemHeight - carouselOverlap;
    if (x < 0) {
      x = 0;
    }

    if (extraTop != x) {
      viewport.getCode(x - extraTop);
      extraTop = x;
      // Reserved space follows topOffset plus extraTop, and the next updateCarOffset resets it to
      // topOffset plus carOffset.
      mapView.setEmptySpaceAfter(0, topOffset
          + extraTop);
      mapView.setFloatingOffset(0, topOffset
          + extraTop);
      repaint();
    }
  }

  
  /**
   * Empty: extraTop only changes in setDepth, enter and clearExtraTop.
   */
  public void begin() {

  }

  
  /**
   * Only a widget docked at position 0 affects the shift; leaving it removes the shift entirely.
   */
  public void exit(Widget w) {
    if (w.getDockPosition() == 0) {
      clearExtraTop();
    }
  }

  
  public void enter(Widget w) {
    if (w.getDockPosition() == 0) {
      // The shift becomes the docked widget's bottom edge. Unlike setDepth, this does not update
      // the map view's reserved space.
      final int h = w.getY() + w.getHeight();
      if (extraTop != h) {
        viewport.getCode(h - extraTop);
        extraTop = h;
        repaint();
      }
    }
  }

  
  public void visit(Widget w) {
  }

  
  public void paintBackground(Surface g) {
  }

  
  public void paintForeground(Surface g) {
  }

  /**
   * Centres one or two instruction lines in the space above the distance label (portrait) and in
   * the sign minus its shadow (landscape). If the space is too small, the configured position is
   * used. Portrait example: offset 60, top gap 10, 16-pixel font gives 10 + (50-16)/2 = 27.
   */
  private void computeImagePositions() {
    ConfigStore conf = ConfigStore.getInstance();
    int[] inc = new int[] {
        instructionFont.getHeight(),
        2 * instructionFont.getHeight()
    };
    for (int i = 0; i < 2; i++) {
      // Index i pairs the one-line (0) or two-line (1) offset with one or two font heights.
      int spaceH = distToManOffsetFromTop[i] - roadSignImageTopGap;
      if (spaceH > inc[i]) {
        instructionTopPos[i] = roadSignImageTopGap
            + ((spaceH - inc[i]) / 2);
      } else {
        int[] configTopPos = conf.getIntArray("NavComp",
            "INSTRUCTION_TOP_POS");
        instructionTopPos[i] = configTopPos[i];
      }
    }
    for (int i = 0; i < 2; i++) {
      // Landscape measures each sign variant's height minus the shadow, with no top gap added.
      int spaceHLandscape = roadSignCenter[i].getHeight() - signShadowH;
      if (spaceHLandscape > inc[i]) {
        instructionTopPosLandscape[i] = ((spaceHLandscape - inc[i]) / 2);
      } else {
        int[] configTopPos = conf.getIntArray("NavComp",
            "INSTRUCTION_TOP_POS_LANDSCAPE");
        instructionTopPosLandscape[i] = configTopPos[i];
      }
    }
  }

  
  /**
   * The base class handles the release first, then the panel posts the command.
   */
  public void onPointerReleased(int width, int height) {
    super.onPointerReleased(width, height);
    // Every release posts the navigation command once both the map view and the command
    // are set.
    if ((mapView != null) && (navListener != null)) {
      mapView.postEvent(new CommandEvent(navListener));
    }
  }

}
