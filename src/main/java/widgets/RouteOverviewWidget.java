package widgets;

import app.lookup.DistanceFormat;
import app.lookup.BitmapCache;
import app.lookup.StringTable;

import app.ui.widget.text.ArrayGuard;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.style.Style;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.model.ListModel;
import app.ui.layout.Widget;
import app.text.font.BitmapFontBase;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.connection.Packet;
import app.route.TrafficInfo;

import java.util.Hashtable;
import java.util.Vector;

public class RouteOverviewWidget extends Widget implements ActionHandler {
    private boolean showOnRight;
    private static BitmapFontBase dataFont;
    private static BitmapFontBase unitFont;
    private ToolkitImage barImage = BitmapCache.loadBitmap("/i/widgets/routeoverview/ro_bar.png");
    private int barStartY;
    private int barEndY;
    private int barHeight;

    private ListModel segmentSource;
    private PolarisApp widgetData;
    private boolean routeActive;

    private String key;
    private ToolkitImage iconEnabled;
    private ToolkitImage iconDisabled;
    private String valueText;

    private boolean metricUnits;

    private String dataText = "";
    private String unitText = "";
    private int margin;
    private int[] boxPadding;
    
    private int maxValue;
    private int currentValue = -1;
    private int scaleLength;
    
    private ToolkitImage topImage;
    private ToolkitImage middleImage;
    private ToolkitImage bottomImage;
    private ToolkitImage carImage;
    private ToolkitImage[] trafficImages = new ToolkitImage[2];
    private ToolkitImage[] trafficTopImages = new ToolkitImage[2];
    // Per segment: start, end and traffic level index
    private int[][] trafficSegments = new int[0][0];
    private boolean dayMode = true;

    public final boolean loadProperties(Object data, Hashtable properties) {
        ConfigStore config = ConfigStore.getInstance();
        barStartY = config.getInt("RouteOverviewWidget", "BAR_Y_START");
        barEndY = config.getInt("RouteOverviewWidget", "BAR_Y_END");
        showOnRight = config.getBoolean("RouteOverviewWidget", "SHOW_WIDJET_ON_RIGHT");
        barHeight = barEndY - barStartY;
        margin = config.getInt("RouteOverviewWidget", "margin");
        boxPadding = config.getIntArray("RouteOverviewWidget", "boxPadding");
        widgetData = (PolarisApp) data;
        key = StringTable.get(88);
        String iconBase = "/i/carousel/carousel_common/ro_cicon";
        iconEnabled = loadImage((new StringBuffer()).append(iconBase).append(".png").toString(), true);
        iconDisabled = loadImage((new StringBuffer()).append(iconBase).append("_dis.png").toString(), true);
        metricUnits = AppSettings.isDisplayModeDay();

        BitmapFontBase font = BitmapFontBase.getFont("size=exsmall,style=rich");
        setStyle(font);
        routeActive = isRightToLeft();
        return true;
    }

    public final void onTransitionStart() {
        segmentSource = widgetData.core.settings.trafficService.getEvents();
        setPressed(dayMode);
        if (segmentSource != null) {
            refreshTrafficSegments();
            segmentSource.addListener(this);
        }
    }
    
    public final void onSlideComplete() {
        topImage = null;
        middleImage = null;
        bottomImage = null;
        carImage = null;
        for (int i = 0; i < 2; ++i) {
            trafficImages[i] = null;
            trafficTopImages[i] = null;
        }
        if (segmentSource != null) {
            segmentSource.removeListener(this);
        }
        segmentSource = null;
    }

