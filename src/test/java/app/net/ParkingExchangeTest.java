package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.data.Language;
import inca.app.resources.AppConfigProvider;
import inca.connection.PositionEngine;
import inca.parking.model.ParkingManager;
import inca.parking.model.ResultCallback;
import inca.parking.model.Vehicle;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Parking through ParkingManager against the server stand-in: the widget's opening request (0)
 * brings the disclaimer, cities with their zones and the vehicles; activating a vehicle in a zone
 * (1) is refused as unpaid, which the manager reports as the error reply (3) with its text.
 */
public class ParkingExchangeTest extends StandInTest
{
    @Test(timeout = 30000)
    public void openingBringsCitiesAndVehiclesAndActivationIsRefused() throws Exception
    {
        EmulatedDevice.install();
        Context context = defaultContext();
        new PolarisApp(context);
        // The language the start chose, with its two input languages.
        Language language = new Language();
        language.firstLanguage = "enuk";
        language.secondLanguage = "fr";
        AppConfigProvider.getInstance().getLanguages().current = language;
        startDispatcher(null);

        final BlockingQueue<Integer> results = new ArrayBlockingQueue<Integer>(4);
        ResultCallback callback = new ResultCallback() {
            public void onResult(int resultCode)
            {
                results.add(resultCode);
            }
        };
        ParkingManager parking = ParkingManager.getInstance();
        parking.setConnection(new PositionEngine(context));
        parking.setProjectName("me");
        parking.sendRequest(callback, 0);
        assertEquals(Integer.valueOf(0), results.poll(10, TimeUnit.SECONDS));
        assertTrue(parking.getDisclaimer().length() > 0);
        assertEquals(1, parking.getCities().size());
        assertEquals(2, parking.getVehicles().size());
        // the activation screen shows the plate as XX-XXX-XX
        assertEquals(9, ((Vehicle) parking.getVehicles().elementAt(0)).getFormattedPlateNumber().length());

        parking.selectCity(0);
        parking.selectZone(1);
        parking.selectVehicle(0);
        parking.sendRequest(callback, 1);
        assertEquals(Integer.valueOf(3), results.poll(10, TimeUnit.SECONDS));
        assertTrue(parking.getError(), parking.getError().endsWith(parking.getSelectedVehicle().getPlateNumber()));
    }
}
