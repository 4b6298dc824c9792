/*
 * Stand-in for the JSR-120 "sms://" connection on the emulator. MicroEmulator's Connector
 * resolves a URL scheme to the class org.microemu.cldc.<scheme>.Connection and calls its
 * openConnection(url, mode, timeouts), so Connector.open("sms://...") lands here. No network is
 * reached: a sent text message is logged to System.out as one line (address and text, line
 * breaks shown as \n) and, when its address names a port on which a server connection
 * (sms://:<port>) of this JVM listens, delivered there with the sender address "sms://" + the
 * system property stub.sms.number (default 5550100).
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    private static final String PREFIX = "sms://";

    /** Port (Integer) to the server connection listening on it. */
    private static final Hashtable listening = new Hashtable();

    /** The URL opened; for a client it is the default address of new messages. */
    private final String url;
    /** The port listened on, -1 for a client connection. */
    private final int port;
    private final Vector inbox = new Vector();
    private boolean closed;

    /** The instance the emulator's Connector creates to open connections. */
    public Connection()
    {
        url = null;
        port = -1;
    }

    private Connection(String url, int port)
    {
        this.url = url;
        this.port = port;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        if (name.startsWith(PREFIX + ":"))
        {
            int port = Integer.parseInt(name.substring(PREFIX.length() + 1));
            Connection server = new Connection(name, port);
            synchronized (listening)
            {
                if (listening.containsKey(new Integer(port)))
                {
                    throw new IOException("sms port " + port + " is already in use");
                }
                listening.put(new Integer(port), server);
            }
            return server;
        }
        // A client's address is a phone number ('+' then digits), as JSR-120 asks; else the URL is invalid.
        int end = name.indexOf(':', PREFIX.length());
        String number = name.substring(PREFIX.length(), end < 0 ? name.length() : end);
        if (number.startsWith("+"))
        {
            number = number.substring(1);
        }
        for (int i = 0; i <= number.length(); i++)
        {
            if (i == number.length() ? i == 0 : !Character.isDigit(number.charAt(i)))
            {
                throw new IllegalArgumentException("invalid phone number: " + name);
            }
        }
        return new Connection(name, -1);
    }

    public Message newMessage(String type)
    {
        return newMessage(type, port < 0 ? url : null);
    }

    public Message newMessage(String type, String address)
    {
        if (!TEXT_MESSAGE.equals(type))
        {
            throw new IllegalArgumentException("only text messages are emulated: " + type);
        }
        return new Text(address, null);
    }

    public void send(Message msg) throws IOException
    {
        if (closed)
        {
            throw new IOException("connection closed");
        }
        String address = msg.getAddress();
        if (address == null)
        {
            throw new IllegalArgumentException("message has no address");
        }
        String text = ((TextMessage) msg).getPayloadText();
        StringBuffer line = new StringBuffer("SMS to ").append(address).append(": ");
        for (int i = 0; text != null && i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                line.append("\\n");
            }
            else
            {
                line.append(c);
            }
        }
        System.out.println(line.toString());

        int colon = address.indexOf(':', PREFIX.length());
        if (colon >= 0)
        {
            Connection target;
            synchronized (listening)
            {
                target = (Connection) listening.get(Integer.valueOf(address.substring(colon + 1)));
            }
            if (target != null)
            {
                target.deliver(new Text(PREFIX + System.getProperty("stub.sms.number", "5550100"), text));
            }
        }
    }

    /**
     * Blocks until a message arrives on this server connection; closing it ends the wait with an
     * InterruptedIOException.
     */
    public Message receive() throws IOException
    {
        if (port < 0)
        {
            throw new IOException("receive needs a server connection (sms://:<port>)");
        }
        synchronized (inbox)
        {
            while (inbox.isEmpty() && !closed)
            {
                try
                {
                    inbox.wait();
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException("receive interrupted");
                }
            }
            if (closed)
            {
                throw new InterruptedIOException("connection closed");
            }
            Message message = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }
    }

    public void close() throws IOException
    {
        synchronized (inbox)
        {
            closed = true;
            inbox.notifyAll();
        }
        if (port >= 0)
        {
            synchronized (listening)
            {
                if (listening.get(new Integer(port)) == this)
                {
                    listening.remove(new Integer(port));
                }
            }
        }
    }

    private void deliver(Message message)
    {
        synchronized (inbox)
        {
            inbox.addElement(message);
            inbox.notifyAll();
        }
    }

    private static final class Text implements TextMessage
    {
        private String address;
        private String text;

        Text(String address, String text)
        {
            this.address = address;
            this.text = text;
        }

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        public String getPayloadText()
        {
            return text;
        }

        public void setPayloadText(String data)
        {
            text = data;
        }
    }
}