    public final void paint(Surface canvas) {
        if (maxValue > 0) {
            int x = getX();
            int y = getY();
            int textHeight = Math.max(unitFont.getTextHeight(), RouteOverviewWidget.dataFont.getTextHeight());
            // Scale length rounded down to a whole number of middle tiles
            scaleLength = getHeight() - topImage.getHeight() - bottomImage.getHeight() - textHeight;
            scaleLength /= middleImage.getHeight();
            scaleLength *= middleImage.getHeight();
            int dataWidth = RouteOverviewWidget.dataFont.getStringWidth(dataText);
            int unitWidth = unitFont.getStringWidth(unitText);
            
            Style insets = getInsets();
            canvas.setFill(insets.getForeground());
            int textX = x + boxPadding[2] + margin + (middleImage.getWidth() - unitWidth - dataWidth) / 2;
            if (showOnRight) {
                textX -= routeActive ? RouteOverviewWidget.dataFont.getStringWidth(dataText) >> 1 : unitFont.getStringWidth(unitText) >> 1;
            }
            canvas.drawRect(textX - boxPadding[2], y - boxPadding[0], unitWidth + dataWidth + boxPadding[2] + boxPadding[3], textHeight + boxPadding[0] + boxPadding[1]);
            canvas.setFill(insets.getBackground());
            int unitY = y + (RouteOverviewWidget.dataFont.getAscent() - unitFont.getAscent());
            drawText(canvas, RouteOverviewWidget.dataFont, dataText, isRightToLeft() ? textX + unitWidth : textX, y + boxPadding[0]);
            drawText(canvas, unitFont, unitText, isRightToLeft() ? textX : textX + dataWidth, unitY + boxPadding[0]);
            y += textHeight;
            canvas.drawImage(topImage, x, y);
            int scaleY = (y += topImage.getHeight());
            
            while (y < scaleLength + scaleY) {
                canvas.drawImage(middleImage, x, y);
                y += middleImage.getHeight();
            }
            
            canvas.drawImage(bottomImage, x, y);
            
            if (currentValue != -1) {
                int trafficY;
                int segmentHeight;
                if (trafficSegments != null) {
                    for (trafficY = 0; trafficY < trafficSegments.length; ++trafficY) {
                        int value = maxValue - trafficSegments[trafficY][0];
                        int top = maxValue - trafficSegments[trafficY][1];
                        if (value < top) {
                            int celerity = trafficSegments[trafficY][2];

                            if ((celerity >= 2)) {
                                celerity = 1;
                            }
                            y = scaleLength * (maxValue - value) / maxValue;
                            segmentHeight = scaleLength * (maxValue - top) / maxValue;
                            canvas.drawImage(trafficTopImages[celerity], x, scaleY + segmentHeight);
                            segmentHeight += trafficTopImages[celerity].getHeight();
                            int fillHeight = trafficImages[celerity].getHeight();

                            while (segmentHeight < y) {
                                canvas.drawImage(trafficImages[celerity], x, scaleY + segmentHeight);
                                segmentHeight += fillHeight;
                            }
                        }
                    }
                }
                
                int carY = scaleY + scaleLength * currentValue / maxValue - carImage.getHeight() / 2;
                canvas.drawImage(carImage, x, carY);
            }
        }
    }
    
    private static void drawText(Surface canvas, BitmapFontBase font, String text, int x, int y) {
        canvas.setFont(font);
        canvas.drawString(text, x, y);
    }

    private void refreshTrafficSegments() {
        if (segmentSource != null) {
            int size = segmentSource.size();
            trafficSegments = new int[size][];
            
            for (int i = 0; i < size; ++i) {
                TrafficInfo segment = (TrafficInfo) segmentSource.getItem(i);
                trafficSegments[i] = new int[3];
                trafficSegments[i][0] = segment.x;
                trafficSegments[i][1] = segment.y;
                trafficSegments[i][2] = segment.delayMinutes < 2 ? 1 : 0;
            }
        }
    }

    public final Dimension getSize() {
        int dataWidth = RouteOverviewWidget.dataFont.getStringWidth(dataText);
        int unitWidth = unitFont.getStringWidth(unitText);
        int overviewWidth = margin + dataWidth + unitWidth + boxPadding[2] + boxPadding[3];
        return new Dimension(Math.max(topImage.getWidth(), overviewWidth), manager.getHeight());
    }

    public final void onItemsChanged(int oldRemaining, int newRemaining) {
        refreshTrafficSegments();
    }

