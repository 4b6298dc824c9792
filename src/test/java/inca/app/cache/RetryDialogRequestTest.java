package inca.app.cache;

import static org.junit.Assert.assertEquals;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;

import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The retry dialog of a failed request (event 1): after an earlier failure was retried and
 * answered, a later failure's dialog retries the later request and hands its answers to the
 * later request's writer.
 */
public class RetryDialogRequestTest
{
    private static final class Request extends ServerMessage
    {
        public byte getTypeCode() { return 22; }
        public byte getVersion() { return 1; }
        public boolean writeTo(DataOutputStream dos) { return true; }
    }

    private static final class Answers implements Writer
    {
        int count;
        public void onError(ServerMessage msg, byte type, String param) { }
        public boolean onResponse(ServerMessage msg, byte code, byte[] data) { count++; return true; }
        public void onAck(ServerMessage msg, boolean flag) { }
        public void onComplete(ServerMessage msg) { }
    }

    @Test(timeout = 60000)
    public void laterFailureRetriesTheLaterRequest() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        // the toolkit without a host display: it only records the screen it shows
        Object device = EmulatedDevice.recordingToolkit();
        ApiCallbacks callbacks = new ApiCallbacks(new PolarisApp(EmulatedDevice.inertContext()));
        Field listener = ApiCallbacks.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ApiRequestListener.retryCount = 0;
        Answers first = new Answers();
        Answers second = new Answers();

        try
        {
            callbacks.onEvent(1, new Object[] {new Request(), first});
            // the retried first request is answered
            ((Writer) listener.get(callbacks)).onResponse(null, (byte) 0, new byte[0]);
            callbacks.onEvent(1, new Object[] {new Request(), second});
            ((Writer) listener.get(callbacks)).onResponse(null, (byte) 0, new byte[0]);
        }
        finally
        {
            EmulatedDevice.putToolkit(device);
        }

        assertEquals(1, first.count);
        assertEquals(1, second.count);
    }
}
