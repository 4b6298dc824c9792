package inca.app.gui.itinerary;

import static org.junit.Assert.assertEquals;

import app.text.font.BitmapFontBase;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.FontBase;

import org.junit.Test;

/**
 * An itinerary row's text comes marked for the rich font (RouteModel, BitmapFontBase.normalizeName):
 * the row's font reads the marker, so the row measures (and draws) the text alone, no box before it.
 */
public class MarkedRowTextTest {
    @Test
    public void theRowsFontTakesTheMarker() throws Exception {
        EmulatedDevice.loadGuidanceStart();
        FontBase font = new ItineraryPanel().text.getStyle().getFont();
        String text = "In 470yd, turn onto Street 38";

        assertEquals(font.stringWidth(text), font.stringWidth(BitmapFontBase.normalizeName(text)));
    }
}