    public final void onData(Object data) {
        int max = widgetData.sessionController.mainChannel.getDistanceRemaining();
        Packet packet = (Packet) data;
        int newRemaining = packet.getCount();
        if (max < newRemaining) {
            max = newRemaining;
        }
        maxValue = max;
        currentValue = newRemaining;
        if (currentValue != -1) {
            dataText = DistanceFormat.formatDistance(metricUnits, newRemaining, (byte) 0,
                    '\u0000', false);
            String unitSuffix = DistanceFormat.formatDistanceUnit(metricUnits,
                    newRemaining, (byte) 1);
            valueText = BitmapFontBase.normalizeName((new StringBuffer()).append("<b>")
                    .append(dataText).append("</b>").append(unitSuffix).toString());
            unitText = ArrayGuard.wrap(unitSuffix);
            markMeasured(true);
            repaint();
        }
    }

    public final void onDetach() {}

    public final void onLayoutChanged(Surface canvas, boolean visible, Bounds bounds) {
        if (visible) {
            int oldClipX = canvas.getClipX();
            int oldClipY = canvas.getClipY();
            int oldClipWidth = canvas.getClipWidth();
            int oldClipHeight = canvas.getClipHeight();
            
            int barHeight = 0;
            if (maxValue > 0 && currentValue != -1) {
                barHeight = this.barHeight * (maxValue - currentValue) / maxValue;
            }
            
            canvas.fillRect(bounds.getX(), bounds.getY() + barStartY + (this.barHeight - barHeight), bounds.getWidth(), barHeight);
            canvas.drawImage(barImage, bounds.getX(), bounds.getY());
            canvas.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }

    public final String getLabel() {
        return key;
    }

    public final ToolkitImage getNormalImage() {
        return iconEnabled;
    }

    public final ToolkitImage getSelectedImage() {
        return iconDisabled;
    }

    public final int getAnchor() {
        return showOnRight ? 20 : 12;
    }

    public final Vector getSelectionFrames() {
        return null;
    }

    public final String getDescription() {
        return valueText;
    }

    public final void setPressed(boolean dayMode) {
        this.dayMode = dayMode;
        ConfigStore config = ConfigStore.getInstance();
        if (dayMode) {
            setName("RouteOverviewWidget");
            dataFont = (BitmapFontBase) config.getObject("RouteOverviewWidget", "data");
            unitFont = (BitmapFontBase) config.getObject("RouteOverviewWidget", "unit");
            topImage = BitmapCache.loadBitmap("/i/widgets/routeoverview/ro_widget_top.png");
            middleImage = BitmapCache.loadBitmap("/i/widgets/routeoverview/ro_widget.png");
            bottomImage = BitmapCache.loadBitmap("/i/widgets/routeoverview/ro_widget_bottom.png");
            carImage = BitmapCache.loadBitmap("/i/widgets/routeoverview/ro_car.png");
            
            for (int i = 0; i < 2; ++i) {
                trafficImages[i] = BitmapCache.loadBitmap((new StringBuffer()).append("/i/widgets/routeoverview/ro_traffic_").append(i).append(".png").toString());
                trafficTopImages[i] = BitmapCache.loadBitmap((new StringBuffer()).append("/i/widgets/routeoverview/ro_traffic_top_").append(i).append(".png").toString());
            }
        } else {
            setName("RouteOverviewWidgetNight");
            dataFont = (BitmapFontBase) config.getObject("RouteOverviewWidgetNight", "data");
            unitFont = (BitmapFontBase) config.getObject("RouteOverviewWidgetNight", "unit");
            topImage = BitmapCache.loadBitmap("/i/widgets/routeoverview/ro_widget_top_night.png");
            middleImage = BitmapCache.loadBitmap("/i/widgets/routeoverview/ro_widget_night.png");
            bottomImage = BitmapCache.loadBitmap("/i/widgets/routeoverview/ro_widget_bottom_night.png");
            carImage = BitmapCache.loadBitmap("/i/widgets/routeoverview/ro_car_night.png");

            for (int i = 0; i < 2; ++i) {
                trafficImages[i] = BitmapCache.loadBitmap((new StringBuffer()).append("/i/widgets/routeoverview/ro_traffic_").append(i).append("_night").append(".png").toString());
                trafficTopImages[i] = BitmapCache.loadBitmap((new StringBuffer()).append("/i/widgets/routeoverview/ro_traffic_top_").append(i).append("_night").append(".png").toString());
            }
        }
    }
}
