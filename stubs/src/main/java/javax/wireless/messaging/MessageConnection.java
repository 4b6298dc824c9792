/*
 * Stand-in for JSR-120 javax.wireless.messaging on the emulator: a connection opened with
 * Connector.open("sms://<number>[:<port>]") (client, sends) or Connector.open("sms://:<port>")
 * (server, receives on that port); the emulator resolves the "sms:" scheme to
 * org.microemu.cldc.sms.Connection, which logs what is sent and delivers it within the JVM.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    public static final String TEXT_MESSAGE = "text";

    public Message newMessage(String type);

    public Message newMessage(String type, String address);

    public void send(Message msg) throws IOException;

    public Message receive() throws IOException;
}
