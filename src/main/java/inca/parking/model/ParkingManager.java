/*
 * Singleton that builds parking requests, sends them through RequestDispatcher and keeps what the
 * server returns. Callers set the position engine and project name, pick a city, zone and vehicle
 * from lists that an earlier response filled, then call sendRequest with a request code.
 * buildRequest turns that code into string parameters of a ParkingRequest. Replies come back
 * through the Writer callbacks: onResponse parses them with ResponseParser, parseResponse copies
 * the recognized keys into fields, and the listener gets the response type, or 3 on failure.
 * Failures and acks call reset, which clears the state and drops the singleton.
 */
package inca.parking.model;

import app.core.cell.CellInfo;
import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.lookup.ServerParams;
import app.net.RequestDispatcher;

import app.ui.layout.ScreenStack;

import inca.connection.PositionEngine;
import inca.app.resources.AppConfigProvider;
import inca.parking.request.ParkingRequest;
import inca.parking.request.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Sends parking requests and keeps the parsed results.
 * 
 * Request codes for sendRequest(): 
 *  0: For registering
 *  1: For activateParking
 *  2: For deactivateParking
 *  4: for URL Click
 *  5: for phone call Click
 *  
 *  Result code 3 is passed to the callback on failure.
 */
public final class ParkingManager
implements Writer
{
  /**
   * reset sets this to null, so the next getInstance builds a new manager; code still holding the
   * old one sees its cleared state.
   */
  private static ParkingManager instance;
  private PositionEngine positionEngine = null;
  /**
   * Only the latest sendRequest caller is kept; a second request replaces the first listener.
   */
  private ResultCallback listener = null;
  
  /**
   * Must be set through selectVehicle before request codes 1 and 2, which read its plate and, for
   * code 2, its zone code.
   */
  private Vehicle selectedVehicle  = null; // used for deactivateParking
  /**
   * Index into cities; buildRequest leaves the zone code null unless this and selectedZoneIndex
   * are both in range.
   */
  private int selectedCityIndex = -2; // selected city for activateParking
  private int selectedZoneIndex = -2; // selected zone for activateParking

  private Vector cities = new Vector();
  private Vector vehicles = new Vector();

  private ActivationResult activationResult = null;
  private ParkingCharge deactivationResult = null;
  private String disclaimer = null;
  private int currentCityIndex = -1;
  private String serviceNumber = null;
  private String siteUrl = null;
  private String error = null;
  private String activationFee = null;
  private String projectName = null;
  
  private int serverStatus = -1;
  
  
  public static ParkingManager getInstance()
  {
    if (instance == null)
    {
      instance = new ParkingManager();
    }
    
    return instance;
  }
  
  protected ParkingManager()
  {
  }
  
  /**
   * After reset, getInstance returns a new manager whose positionEngine and projectName are null,
   * so setConnection and setProjectName must be called again before a register request.
   */
  public void reset()
  {
    listener = null;
    
    selectedVehicle  = null; // used for deactivateParking
    selectedCityIndex = -2; // selected city for activateParking
    selectedZoneIndex = -2; // selected zone for activateParking

    // New vectors are made instead of clearing the old ones, so lists returned earlier by
    // getCities or getVehicles keep their contents.
    cities = new Vector();
    vehicles = new Vector();

    activationResult = null;
    deactivationResult = null;
    disclaimer = null;
    currentCityIndex = -1;
    serviceNumber = null;
    siteUrl = null;
    error = null;
    activationFee = null;
    
    serverStatus = -1;
    projectName = null;
    
    instance = null;
  }
  
  public void setConnection(PositionEngine positionEngine)
  {
    this.positionEngine = positionEngine;
  }
  
  public void setProjectName(String projectName)
  {
    this.projectName = projectName;
  }
	
	public int getSelectedCityIndex()
	{
	  return selectedCityIndex;
	}
	
	public int getSelectedZoneIndex()
	{
	  return selectedZoneIndex;
	}
	
	/**
	 * Not range-checked here; buildRequest checks it against the selected city's zones when it
	 * builds request 1.
	 */
	public int selectZone(int selectedZoneIndex)
	{
	  this.selectedZoneIndex = selectedZoneIndex;
	  
	  return this.selectedZoneIndex;
	}
	
	public void selectCity(int selectedCityIndex)
	{
		this.selectedCityIndex = selectedCityIndex;
	}

	public Vector getVehicles()
	{
	  return vehicles;
	}
	
	public Vector getCities()
	{
	  return cities;
	}
	
	public ActivationResult getActivationResult()
	{
	  return activationResult;
	}
	
	public ParkingCharge getDeactivationResult()
	{
	  return deactivationResult;
	}
	
	public String getDisclaimer()
	{
	  return disclaimer;
	}
	
	public int getCurrentCityIndex()
	{
	  return currentCityIndex;
	}
	
	public String getServiceNumber()
	{
	  return serviceNumber;
	}
	
	public String getSiteUrl()
	{
	  return siteUrl;
	}
	
	public String getError()
	{
	  return error;
	}

	public String getActivationFee()
	{
	  return activationFee;
	}
	
	public int getServerStatus()
	{
	  return serverStatus;
	}

	public void setServerStatus(int serverStatus)
	{
	  this.serverStatus = serverStatus;
	}
	
  public void sendRequest(ResultCallback listener, int requestType)
  {
    // Saved before submit so that the reply callbacks, which can come later, find it.
    this.listener = listener;
    RequestDispatcher requestDispatcher  = RequestDispatcher.getInstance();
    
    // Every request uses the same name and type byte; the request code changes only the
    // parameters.
    ParkingRequest request = 
                        new ParkingRequest("pango",
                                           (byte) 1);
    request = buildRequest(requestType, request);
    
    requestDispatcher.submit(request, this);
  }

  private ParkingRequest buildRequest(int requestType, ParkingRequest request)
  {
    int index = -1;
    CityList cityList = null;
    Zone zone = null;
    String zoneCode = null;
    
    // Codes 4 and 5 both send request_type 3 and differ only in which click parameter is present;
    // a code not listed leaves the request without parameters.
    switch (requestType)
    {
      case 1:
        request.putParam("request_type", String.valueOf(1));

        // The city index is checked against cities and the zone index against that city's zones;
        // if either check fails, zoneCode stays null.
        index = getSelectedCityIndex();
        if (index >= 0 && index < cities.size())
        {
          cityList = (CityList) cities.elementAt(index);
          
          index = getSelectedZoneIndex();
          if (index >= 0 && index < cityList.getZones().size())
          {
            zone = cityList.getZone(index);
            zoneCode = zone.getZoneCode();
          }
        }
        request.putParam("zone_code", zoneCode);
        request.putParam("project_name", projectName);
        request.putParam("vehicle_plate", this.selectedVehicle.getPlateNumber());
        request.putParam("first_lang", AppConfigProvider.getInstance().getLanguages().current.firstLanguage);
        request.putParam("second_lang", AppConfigProvider.getInstance().getLanguages().current.secondLanguage);
        break;
      case 2:
        request.putParam("request_type", String.valueOf(2));
        // Deactivation takes the zone from the selected vehicle, not from the selected city and
        // zone indices.
        request.putParam("zone_code", this.selectedVehicle.getZoneCode());
        request.putParam("project_name", projectName);
        request.putParam("vehicle_plate", this.selectedVehicle.getPlateNumber());
        request.putParam("first_lang", AppConfigProvider.getInstance().getLanguages().current.firstLanguage);
        request.putParam("second_lang", AppConfigProvider.getInstance().getLanguages().current.secondLanguage);
        break;
      case 4:
        request.putParam("request_type", String.valueOf(3));
        request.putParam("url_click", "");
        break;
      case 5:
        request.putParam("request_type", String.valueOf(3));
        request.putParam("phone_call_click", "");
        break;
      case 0:
        request.putParam("request_type", String.valueOf(0));
        request.putParam("first_lang", AppConfigProvider.getInstance().getLanguages().current.firstLanguage);
        request.putParam("second_lang", AppConfigProvider.getInstance().getLanguages().current.secondLanguage);
        // positionEngine must have been set on this instance by setConnection.
        CellInfo cellInfo = positionEngine.getFix(30000);
        LocationItem loc = new LocationItem(cellInfo);
        request.putParam("latitude", String.valueOf(loc.latitude));
        request.putParam("longitude", String.valueOf(loc.longitude));
        request.putParam("project_name", projectName);
        break;
    }
    
    return request;
  }


  public void onComplete(ServerMessage message)
  {
  }

  /**
   * The listener gets 3; with no listener the overlay is hidden here instead. In both cases reset
   * then drops all state and the singleton.
   */
  public void onError(ServerMessage message, byte errorType, String errorMessage)
  {
    // informing caller of the failure
    if (listener != null)
    {
      listener.onResult(3);
    }
    else
    {
      ScreenStack.hideOverlay();
    }
    
    reset();
  }

  /**
   * An ack ends the exchange: state is cleared and the overlay hidden.
   */
  public void onAck(ServerMessage message, boolean rescheduled)
  {
    reset();
    ScreenStack.hideOverlay();
  }

  public boolean onResponse(ServerMessage message, byte responseType, byte[] messageBytes)
  {
    int response = -1;
    boolean success = true;
    
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(messageBytes));
    ResponseParser responseParser = new ResponseParser();
    // parse returns false on any read failure, including truncated data; keys read before the
    // failure are dropped along with the parser.
    success = responseParser.parse(dis);
    
    if (success)
    {
      // The listener gets the response_type value, or -1 if the response has none; on this path
      // the state is kept and the overlay is not touched.
      response = parseResponse(responseParser);

      if (listener != null)
      {
        listener.onResult(response);
      }
    }
    else
    {
      if (listener != null)
      {
        listener.onResult(3);        
      }

      // The listener is called before reset, so it can still read the state of the previous
      // exchange.
      reset();
      ScreenStack.hideOverlay();
    }
    
    return true;
  }

  public Vehicle getSelectedVehicle()
  {
    return selectedVehicle;
  }

  public void selectVehicle(int index)
  {
    // An index out of range leaves the previous selection unchanged.
    if (index >= 0 && index < vehicles.size())
    {
      this.selectedVehicle = (Vehicle) vehicles.elementAt(index);
    }
  }
  
  /*
   * Parses the response and stores its values. Returns the response type,
   * or -1 if the response has none.
   */
  private int parseResponse(ResponseParser responseParser)
  {
    // Only fields whose keys appear are updated; the others keep values from earlier responses.
    int resultCode = -1;
    Enumeration keys = null;
    String key = null;
    
    // get response type
    keys = responseParser.getStrings().keys();
    while (keys.hasMoreElements())
    {
      key = (String) keys.nextElement();
      if (key.equalsIgnoreCase("response_type"))
      {
        // The lookup uses the key as the response spells it, so any letter case finds the value.
        String resultCodeStr = responseParser.getString(key);
        if (resultCodeStr != null)
        {
          resultCode = Integer.parseInt(resultCodeStr);
        }
      }

      if (key.equalsIgnoreCase("disclaimer"))
      {
        this.disclaimer = responseParser.getString(key);
      }
      else if (key.equalsIgnoreCase("site_url"))
      {
        this.siteUrl = responseParser.getString(key);
      }
      else if (key.equalsIgnoreCase("service_phone_number"))
      {
        this.serviceNumber = responseParser.getString(key);
      }
      else if (key.equalsIgnoreCase("current_city_index"))
      {
        this.currentCityIndex = Integer.parseInt(responseParser.getString(key));
      }
      else if (key.equalsIgnoreCase("error"))
      {
        this.error = responseParser.getString(key);
      }
      else if (key.equalsIgnoreCase("activation_fee"))
      {
        this.activationFee = responseParser.getString(key);
      }
    }
    
    keys = responseParser.getArrays().keys();
    while (keys.hasMoreElements())
    {
      key = (String) keys.nextElement();
      if (key.equalsIgnoreCase("cities"))
      {
        // The list is emptied in place and rebuilt, so references obtained from getCities see the
        // new contents.
        this.cities.removeAllElements();

        // each city: name, zone count, then a name/code pair per zone
        String[] cities = responseParser.getArray(key);
        int i;
        // Example: [A, 2, z1, c1, z2, c2, B, 0] gives city A with zones (z1,c1) and (z2,c2), then
        // city B with none. After each city, i rests on its last used entry, and the loop's i++
        // moves it to the next city name.
        for (i = 0; i + 1 < cities.length; i++)
        {
          CityList city = new CityList(cities[i++]);
          int totalZones = Integer.parseInt(cities[i]);
          // The count must fit in the entries left after it, at two per zone. With 8 entries and
          // the count at index 1, (8-1-1)>>1 allows at most 3 zones. A count that fails stops the
          // parse and keeps the cities already added.
          if (totalZones < 0 || totalZones > ((cities.length - i - 1) >> 1))
          {
            break;
          }
          Vector zones = new Vector(totalZones);
          // index is the position of the last zone code. Each pass reads one name/code pair and
          // moves i onto the code, so i ends on the city's last entry.
          int j, index = (i + (totalZones << 1));
          for (j = i + 1; j < index; j++)
          {
            zones.addElement(new Zone(cities[j++], cities[j]));
            i = j;
          }
          city.setZones(zones);
          
          this.cities.addElement(city);
        }
      }
      else if (key.equalsIgnoreCase("vehicles"))
      {
        parseVehicles(responseParser, key);
      }
      else if (key.equalsIgnoreCase("activate_result"))
      {
        // Any length other than 4 gives an all-empty result rather than partial fields.
        String[] activationResultStr = responseParser.getArray(key);
        
        if (activationResultStr.length != 4)
        {
          this.activationResult = new ActivationResult("", "", "", "");
        }
        else
        {
          this.activationResult = new ActivationResult(activationResultStr[0],
                                                       activationResultStr[1],
                                                       activationResultStr[2],
                                                       activationResultStr[3]);
        }
      }
      else if (key.equalsIgnoreCase("deactivate_result"))
      {
        String[] deactivationResultStr = responseParser.getArray(key);
        
        // The charge follows the same rule, with 3 fields.
        if (deactivationResultStr.length != 3)
        {
          this.deactivationResult = new ParkingCharge("", "", "");
        }
        else
        {
          this.deactivationResult = new ParkingCharge(deactivationResultStr[0],
                                                      deactivationResultStr[1],
                                                      deactivationResultStr[2]);

        }
      }  
    }
    
    return resultCode;
  }
  
  private void parseVehicles(ResponseParser responseParser, String key)
  {
    Vehicle vehicle = null;
    boolean haveSmsPackage = false;
    boolean parkingActive = false;
    String parkingEndTime = "";
    String parkingStartTime = "";
    String vehiclePlateNumber = "";
    String zoneCode = "";
    String zoneName = "";
    String cityName = "";
    
    // Cleared in place first, so a vehicles array replaces the whole list.
    this.vehicles.removeAllElements();
  
    // eight entries per vehicle
    String[] vehiclesStr = responseParser.getArray(key);
    
    // i + 7 < length makes sure a full group of 8 is left. The seven inner increments plus the
    // loop's i++ move exactly 8 entries, and a trailing partial group is ignored; 17 entries give
    // 2 vehicles.
    for (int i = 0; i + 7 < vehiclesStr.length; i++)
    {
      vehiclePlateNumber = vehiclesStr[i++];
      // Only the text "true", in any letter case, counts as true.
      haveSmsPackage = vehiclesStr[i++].equalsIgnoreCase("true"); 
      parkingActive = vehiclesStr[i++].equalsIgnoreCase("true");
      cityName = vehiclesStr[i++];
      zoneName = vehiclesStr[i++];
      zoneCode = vehiclesStr[i++];
      parkingStartTime = vehiclesStr[i++];
      parkingEndTime = vehiclesStr[i];
     
      vehicle = new Vehicle(vehiclePlateNumber,
                              parkingActive, 
                              haveSmsPackage, 
                              cityName, 
                              zoneName,
                              zoneCode,
                              parkingStartTime,
                              parkingEndTime);
      
      this.vehicles.addElement(vehicle);
    }
  }
}
