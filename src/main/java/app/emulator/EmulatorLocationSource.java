package app.emulator;

import app.lookup.ServerParams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Location source of the emulator: fixes arrive as UDP datagrams on the port given by the JAD
 * property UDP-GPS-Port (ServerParams.serverPort). Each datagram holds UTF strings: latitude,
 * longitude (degrees), heading, altitude (m), speed (m/s), fix type, three unused fields and a
 * valid flag ("1" = valid).
 */
public final class EmulatorLocationSource extends ThreadedLocationSource
  {
  private DatagramConnection connection = null;

  public EmulatorLocationSource()
    {
    }

  public final void run()
    {
    Datagram packet = null;
    while (packet == null)
      {
      try
        {
        connection = (DatagramConnection)Connector.open("datagram://:" + ServerParams.serverPort);
        packet = connection.newDatagram(1024);
        }
      catch (Exception e)
        {
        // the source this one replaces may still hold the port for a moment
        closeSource();
        if (!running || worker != Thread.currentThread())
          {
          return;
          }
        try
          {
          Thread.sleep(500);
          }
        catch (InterruptedException ignored)
          {
          }
        }
      }
    setStatus(1);
    // a failed receive, a stop or a newer worker ends the loop
    while (running && worker == Thread.currentThread())
      {
      try
        {
        packet.reset();
        packet.setLength(1024);
        connection.receive(packet);
        }
      catch (Throwable e)
        {
        break;
        }
      try
        {
        parse(packet.getData(), packet.getOffset(), packet.getLength());
        }
      catch (Throwable ignored)
        {
        // a bad datagram is dropped
        }
      }
    if (worker == Thread.currentThread())
      {
      running = false;
      closeSource();
      }
    }

  private void parse(byte[] data, int off, int len) throws Exception
    {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, off, len));
    String lat = in.readUTF();
    String lon = in.readUTF();
    String heading = in.readUTF();
    String alt = in.readUTF();
    String speed = in.readUTF();
    in.readUTF(); // fix type
    in.readUTF();
    in.readUTF();
    in.readUTF();
    String valid = in.readUTF();
    in.close();
    int latitude = toMicroDegrees(lat);
    int longitude = toMicroDegrees(lon);
    int course = (int)Double.parseDouble(heading.trim());
    if (course < 0)
      {
      course += 360;
      }
    int altitude = (int)Double.parseDouble(alt.trim());
    int tenths = (int)(Double.parseDouble(speed.trim()) * 10 + 0.5);
    boolean ok = (latitude != 0 || longitude != 0) && "1".equals(valid.trim());
    long now = System.currentTimeMillis();
    publish(ok, latitude, longitude, altitude, course, tenths, ok ? 8 : 0, (int)(now % 86400000L));
    }

  protected final void closeSource()
    {
    if (connection != null)
      {
      try
        {
        connection.close();
        }
      catch (Exception ignored)
        {
        }
      connection = null;
      }
    setStatus(0);
    }
  }
