package inca.app.gui.touch.screens.pango;

import static org.junit.Assert.assertEquals;

import app.core.io.Context;
import app.lookup.BitmapCache;
import app.lookup.ServerParams;
import app.ui.ModeTextField;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.parking.model.ParkingManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A parking session as the activation screen (574) takes its replies: billing is unpaid in every
 * run, so the paid replies (activated, then stopped) are written here, in the reply layout the
 * manager reads. The session screen (572) shows the activation, then the stop.
 */
public class ParkingSessionTest
{
    /** One parking reply: strings, no binaries, arrays. */
    private static byte[] reply(String[] strings, String key, String[] array) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(strings.length / 2);
        for (String s : strings)
        {
            out.writeUTF(s);
        }
        out.writeShort(0);
        out.writeShort(1);
        out.writeUTF(key);
        out.writeInt(array.length);
        for (String s : array)
        {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    @Test(timeout = 60000)
    public void paidSessionShowsItsResultThenItsStop() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        // the toolkit without a host display: it only records the screen it shows
        Object device = EmulatedDevice.recordingToolkit();
        try
        {
            runSession();
        }
        finally
        {
            EmulatedDevice.putToolkit(device);
        }
    }

    private void runSession() throws Exception
    {
        BitmapCache.init(null);
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        PolarisApp app = new PolarisApp(context);
        app.addToCenter(ServerParams.serverAddress, new inca.app.ScreenFactory());
        ParkingManager parking = ParkingManager.getInstance();
        Field listener = ParkingManager.class.getDeclaredField("listener");
        listener.setAccessible(true);

        // the widget's opening reply: one city with one zone, one vehicle
        parking.onResponse(null, (byte) 29, reply(new String[] {"response_type", "0"}, "vehicles",
            new String[] {"1234567", "false", "false", "Leeds", "", "", "", ""}));
        parking.onResponse(null, (byte) 29, reply(new String[] {"response_type", "0"}, "cities",
            new String[] {"Leeds", "1", "Leeds A", "101"}));
        parking.selectCity(0);
        parking.selectZone(0);
        parking.selectVehicle(0);
        ParkingActivationScreen activation = (ParkingActivationScreen) app.getScreen(574);

        listener.set(parking, activation);
        parking.onResponse(null, (byte) 29, reply(new String[] {"response_type", "1"}, "activate_result",
            new String[] {"Leeds", "Leeds A", "2", "14:30"}));
        PangoParkingSessionScreen session = (PangoParkingSessionScreen) ScreenStack.getCurrent();
        assertEquals(572, session.getScreenId());
        Field mode = PangoParkingSessionScreen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        assertEquals(1, mode.getInt(session));

        listener.set(parking, activation);
        parking.onResponse(null, (byte) 29, reply(new String[] {"response_type", "2"}, "deactivate_result",
            new String[] {"1", "45", "3.20"}));
        assertEquals(2, mode.getInt(ScreenStack.getCurrent()));
    }
}
