/*
 * Stand-in for the JSR-256 "sensor:" connection on the emulator. MicroEmulator's Connector
 * resolves a URL scheme to the class org.microemu.cldc.<scheme>.Connection and calls its
 * openConnection(url, mode, timeouts), so Connector.open("sensor:<quantity>[;contextType=...]")
 * lands here. The connection samples the emulated sensor's property (see
 * javax.microedition.sensor.SensorManager) every stub.sensor.period ms and hands each full buffer
 * to the data listener on a background thread.
 */
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection
{
    private final SensorInfo info;
    /** The thread filling buffers for the current listener; null when there is none. */
    private volatile Thread sampler;

    /** The instance the emulator's Connector creates to open connections. */
    public Connection()
    {
        info = null;
    }

    private Connection(SensorInfo info)
    {
        this.info = info;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        String quantity = name.substring(name.indexOf(':') + 1);
        String contextType = null;
        int semicolon = quantity.indexOf(';');
        if (semicolon >= 0)
        {
            String params = quantity.substring(semicolon) + ";";
            quantity = quantity.substring(0, semicolon);
            int at = params.indexOf(";contextType=");
            if (at >= 0)
            {
                at += ";contextType=".length();
                contextType = params.substring(at, params.indexOf(';', at));
            }
        }
        SensorInfo[] found = SensorManager.findSensors(quantity, contextType);
        if (found.length == 0)
        {
            throw new ConnectionNotFoundException("no sensor for " + name);
        }
        return new Connection(found[0]);
    }

    /**
     * Replaces the listener; it gets one Data per channel holding bufferSize samples.
     */
    public void setDataListener(final DataListener listener, final int bufferSize)
    {
        final ChannelInfo[] channels = info.getChannelInfos();
        Thread thread = new Thread("sensor " + info.getQuantity())
        {
            public void run()
            {
                while (sampler == this)
                {
                    double[][] samples = new double[channels.length][bufferSize];
                    for (int k = 0; k < bufferSize; k++)
                    {
                        if (k > 0 && !pause(this))
                        {
                            return;
                        }
                        sample(samples, k);
                    }
                    Data[] data = new Data[channels.length];
                    for (int c = 0; c < channels.length; c++)
                    {
                        data[c] = new Values(channels[c], samples[c]);
                    }
                    listener.dataReceived(Connection.this, data, false);
                    if (!pause(this))
                    {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        sampler = thread;
        thread.start();
    }

    public void removeDataListener()
    {
        sampler = null;
    }

    public void close() throws IOException
    {
        removeDataListener();
    }

    /**
     * Waits one sampling period; false when the thread is no longer the sampler.
     */
    private boolean pause(Thread thread)
    {
        long period = 1000;
        String value = System.getProperty("stub.sensor.period");
        if (value != null)
        {
            try
            {
                period = Long.parseLong(value.trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        try
        {
            Thread.sleep(period);
        }
        catch (InterruptedException e)
        {
            return false;
        }
        return sampler == thread;
    }

    /**
     * Puts the current reading (comma separated, one value per channel; missing ones are 0) into
     * slot k of each channel.
     */
    private void sample(double[][] samples, int k)
    {
        String reading = System.getProperty("stub.sensor." + info.getQuantity(), "");
        int start = 0;
        for (int c = 0; c < samples.length && start <= reading.length(); c++)
        {
            int end = reading.indexOf(',', start);
            if (end < 0)
            {
                end = reading.length();
            }
            try
            {
                samples[c][k] = Double.parseDouble(reading.substring(start, end).trim());
            }
            catch (NumberFormatException e)
            {
            }
            start = end + 1;
        }
    }

    /**
     * The samples of one channel, given out in the channel's data type.
     */
    private static final class Values implements Data
    {
        private final ChannelInfo channel;
        private final double[] samples;

        Values(ChannelInfo channel, double[] samples)
        {
            this.channel = channel;
            this.samples = samples;
        }

        public ChannelInfo getChannelInfo()
        {
            return channel;
        }

        public double[] getDoubleValues()
        {
            if (channel.getDataType() != ChannelInfo.TYPE_DOUBLE)
            {
                throw new IllegalStateException("channel " + channel.getName() + " is not of type double");
            }
            return samples;
        }

        public int[] getIntValues()
        {
            if (channel.getDataType() != ChannelInfo.TYPE_INT)
            {
                throw new IllegalStateException("channel " + channel.getName() + " is not of type int");
            }
            int[] values = new int[samples.length];
            for (int i = 0; i < values.length; i++)
            {
                values[i] = (int) Math.round(samples[i]);
            }
            return values;
        }
    }
}
