package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** VirtualPreload started by MicroEmulator with the suite descriptor asks the device to open Param-Server. */
public class VirtualPreloadTest {

    private static final String OPEN = "MIDlet requests that the device handle the following URL: ";

    @Test
    public void opensTheServerAddressAndDestroysItself() throws Exception {
        String jad = System.getProperty("suite.jad", "target/suite.jad");
        final Vector log = new Vector();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.addElement(event.getMessage());
            }
        });
        Headless.main(new String[] {"--propertiesjad", jad, "midlet.VirtualPreload"});

        String opened = null;
        for (long end = System.currentTimeMillis() + 10000; opened == null && System.currentTimeMillis() < end;) {
            for (int i = 0; i < log.size(); i++) {
                String line = String.valueOf(log.elementAt(i));
                if (line.indexOf(OPEN) != -1) {
                    opened = line.substring(line.indexOf(OPEN) + OPEN.length());
                }
            }
            Thread.sleep(50);
        }
        assertEquals(property(jad, "Param-Server"), opened);
        assertTrue(log.contains("notifyDestroyed"));
    }

    private static String property(String jad, String name) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(jad));
        try {
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith(name + ":")) {
                    return line.substring(name.length() + 1).trim();
                }
            }
            return null;
        } finally {
            in.close();
        }
    }
}
