/*
 * Reads JSR-256 sensors for acceleration, battery charge, network field intensity and charger
 * state, and keeps the latest reading of each as a Counter. open maps family ids to the first
 * matching SensorInfo. start runs the connection loop on a new thread, which opens each found
 * sensor and registers this object as data listener. dataReceived then stores each new reading for
 * getCounter, and close removes the listeners and closes the connections.
 */
package inca.sensor;

import app.core.io.Counter;
import app.core.io.Cursor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class SensorMonitor implements Cursor, Runnable, DataListener
{
	/**
	 * types[i] is the family id requested for slot i. infos, connections and listeners use the
	 * same slot index.
	 */
	private int[] types;
	private SensorInfo[] infos;
	private SensorConnection[] connections;
	private Vector[] listeners;
	
	private boolean running;
	/**
	 * Indexed by family id: 0 acceleration, 1 battery charge, 2 network field intensity, 3 charger
	 * state. dataReceived and getCounter use the same numbering.
	 */
	private static String[] sensorNames = {"acceleration", "battery_charge", "network_field_intensity", "charger_state"};
	
	private boolean supported = false;
	/**
	 * Set from the polaris.emulator property. It makes acceleration data be read as double values
	 * instead of int values.
	 */
	private boolean emulated = false;
	
	private AccelerationReading acceleration = null;
	private Counter networkIntensity = null;
	private Counter batteryCharge = null;
	private Counter chargerState = null;
	
	
	/**
	 * Create a new SensorMonitor object
	 */
	public SensorMonitor()
	{
		String emulatorString = System.getProperty("polaris.emulator");
		// Only the exact string "true" enables emulation.
		if ((emulatorString != null) && (emulatorString.equals("true")))
		{
			emulated = true;
		}
		
		String version = System.getProperty("microedition.sensor.version");
        // Without the JSR-256 version property, open and start return at once and every
        // reading stays null.
        if (version == null || version.length() == 0)
        {
        	// JSR-256 is not supported
        	return;
        }
		
        supported = true;
	}
	
	
	/**
	 * Looks up the sensors for the given family ids
	 */
	public final void open(int[] families) 
	{
		if (!supported)
		{
			return;
		}
		
		// Resets running. The arrays below are rebuilt for the new set of families, so each call
		// starts with no connections.
		running = false;
		int familiesLength = families.length;
		
		infos = new SensorInfo[familiesLength];
		types = new int[familiesLength];
		
		SensorInfo[] matches;
		
		for(int i = 0; i < familiesLength; ++i) 
		{
			infos[i] = null;
			
			// Only the first sensor found for a quantity is used. A slot with no match stays null
			// and run skips it. A family id outside 0 to 3 throws ArrayIndexOutOfBoundsException.
			matches = SensorManager.findSensors(sensorNames[families[i]], null);
			
			if (matches != null && matches.length > 0)
			{
				infos[i] = matches[0];
			}
			
			types[i] = families[i];
		}
		
		listeners   = new Vector[familiesLength];
		connections = new SensorConnection[familiesLength];
	}
	
	
	public final void start() 
	{
		if (!supported)
		{
			return;
		}
		
		// Each call starts another thread. The running flag in run stops overlapping runs.
		Thread sensorMonitorThread = new Thread(this);
		sensorMonitorThread.start();
	}
	
	
	/**
	 * Finds the slot of the connection that sent data, builds a new Counter by that slot's family
	 * id, and stores it in the field getCounter returns. For ids 1 to 3, the field is replaced
	 * only when the first Data has at least one int value: a battery reading of 80 leaves
	 * batteryCharge holding 80.
	 */
	public void dataReceived(SensorConnection connection, Data[] data, boolean arg2) 
	{
	    int index = 0;
	    Counter result = null;
	    int ID;
	    for(; index < connections.length; ++index)
	    {
	    	if(connections[index] == connection) 
	    	{
	    		ID = types[index];
	    		switch(ID) 
	    		{
	    			case 0:
	                {
                		// A fresh reading replaces the stored acceleration on every callback, even
                		// when no channel carries values.
                		AccelerationReading accel = new AccelerationReading();	
                		for (int i = 0, k = data.length; i < k; ++i)
	                	{
	                		ChannelInfo channelInfo = data[i].getChannelInfo();
	                		if ((emulated && data[i].getDoubleValues() != null) || data[i].getIntValues() != null) 
	                		{
	                			// the axis values are read but not kept
	                			if (emulated)
	                			{
	                				data[i].getDoubleValues();
	                			} 
	                			else
	                			{
	                				data[i].getIntValues();
	                			}
	                			
	                			if (!channelInfo.getName().equals("axis_x") && !channelInfo.getName().equals("axis_y"))
	                			{
	                				channelInfo.getName().equals("axis_z");
	                			}
	                		} 
	                	}
                		acceleration = accel;
                		result = acceleration;
	                }
	        		break;
	    			case 3: 
	                {
	                	result = new Counter();
	                	if (data.length > 0 && data[0].getIntValues().length > 0)
	                	{
	                		result.setValue(data[0].getIntValues()[0]);
	                		
		                	chargerState = result;
	                	}
	                }
	        		break;
	    			case 2:
	                {
	                	result = new Counter();
	                	
	                	if (data.length > 0 && data[0].getIntValues().length > 0)
	                	{
	                		result.setValue(data[0].getIntValues()[0]);
		                	
	                		networkIntensity = result;
	                	}
	                }
	        		break;
	        		
	    			case 1:
	                {
	                	result = new Counter();
	                	
	                	if (data.length > 0 && data[0].getIntValues().length > 0)
	                	{
	                		result.setValue(data[0].getIntValues()[0]);
	                		
		                	batteryCharge = result;
	                	}
	                }
	        		break;
	        	}
	            break;
	    	}
	    }
	    
	    if(listeners != null && listeners[index] != null && ! listeners[index].isEmpty() && result != null) 
	    {
	    	for(Enumeration e = listeners[index].elements(); e.hasMoreElements(); ) 
	    	{
	    		e.nextElement();
	    	}
	    }
	}
	
	
	/**
	 * Returns the last reading for a family id from 0 to 3. It returns null before the first
	 * reading, when sensors are unsupported, or for any other id.
	 */
	final public Counter getCounter(int type)
	{
		Counter result = null;
		
		switch (type)
		{
			case 0:
				result = acceleration;
				break;
				
			case 1:
				result = batteryCharge;
				break;
				
			case 2:
				result = networkIntensity;
				break;
				
			case 3:
				result = chargerState;
				break;
		}
		
		return result;
	}
	
	
	/**
	 * Opens a connection to every configured sensor that has none yet
	 */
	public void run() 
	{
		int i = 0;
		
		// Prevents overlapping runs. running is cleared in finally, so a later start can retry.
		synchronized (this)
		{
			if (running || (infos == null) || (connections == null))
			{
				return;
			}
			running = true;
		}
		
		int length = connections.length; 
		
		try 
		{
			// An IOException on one sensor ends the loop, so later slots wait for the next start.
			for(i = 0; i < length; ++i) 
			{
				if(infos[i] != null && connections[i] == null) 
				{
					connections[i] = (SensorConnection)Connector.open(infos[i].getUrl());
					
					new StringBuffer().append("sensor created for sensor ID: ").append(i).toString();
					
					// With a buffer size of 3, the platform collects three values per channel
					// before each dataReceived call.
					connections[i].setDataListener(this, 3);
				}
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			new StringBuffer().append("error in creating sensoor connection:").append(e.getMessage()).append(" , for is:").append(i).toString();
		} 
		finally 
		{
			synchronized (this)
			{
				running = false;
			}
		}
	}
	
	
	/**
	 * Does nothing before open. Slots that close without error are set to null, so a later start
	 * reopens them.
	 */
	public final void close() 
	{
		if(connections == null) 
			return;
		for(int i = 0,k=connections.length; i < k; i++) 
		{
			if(connections[i] != null) 
			{
				// The listener is removed before closing, so no callback arrives for a closed
				// slot.
				connections[i].removeDataListener();
				
				try 
				{
					((Connection)connections[i]).close();
					connections[i] = null;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					new StringBuffer().append("error while closing connection for sensor id:").append(i).toString();
				}
			}
		}
	}
}
