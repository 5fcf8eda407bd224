/*
 * An abstract station service that links exported devices to an MQTT broker through one gateway.
 * It switches on device and point export-marker mix-ins, attaches each usable device by publishing
 * to its attach topic, subscribes that device's topics, and publishes gateway state, device state
 * and point telemetry payloads. Subclasses supply the MQTT client, both mix-in types, the gateway
 * id and the message callback. Startup runs from started or atSteadyState into initGateway, which
 * creates the thread pool that the bulk actions queue their work on. markerMap, shared across
 * those threads, tracks attached markers by unescaped device name, and almost every operation
 * returns early while the service status is fault.
 */
package com.garmetec.mqttGateway;

import com.tridium.json.JSONObject;
import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.garmetec.mqttGateway.gcp.BGoogleMqttGateway;
import com.garmetec.mqttGateway.subscribe.BSubscribedTopic;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchema;
import com.tridiumx.jsonToolkit.outbound.schema.relative.BRelativeJsonSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BITable;
import javax.baja.driver.BDevice;
import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BUuid;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The annotations declare the slots that the generated block below implements. attach and detach
 * are hidden and take the marker to act on. The operator actions are flagged ASYNC and take no
 * argument.
 */
@NiagaraType
@NiagaraActions
(
	{
		@NiagaraAction(name = "attach", parameterType = "BDefaultDeviceExportMarker", defaultValue = "new BDefaultDeviceExportMarker()", flags = Flags.HIDDEN),
		@NiagaraAction(name = "detach", parameterType = "BDefaultDeviceExportMarker", defaultValue = "new BDefaultDeviceExportMarker()", flags = Flags.HIDDEN),
		@NiagaraAction(name = "initializeGateway", flags = Flags.HIDDEN),
		@NiagaraAction(name = "addPayloadSchema", flags = Flags.OPERATOR | Flags.ASYNC),
		@NiagaraAction(name = "attachAll", flags = Flags.OPERATOR | Flags.ASYNC),
		@NiagaraAction(name = "detachAll", flags = Flags.OPERATOR | Flags.ASYNC),
		@NiagaraAction(name = "publishGatewayState", flags = Flags.OPERATOR | Flags.ASYNC),
		@NiagaraAction(name = "publishDeviceState", flags = Flags.OPERATOR | Flags.ASYNC)
	}
)
@NiagaraProperty
(
	name = "udmiVersion",
	type = "String",
	defaultValue = "1.3.14",
	flags = Flags.READONLY | Flags.TRANSIENT | Flags.DEFAULT_ON_CLONE | Flags.NON_CRITICAL
)
public abstract class BDefaultMqttGateway
	extends BAbstractService
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.garmetec.mqttGateway.BDefaultMqttGateway(4032895650)1.0$ @*/

  //region Property "udmiVersion"

  /**
   * Slot for the {@code udmiVersion} property.
   * @see #getUdmiVersion
   * @see #setUdmiVersion
   */
  public static final Property udmiVersion = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.DEFAULT_ON_CLONE | Flags.NON_CRITICAL, "1.3.14", null);

  /**
   * Get the {@code udmiVersion} property.
   * @see #udmiVersion
   */
  public String getUdmiVersion() { return getString(udmiVersion); }

  /**
   * Set the {@code udmiVersion} property.
   * @see #udmiVersion
   */
  public void setUdmiVersion(String v) { setString(udmiVersion, v, null); }

  //endregion Property "udmiVersion"

  //region Action "attach"

  /**
   * Slot for the {@code attach} action.
   * @see #attach(BDefaultDeviceExportMarker parameter)
   */
  public static final Action attach = newAction(Flags.HIDDEN, new BDefaultDeviceExportMarker(), null);

  /**
   * Invoke the {@code attach} action.
   * @see #attach
   */
  public void attach(BDefaultDeviceExportMarker parameter) { invoke(attach, parameter, null); }

  //endregion Action "attach"

  //region Action "detach"

  /**
   * Slot for the {@code detach} action.
   * @see #detach(BDefaultDeviceExportMarker parameter)
   */
  public static final Action detach = newAction(Flags.HIDDEN, new BDefaultDeviceExportMarker(), null);

  /**
   * Invoke the {@code detach} action.
   * @see #detach
   */
  public void detach(BDefaultDeviceExportMarker parameter) { invoke(detach, parameter, null); }

  //endregion Action "detach"

  //region Action "initializeGateway"

  /**
   * Slot for the {@code initializeGateway} action.
   * @see #initializeGateway()
   */
  public static final Action initializeGateway = newAction(Flags.HIDDEN, null);

  /**
   * Invoke the {@code initializeGateway} action.
   * @see #initializeGateway
   */
  public void initializeGateway() { invoke(initializeGateway, null, null); }

  //endregion Action "initializeGateway"

  //region Action "addPayloadSchema"

  /**
   * Slot for the {@code addPayloadSchema} action.
   * @see #addPayloadSchema()
   */
  public static final Action addPayloadSchema = newAction(Flags.OPERATOR | Flags.ASYNC, null);

  /**
   * Invoke the {@code addPayloadSchema} action.
   * @see #addPayloadSchema
   */
  public void addPayloadSchema() { invoke(addPayloadSchema, null, null); }

  //endregion Action "addPayloadSchema"

  //region Action "attachAll"

  /**
   * Slot for the {@code attachAll} action.
   * @see #attachAll()
   */
  public static final Action attachAll = newAction(Flags.OPERATOR | Flags.ASYNC, null);

  /**
   * Invoke the {@code attachAll} action.
   * @see #attachAll
   */
  public void attachAll() { invoke(attachAll, null, null); }

  //endregion Action "attachAll"

  //region Action "detachAll"

  /**
   * Slot for the {@code detachAll} action.
   * @see #detachAll()
   */
  public static final Action detachAll = newAction(Flags.OPERATOR | Flags.ASYNC, null);

  /**
   * Invoke the {@code detachAll} action.
   * @see #detachAll
   */
  public void detachAll() { invoke(detachAll, null, null); }

  //endregion Action "detachAll"

  //region Action "publishGatewayState"

  /**
   * Slot for the {@code publishGatewayState} action.
   * @see #publishGatewayState()
   */
  public static final Action publishGatewayState = newAction(Flags.OPERATOR | Flags.ASYNC, null);

  /**
   * Invoke the {@code publishGatewayState} action.
   * @see #publishGatewayState
   */
  public void publishGatewayState() { invoke(publishGatewayState, null, null); }

  //endregion Action "publishGatewayState"

  //region Action "publishDeviceState"

  /**
   * Slot for the {@code publishDeviceState} action.
   * @see #publishDeviceState()
   */
  public static final Action publishDeviceState = newAction(Flags.OPERATOR | Flags.ASYNC, null);

  /**
   * Invoke the {@code publishDeviceState} action.
   * @see #publishDeviceState
   */
  public void publishDeviceState() { invoke(publishDeviceState, null, null); }

  //endregion Action "publishDeviceState"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // getServiceTypes also returns this type, so Sys.getService(BDefaultMqttGateway.TYPE) resolves
  // to this service. The static helpers and the attach code rely on that lookup.
  public static final Type TYPE = Sys.loadType(BDefaultMqttGateway.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

	// Method Declarations or Abstract Methods
	public abstract INiagaraMqttClient getMqttClient();
	// The mix-in type placed on devices. initGateway enables it, serviceStopped disables it, and
	// getAllDeviceExportMarkers queries the station for every instance of it. If this returns
	// null, initGateway stops before it reaches the point mix-in.
	public abstract Type getDeviceExportMarkerMixInType();
	// The mix-in type placed on points. If this returns null, initGateway logs and returns before
	// it builds schemas, adds subscribed points, attaches the callback or runs attachAll.
	public abstract Type getPointExportMarkerMixInType();
	// When this returns an empty string, the gateway config, state and error topics are empty, and
	// so are the device state and telemetry topics. publishToBroker silently drops anything sent
	// to an empty topic.
	public abstract String getGatewayId();
	// initGateway calls this after addGatewaySubscribedPoints and before attachAll. Messages on
	// the topics subscribed during attach can therefore be routed once devices attach.
	public abstract void attachCallbackHandler();
	// Subclasses receive each incoming topic and message here. The meaning of the boolean result
	// is left to their implementations.
	public abstract boolean messageReceivedIntercept(String topic, MqttMessage message);


	// super.started must run first so the service is registered as running. After that, this only
	// initialises at once if the station has already reached steady state. Otherwise the later
	// atSteadyState callback does the work.
	@Override
	public void started()
			throws Exception
	{
		super.started();
		if (Sys.atSteadyState()) atSteadyState(); else logger.fine("System is not at Steady State.");
	}
	
	// doInitializeGateway checks running and enabled again, so reaching this before the service
	// runs only logs.
	public void atSteadyState()
	{
		doInitializeGateway();
	}
	
	// changed also calls this when the service is disabled. While the service still runs, it
	// detaches every device and disables both mix-ins. The pool is always shut down and set to
	// null afterwards, so bulk actions only log until initGateway builds a new pool.
	@Override
	public void serviceStopped()
	{

		if (isRunning())
		{
			detachAll();
			if(getDeviceExportMarkerMixInType() != null)
				getComponentSpace().disableMixIn(getDeviceExportMarkerMixInType());
			if(getPointExportMarkerMixInType() != null)
				getComponentSpace().disableMixIn(getPointExportMarkerMixInType());
		}
		
		try
		{
			if(poolOfThreads != null)
			{
				// shutdown lets tasks that were already submitted finish but accepts no new ones.
				poolOfThreads.shutdown();
				poolOfThreads = null;
			}
		}
		catch(Exception ex)
		{		
			logger.severe("Error in shutting down the ThreadPool.");
		}
	}

	// Only the enabled property is handled. Re-enabling runs initGateway, which creates a new pool
	// if serviceStopped removed the old one. Disabling runs the full stop path.
	@Override
	public void changed(Property property, Context context)
	{
		if (property == enabled)
		{
			if (getEnabled())
				initGateway();
			else
				serviceStopped();
		}
	}

	@Override
	public Type[] getServiceTypes()
	{
		return new Type[] { TYPE };
	}
	
	// This handles the hidden initializeGateway action and atSteadyState. Initialisation needs the
	// service to be both running and enabled.
	public void doInitializeGateway()
	{
		if (isRunning() && getEnabled())
		{
			initGateway();
		}
		else
		{
			logger.severe("Service Running status : "+isRunning()+"; Enabled Status : "+getEnabled()+". Gateway will not be initialized.");
		}

	}
	
	// The map is cleared here, on the caller's thread, before the task is queued. It is then
	// rebuilt only from markers that doAttach actually records. Each marker is skipped if it is
	// disabled, if it has no device, or if its device is named "null" in any case. An exception
	// from the device lookup also skips that marker. An exception elsewhere ends the whole pass
	// with a single log line.
	public void doAttachAll()
	{
			
			if(getStatus().isFault())
		  {
		  	logger.severe("Service is in Fault Status. Attach All will not be executed.");
		    return;
		  }
		markerMap.clear();
		Runnable myRunnable = new Runnable() { 
		    String id = "Attach All Thread";
		      
		    public void run(){ 
		      try
		      {
		      	Collection <BDefaultDeviceExportMarker> markers = getAllDeviceExportMarkers(getDeviceExportMarkerMixInType());
		        Iterator<BDefaultDeviceExportMarker> iterator = markers.iterator();
		        while (iterator.hasNext()) 
		        {
			        BDefaultDeviceExportMarker marker = iterator.next();
			        if(marker.getEnabled())
			        {
			        	boolean exec = true;
			        	try
			        	{
			        		// The device check sits inside its own try, so a failing lookup skips
			        		// that one marker instead of ending the loop.
			        		if((marker.getDevice() == null) || (marker.getDevice().getName().equalsIgnoreCase("null")))
			  		    {
			        			exec = false;
			  		    }
			        	}
			        	catch(Exception ex)
			        	{
			        		exec = false;
			        	}
			        	if(exec)
			        	{
			        		doAttach(marker);
			        	}
			        }
		        }
		      }
		      catch(Exception ex)
		      {
		      	logger.severe("Error in Attach All.");
		      }
		    } 
		}; 
		  // The runnable is built before this check, but it only runs if initGateway has already
		  // created the pool.
		  if(poolOfThreads == null)
			{
				logger.severe("Gateway is not initialized for ThreadPool. Attach All failed.");
			}
			else
			{
				poolOfThreads.execute(myRunnable); 
			}
	}
	
	// This mirrors doAttachAll with the same skip rules, calling doDetach for each marker. Here
	// markerMap is cleared on the pool thread after the loop, so entries stay in place while
	// detaches are in progress.
	public void doDetachAll()
	{
		if(getStatus().isFault())
  {
			logger.severe("Service is in Fault Status. Detach All will not be executed.");
    return;
  }
		Runnable myRunnable = new Runnable() { 
		    String id = "Detach All Thread";
		      
		    public void run(){ 
		      try
		      {
		      	Collection <BDefaultDeviceExportMarker> markers = getAllDeviceExportMarkers(getDeviceExportMarkerMixInType());
		        Iterator<BDefaultDeviceExportMarker> iterator = markers.iterator();
		        while (iterator.hasNext()) 
		        {
			        BDefaultDeviceExportMarker marker = iterator.next();
			        if(marker.getEnabled())
			        {
			        	boolean exec = true;
			        	try
			        	{
			        		if((marker.getDevice() == null) || (marker.getDevice().getName().equalsIgnoreCase("null")))
			  		    {
			        			exec = false;
			  		    }
			        	}
			        	catch(Exception ex)
			        	{
			        		exec = false;
			        	}
			        	if(exec)
			        	{
					          doDetach(marker);
			        	}
			        }
		        }
		        // This clears entries for every marker, including those skipped above. It is
		        // reached only if the loop finishes without an exception.
		        markerMap.clear();
		      }
		      catch(Exception ex)
		      {
		      	logger.severe("Error in Detach All."+ex.getMessage());
		      }
		    } 
		}; 
		if(poolOfThreads == null)
		{
			logger.severe("Gateway is not initialized for ThreadPool. Detach All failed.");
		}
		else
		{
			poolOfThreads.execute(myRunnable); 
		}
	
	}

	// Marker state lives in the attached flag, the attachedStatus text and markerMap. The map key
	// is the unescaped deviceName, or the device's own name when deviceName is empty. For example,
	// a deviceName of "AHU$201" is stored under "AHU 1". A fault status wipes the whole map, not
	// just this marker's entry.
	public void doAttach(BDefaultDeviceExportMarker marker)
	{
		
    if(getStatus().isFault())
    {
    	logger.severe("Service is in Fault Status. Attach will not be executed.");
    	markerMap.clear();
      return;
    }

		BDevice device = marker.getDevice();
		// When the device is missing, the fallback key uses the marker id instead of the device
		// name. Any exception while removing it is swallowed, and nothing is published.
		if((device == null) || (device.getName().equalsIgnoreCase("null")))
		{
			try
			{
				if(marker.getDeviceName().equalsIgnoreCase(""))
					markerMap.remove(SlotPath.unescape(marker.getId()));
				else
					markerMap.remove(SlotPath.unescape(marker.getDeviceName()));
			}
			catch(Exception ex)
			{
				
			}
			return;
		}
		
		// A disabled marker loses its map entry but keeps its attached flag unchanged.
		if(!marker.getEnabled())
		{
			logger.warning("Device Export Marker is disabled for Device : " + SlotPath.unescape(marker.getDeviceName()));
			if(marker.getDeviceName().equalsIgnoreCase(""))
				markerMap.remove(SlotPath.unescape(device.getName()));
			else
				markerMap.remove(SlotPath.unescape(marker.getDeviceName()));
			return;
		}

		// Attach device if not attached at Gateway
		if(marker.getAttached())
		{
			logger.info("Device " + SlotPath.unescape(marker.getDeviceName()) + " is already attached to the Gateway");
			if(marker.getDeviceName().equalsIgnoreCase(""))
				markerMap.put(SlotPath.unescape(device.getName()), marker);
			else
				markerMap.put(SlotPath.unescape(marker.getDeviceName()), marker);
			
			// Subscribed topics 
			try
			{
				this.handleSubscribedDeviceTopics(marker, false);
				
			}
			catch(Exception ex)
			{
				logger.severe("Error in Subscribing device topics for " + SlotPath.unescape(marker.getDeviceName()));
			}
			
			return;
		}
		
		logger.fine("Attaching device " + device.getName());
		try
		{
			// The attached flag and the map entry are set only after the publish returns. A failed
			// publish goes to the catch below, which marks the marker detached with an "Attach
			// Failed." status.
			publishToBroker(getDeviceAttachTopic(marker), "{}");
			marker.setAttached(true);
			marker.setAttachedStatus("Attached to the Gateway.");
			
			if(marker.getDeviceName().equalsIgnoreCase(""))
				markerMap.put(SlotPath.unescape(device.getName()), marker);
			else
				markerMap.put(SlotPath.unescape(marker.getDeviceName()), marker);
			
			// The service is read as the subclass to get its alarm source name. Open unacked
			// alarms carrying that sourceName facet are then acknowledged. Any exception here
			// lands in the same catch, which reverts the marker to detached.
			BGoogleMqttGateway mqtt = (BGoogleMqttGateway) Sys.getService(BDefaultMqttGateway.TYPE);
			
			clearAlarmHistoryRecordManually(mqtt.getAlarmSourceInfo().getSourceName().toString());
			
			// This blocks the calling thread for one second before subscribing, either a pool
			// thread or the action thread.
			Thread.sleep(1000L);
			
			// Subscribing device topics at Gateway level
			try
			{
				// A failed subscription is only logged, and the marker stays attached.
				this.handleSubscribedDeviceTopics(marker, false);
				
			}
			catch(Exception ex)
			{
				logger.severe("Error in Subscribing device topics for " + SlotPath.unescape(marker.getDeviceName()));
			}
			
		}
		catch(Exception ex)
		{
			logger.severe("Error in attaching the device: " + SlotPath.unescape(marker.getDeviceName())+ex.getMessage());
			marker.setAttached(false);
			marker.setAttachedStatus("Attach Failed." + ex.getMessage());
			if(marker.getDeviceName().equalsIgnoreCase(""))
				markerMap.remove(SlotPath.unescape(device.getName()));
			else
				markerMap.remove(SlotPath.unescape(marker.getDeviceName()));
		}
	}
	
	// Only a null device takes the early exit here. Unlike doAttach, a device named "null"
	// continues on. When the publish fails, the marker is set back to attached with an empty
	// status, and its map entry is left as it was.
	public void doDetach(BDefaultDeviceExportMarker marker)
	{
		if(getStatus().isFault())
  {
			logger.severe("Service is in Fault Status. Detach will not be executed.");
    return;
  }

		BDevice device = marker.getDevice();
		
		if(device==null)
		{
			try
			{
				if(marker.getDeviceName().equalsIgnoreCase(""))
					markerMap.remove(SlotPath.unescape(marker.getId()));
				else
					markerMap.remove(SlotPath.unescape(marker.getDeviceName()));
			}
			catch(Exception ex)
			{
				
			}
			return;
		}
		
		// Device already detached: only unsubscribe its topics
		if(!marker.getAttached())
		{
			logger.info("Device " + SlotPath.unescape(device.getName()) + " is already detached from the Gateway");
			// Unsubscribing device topics at Gateway level
			try
			{
				this.handleSubscribedDeviceTopics(marker, true);
				
			}
			catch(Exception ex)
			{
				logger.severe("Error in Unsubscribing device topics for " + SlotPath.unescape(marker.getDeviceName()));
			}
			if(marker.getDeviceName().equalsIgnoreCase(""))
				markerMap.remove(SlotPath.unescape(device.getName()));
			else
				markerMap.remove(SlotPath.unescape(marker.getDeviceName()));
			return;
		}
		
		try
		{
			// The detach is announced before the marker flag changes. If the publish throws, the
			// flag is never changed and the topics stay subscribed.
			publishToBroker(getDeviceDetachTopic(marker), "{}");
			marker.setAttached(false);
			marker.setAttachedStatus("Detached from the Gateway.");

			// Unsubscribing device topics at Gateway level
			try
			{
				this.handleSubscribedDeviceTopics(marker, true);
				
			}
			catch(Exception ex)
			{
				logger.severe("Error in Unsubscribing device topics for " + SlotPath.unescape(marker.getDeviceName()));
			}
			
			if(marker.getDeviceName().equalsIgnoreCase(""))
				markerMap.remove(SlotPath.unescape(device.getName()));
			else
				markerMap.remove(SlotPath.unescape(marker.getDeviceName()));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.warning("Error in detaching the device: " + SlotPath.unescape(device.getName())+ex.getMessage());
			marker.setAttached(true);
			marker.setAttachedStatus("");
		}
	}
	
	// Unlike the other bulk actions, this has no fault check. It first builds the gateway state
	// schema, then builds schemas for each enabled marker with a real device, in a fixed order.
	// That order is point telemetry subfolders, device state, device state subfolders, then point
	// telemetry. An exception stops the remaining markers.
	public void doAddPayloadSchema()
	{
		Runnable myRunnable = new Runnable() { 
		    public void run(){ 
		      try
		      {
		      	addGatewayStateSchema();

		      	/*Get the device export markers */
		      	Collection <BDefaultDeviceExportMarker> markers = getAllDeviceExportMarkers(getDeviceExportMarkerMixInType());
				    
				    /* Iterating through the enabled markers and adding their payload schemas. */
				    Iterator<BDefaultDeviceExportMarker> iterator = markers.iterator();
				    while (iterator.hasNext()) 
				      {
				    		BDefaultDeviceExportMarker marker = iterator.next();
						    if(marker.getEnabled())  
					      {
							    	  boolean exec = true;
					        	try
					        	{
					        		if((marker.getDevice() == null) || (marker.getDevice().getName().equalsIgnoreCase("null")))
					  		    {
					        			exec = false;
					  		    }
					        	}
					        	catch(Exception ex)
					        	{
					        		exec = false;
					        	}
					        	
		      				      if(exec)
		      				      {
		  				       		marker.addPointTelemetrySchemasFromSubFolders();
		  				       		marker.addDeviceStateSchema();
		  				       		marker.addDeviceStateSchemasFromSubFolders();
		  				       		marker.addPointTelemetrySchema();
		      				      }
					        }
				      }
		      }
		      catch(Exception ex)
		      {
		         logger.severe("Error in Add Payload Schemas ."+ex.getMessage());
		      }
		    }
		};
		if(poolOfThreads == null)
		{
			logger.severe("Gateway is not initialized for ThreadPool. Add Payload Schema failed.");
		}
		else
		{
			poolOfThreads.execute(myRunnable); 
		}
	}

	// By default getGatewayStatePayload returns "" and isOkToPublishGatewayState returns true, so
	// subclasses supply the real payload and rate rule. The publish time is stamped after
	// publishToBroker returns. That includes the case where the topic was empty and nothing was
	// sent.
	public void doPublishGatewayState()
	{
		if(getStatus().isFault())
  {
			logger.severe("Service is in Fault Status. Publish Gateway State will not be executed.");
    return;
  }
		Runnable myRunnable = new Runnable() { 
		    String id = "Gateway State Publish Thread";
		    public void run(){ 
		      try
		      {
		    		String topic = getGatewayStateTopic();
		    		String payload = getGatewayStatePayload();
		    		
						if(!isOkToPublishGatewayState(topic, payload))
							return;
		    		
		    		publishToBroker(topic, payload);
		    		lastGatewayStatePublishTime = BAbsTime.now();  		

		    	} catch (Exception e) { e.printStackTrace(); }
		    }
		};
		if(poolOfThreads == null)
		{
			logger.severe("Gateway is not initialized for ThreadPool. Publish Gateway State failed.");
		}
		else
		{
			poolOfThreads.execute(myRunnable); 
		}
	
	}
	
	// Every marker found is passed to sendDeviceStateForMarker, enabled or not, which decides
	// whether to publish. Sending is throttled to batches of ten markers per two seconds, measured
	// from when the batch started.
	public void doPublishDeviceState()
	{
		if(getStatus().isFault())
  {
			logger.severe("Service is in Fault Status. Publish Device State will not be executed.");
    return;
  }
		Runnable myRunnable = new Runnable() { 
		    String id = "Device State Publish Thread";
		    public void run(){ 
		      try
		      {		      	
		      	Collection <BDefaultDeviceExportMarker> markers = getAllDeviceExportMarkers(getDeviceExportMarkerMixInType());
		        Iterator<BDefaultDeviceExportMarker> iterator = markers.iterator();
		        int count = 0;
		        long startTime = Clock.millis();
		        while (iterator.hasNext()) 
		        {
		      		count++;
			        BDefaultDeviceExportMarker marker = iterator.next();
			        
			        sendDeviceStateForMarker(marker);
			        // Example: ten markers sent in 300 ms leaves the check true, so the loop polls
			        // every 50 ms until the two seconds have passed, about 1.7 s. If ten markers
			        // took 2.5 s, there is no wait. In both cases the counter and start time reset
			        // for the next batch.
			        if(count >= 10)
			        {
			        	//If 10 messages went out within 2 seconds, wait until the 2 seconds have passed
			        	BAbsTime now = BAbsTime.now();
			        	BAbsTime tempTime = BAbsTime.make(startTime);
			        	if(now.isBefore(tempTime.add(BRelTime.makeSeconds(2))))
			        	{
			        		logger.info("Already sent 10 device state messages with in 2 seconds. Waiting to maintain 2seconds gap.");
			        		
			        		while(now.isBefore(tempTime.add(BRelTime.makeSeconds(2))))
			        		{
			        			now = BAbsTime.now();
			        			//Sleep for 50 ms
			        			Thread.sleep(50L);
			        		}
			        		startTime = Clock.millis();
					        count = 0;
			        	}
			        	else
			        	{
			        		startTime = Clock.millis();
			        		count = 0;
			        	}
			        }
		        }
		        
		      } catch (Exception e) { e.printStackTrace(); }
		    } 
		};
		
		if(poolOfThreads == null)
		{
			logger.severe("Gateway is not initialized for ThreadPool. Publish Device State failed.");
		}
		else
		{
			poolOfThreads.execute(myRunnable); 
		}
	}

	// The history "<deviceName>_PointTelemetry" is created on first use as a string trend in the
	// local time zone, capped at 5000 records. This happens before the enabled check, so disabled
	// markers get one too. When storePayloadInHistory is true, payloads are appended to that
	// history and nothing is published here. Otherwise each payload is published if the marker's
	// event gate allows it.
	public void publishDeviceEvent(BDefaultDeviceExportMarker marker, BAbstractMqttDevice mqttDevice)
	{
		if(getStatus().isFault())
		{
			logger.severe("Service is in Fault Status. Publish Device Event will not be executed.");
			return;
		}
		
		try
		{
			BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
			BHistoryDatabase historyDb = historyService.getDatabase();
			String historyName = marker.getDeviceName() + "_PointTelemetry";
		  BHistoryId channelHistoryId = BHistoryId.make(historyDb.getDeviceName(), historyName);
		  BHistoryConfig config = new BHistoryConfig(channelHistoryId, BStringTrendRecord.TYPE.getTypeSpec());
		  config.setRecordType(BStringTrendRecord.TYPE.getTypeSpec());
	      config.setTimeZone(BTimeZone.getLocal()); 
	      config.setCapacity(BCapacity.makeByRecordCount(5000));
	      BIHistory history = null;
	      try (HistorySpaceConnection conn = (historyDb.getDbConnection(null)))
        {
	        history = conn.getHistory(channelHistoryId);
	        if(history == null) 
	        {
	          conn.createHistory(config);
	          history=conn.getHistory(channelHistoryId);
	          // After creation, the flags on the new history config's capacity slot are cleared to
	          // 0.
	          history.getConfig().setFlags(history.getConfig().getSlot("capacity"), 0);       
	        }
		  	  	
		  	if(marker.getEnabled())  
		    {
		    	boolean exec = true;
		    	boolean useHistories = true;
		    	try
				 	{
		    		if((marker.getDevice() == null) || (marker.getDevice().getName().equalsIgnoreCase("null")))
					    {
		    			exec = false;
					    }
				 	}
				 	catch(Exception ex)
				 	{
				 		exec = false;
				 	}

            
            // An unattached marker is attached on the spot. If that succeeds, exec becomes true
            // again regardless of the device check above, and the source's open alarms are
            // cleared.
            if(!marker.getAttached())
    				  {
    				    marker.doAttach();
    				    if(marker.getAttached())
    				    {
    				    	exec = true;
					        BGoogleMqttGateway mqtt = (BGoogleMqttGateway) Sys.getService(BDefaultMqttGateway.TYPE);
					        clearAlarmHistoryRecordManually(mqtt.getAlarmSourceInfo().getSourceName().toString());
    				    }
    				    else
    				    	exec = false;
    				  }
		      
		      
		      BGoogleMqttGateway mqttGateway = (BGoogleMqttGateway) Sys.getService(BDefaultMqttGateway.TYPE);
		      // A device whose status text contains "down" is skipped only when payloads go
		      // straight to the broker. With history storage on, payloads are still stored.
		      if((mqttDevice.getStatus().toString().contains(BStatus.down.toString())) && mqttGateway.getStorePayloadInHistory() == false)
		      {
		    		  exec = false;
		      }

			      if(mqttGateway.getStorePayloadInHistory() == false)
			    		  useHistories = false;
		      
		      if(exec)
		      {
			      String topic = this.getPointTelemetryTopic(marker);
			      String payload = "";
			      BPointSchemasFolder schemas = (BPointSchemasFolder) marker.get("pointTelemetrySchemasFolder");
		        // There are three payload paths. With no schema folder, or with folderLevel false,
		        // one payload covers the whole marker. With folderLevel true, each enabled child
		        // schema regenerates its JSON and produces its own payload.
		        if(schemas != null) 
		        {
		        	if (schemas.getFolderLevel() == false)
		        	{
		        		payload = marker.getPointTelemetryPayload();		        		
		        		if(useHistories)
		        		{	        			
		        			// Create Histories
		        			JSONObject schForTimeStamp = new JSONObject(payload);
		        			BStringTrendRecord stringTrendRecord = (BStringTrendRecord)historyDb.getConfig(history.getId()).makeRecord();
		        			String time = schForTimeStamp.getString("timestamp");		        			
		        			BAbsTime timeStamp = BAbsTime.make(time);
		        			stringTrendRecord.setTimestamp(timeStamp);	        			
		        			String val = topic + "," + payload;	        			
		        			stringTrendRecord.setValue(val);
		        			conn.append(history, stringTrendRecord);
		        		}
		        		else
		        		{
			        		if(marker.isOkToPublishDeviceEvents(topic, payload))
						    {
							    publishToBroker(topic, payload);
							    marker.lastDeviceEventsPublishTime = BAbsTime.now();  		
							}
		        		}
		        		// There is a 2 ms pause after each payload.
		        		Thread.sleep(2L);
		        	}
			        else
			        {
				        // Each schema's JSON is generated first, so
				        // getPointTelemetryPayloadWithSchema reads current output.
				        BJsonSchema[] jsonSchemas = schemas.getChildren(BJsonSchema.class);
			        	for (BJsonSchema jsonSchema : jsonSchemas) 
			        	{
			        		if(jsonSchema.getEnabled())
			        		{
							    	jsonSchema.doGenerateJson(null);
							    	
			        			jsonSchema.setOutput(jsonSchema.getOutput());
			        			
			        			payload = marker.getPointTelemetryPayloadWithSchema(jsonSchema);		        		
				        		
			        			if(useHistories)
				        		{	        			
				        			// Create Histories
				        			JSONObject schForTimeStamp = new JSONObject(payload);
				        			BStringTrendRecord stringTrendRecord = (BStringTrendRecord)historyDb.getConfig(history.getId()).makeRecord();
				        			String time = schForTimeStamp.getString("timestamp");
				        			BAbsTime timeStamp = BAbsTime.make(time);
				        			stringTrendRecord.setTimestamp(timeStamp);			        		
				        			String val = topic + "," + payload;		        			
				        			stringTrendRecord.setValue(val);
				        			conn.append(history, stringTrendRecord);		        			
				        		}
				        		else
				        		{
					        		if(marker.isOkToPublishDeviceEvents(topic, payload))
								    {
									    publishToBroker(topic, payload);
									    marker.lastDeviceEventsPublishTime = BAbsTime.now();  		
									}
				        		}
				        		Thread.sleep(2L);
			        		}
			        	}
			        }
	        	}
		       else
		       {
		    	   payload = marker.getPointTelemetryPayload();
		    	   if(useHistories)
	        		{	        			
	        			// Create Histories
	        			JSONObject schForTimeStamp = new JSONObject(payload);
	        			BStringTrendRecord stringTrendRecord = (BStringTrendRecord)historyDb.getConfig(history.getId()).makeRecord();
	        			String time = schForTimeStamp.getString("timestamp");	        			
	        			BAbsTime timeStamp = BAbsTime.make(time);
	        			stringTrendRecord.setTimestamp(timeStamp);
	        			String val = topic + "," + payload;	        			
	        			stringTrendRecord.setValue(val);
	        			conn.append(history, stringTrendRecord);		        			
	        		}
	        		else
	        		{
		    		  if(marker.isOkToPublishDeviceEvents(topic, payload))
					    {
						    publishToBroker(topic, payload);
						    marker.lastDeviceEventsPublishTime = BAbsTime.now();  		
						}
		    		  Thread.sleep(2L);
	        		}
		       }
              }        
	      }
	     }
      catch(Exception ex)
      {
    	  ex.printStackTrace();
      }		
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }
	}
	
	// A fault status or an empty topic returns without throwing, so callers treat the send as
	// successful. Real client failures are logged and rethrown, and the thread's interrupt flag is
	// restored when the cause was an interruption. That lets doAttach and doDetach roll back their
	// marker state.
	public void publishToBroker(String topic, String payload) throws Exception
	{		
		if(getStatus().isFault())
	  {
	  	logger.severe("Service is in Fault Status. Message will  not be published.");
	    return;
	  }
		if (topic.equalsIgnoreCase(""))
		{
			logger.info("Topic is empty. Payload will not be published to the Broker.");
		    return;			
		}
		
		try
		{
			logger.fine("Publishing to topic : " + topic + " ; Payload : " + payload);
			// The client is passed 1 and true as its publish arguments for every message.
			getMqttClient().publish(topic, 1, payload, true);
		}
		catch(Exception ex)
		{
			logger.severe("Error publishing Payload.");
			ex.printStackTrace();
			if (ex.getCause() instanceof InterruptedException)
				Thread.currentThread().interrupt();
			throw ex;
		}
	}
	
	/**
	 * This method is used to initialize the settings
	 */
	public void initGateway()
	{
		// A faulted service skips initialisation entirely, including pool creation. The bulk
		// actions then only log.
		if(getStatus().isFault())
  {
			logger.severe("Service is in fault state. Gateway will not be Initialized.");
    return;
  }
		
		logger.fine("Initializing Gateway.");

		// The pool is created only when absent, so calling this again reuses the existing one. It
		// is fixed at MAX_POOL_SIZE threads.
		if (poolOfThreads == null)
			poolOfThreads = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		    
		// Add Device Export Marker Mix Ins
		try
		{
			if(getDeviceExportMarkerMixInType() == null)
			{
				logger.severe("Device Export Marker is not defined.");
				return;
			}
			getComponentSpace().enableMixIn(getDeviceExportMarkerMixInType());
		}
		catch(Exception ex)
		{
			logger.severe("Error Initializing Device Export Marker Mix in. " + ex.getMessage());
		}
		
		// Add Point Export Marker Mix Ins
		try
		{
			if(getPointExportMarkerMixInType() == null)
			{
				logger.severe("Point Export Marker is not defined.");
				return;
			}
			getComponentSpace().enableMixIn(getPointExportMarkerMixInType());
		}
		catch(Exception ex)
		{
			logger.severe("Error Initializing Point Export Marker Mix in. " + ex.getMessage());
		}
		
		// These steps run in this order: a subclass cleanup hook, queuing the schema build,
		// subscribed points, the callback handler, then attachAll. The schema task and the attach
		// task both go to a multi-threaded pool, so one can start before the other finishes.
		removeMarkerFromParent();
		doAddPayloadSchema();
		
	    addGatewaySubscribedPoints();
	    
	    attachCallbackHandler();
	    
	    attachAll();
	}

	// Example: gateway id "GW-1" gives "/devices/GW-1/config", and an empty id gives "".
	public String getGatewayConfigTopic()
	{ 
	  	if(!getGatewayId().equalsIgnoreCase(""))
	    	return String.format("/devices/%s/config", getGatewayId(), "config");
	    else
	    	return "";
	}
	
	// Attach and detach topics depend only on the unescaped deviceName and are built even when the
	// gateway id is empty. For example, "AHU$201" gives "/devices/AHU 1/attach".
	public String getDeviceAttachTopic(BDefaultDeviceExportMarker marker)
	{ 
	    return String.format("/devices/%s/%s", SlotPath.unescape(marker.getDeviceName()), "attach");
	}
	  
	public String getDeviceDetachTopic(BDefaultDeviceExportMarker marker)
	{ 
	    return String.format("/devices/%s/%s", SlotPath.unescape(marker.getDeviceName()), "detach");
	}
	  
	public String getGatewayStateTopic()
	{  
	  if(!getGatewayId().equalsIgnoreCase(""))
	    return String.format("/devices/%s/%s", getGatewayId(), "state");
	  else
	    return "";
	}
	
	// The gateway id only decides whether the topic is empty. The path itself names the device,
	// for example "/devices/AHU 1/state".
	public String getDeviceStateTopic(BDefaultDeviceExportMarker marker)
	{ 
	    if(!getGatewayId().equalsIgnoreCase(""))
	    	return String.format("/devices/%s/%s", SlotPath.unescape(marker.getDeviceName()), "state");
	    else
	    	return "";
	}
	// This gives the telemetry topic for publishDeviceEvent and the topic part of its history
	// records, for example "/devices/AHU 1/events/pointset".
	public String getPointTelemetryTopic(BDefaultDeviceExportMarker marker)
	{
		if(!getGatewayId().equalsIgnoreCase(""))
			return String.format("/devices/%s/events/pointset", SlotPath.unescape(marker.getDeviceName()), "state");
	    else
			return "";
	}
	  
	public String getGatewayErrorTopic()
	{  

	  if(!getGatewayId().equalsIgnoreCase(""))
	    return String.format("/devices/%s/%s", getGatewayId(), "errors");
	  else
	    return "";
	}
	  
	// This is a default hook. The empty payload is still published whenever the state topic is
	// non-empty.
	public String getGatewayStatePayload()
	{
		return "";
	}
	
	// The default places no limit on gateway state publishing. Overrides can compare against
	// lastGatewayStatePublishTime.
	public boolean isOkToPublishGatewayState(String topic, String payload)
	{
		return true;
	}

	// A no-op hook that doAddPayloadSchema calls before building any device schemas.
	public void addGatewayStateSchema()
	{

	}
		
	// A no-op hook that initGateway calls after both mix-ins are enabled.
	public void removeMarkerFromParent()
	{

	}
	
	// A failed lookup is logged and returns null, so callers must handle a missing service.
	public static BDefaultMqttGateway service()
	{
		try
		{
			return (BDefaultMqttGateway)Sys.getService(BDefaultMqttGateway.TYPE);
		}
		catch (Exception ex)
		{
			logger.severe("Gateway Component is not found");
			return null;
		}
	}
	
	// The query selects every instance of the mix-in type in the whole station. For example,
	// module "mod" and type name "DevMarker" give "bql:select * from mod:DevMarker". Any failure
	// returns null instead of an empty list.
	protected Collection <BDefaultDeviceExportMarker> getAllDeviceExportMarkers(Type mixInType)
	{
		try
		{
		List<BDefaultDeviceExportMarker> markerList = new ArrayList<BDefaultDeviceExportMarker>();
		
		/*Build and Run BQL to get all markers of the given mix-in type*/
		String moduleName = mixInType.getModule().getModuleName();
		String bqlQuery = "bql:select * from "+moduleName+":"+mixInType.getTypeName();
		BITable<BDefaultDeviceExportMarker> table = (BITable<BDefaultDeviceExportMarker>)(BOrd.make(bqlQuery).get(Sys.getStation()));
		Cursor<BDefaultDeviceExportMarker> cursor = table.cursor();
		while (cursor.next()) 
		{
			BDefaultDeviceExportMarker marker = cursor.get();
			markerList.add(marker);
		}
		return markerList;		
	  
		}
		catch(Exception ex)
		{
			return null;
		}
	}
  
	public static Logger logger = Logger.getLogger("mqttGateway");
	// Synchronized because action threads and pool threads add and remove entries at the same
	// time. Iterating over it would still need its own lock.
	protected final Map<String, BDefaultDeviceExportMarker> markerMap = Collections.synchronizedMap(new HashMap<String, BDefaultDeviceExportMarker>());
	// Null until the first gateway state publish, then the time of the latest one.
	protected BAbsTime lastGatewayStatePublishTime = null;
	// Null before initGateway and again after serviceStopped. The bulk actions check it before
	// queuing work.
	ExecutorService poolOfThreads = null;
	final int MAX_POOL_SIZE = 20;
	
	// This assumes the service sits under an MQTT device. Any other parent makes the cast throw.
	public BAbstractMqttDevice getMqttDevice()
	{
		return (BAbstractMqttDevice)getParent();
	}


	// Each child topic becomes "/devices/<unescaped deviceName>/<topic>". A subscribe request uses
	// level 1 for "config" and level 0 for all others, and skips disabled topics. An unsubscribe
	// request releases every topic whatever its enabled flag. The first client exception ends the
	// loop and is passed to the caller.
	private void handleSubscribedDeviceTopics(BDefaultDeviceExportMarker marker, boolean unsubscribe) throws Exception
	{
		BSubscribedTopic[] topicsCompArray = marker.getSubscribedTopics().getChildren(BSubscribedTopic.class);
		
		for(int i=0; i<topicsCompArray.length; i++)
		{
			String topic = String.format("/devices/%s/%s", SlotPath.unescape(marker.getDeviceName()), topicsCompArray[i].getTopic());
				          
			if(unsubscribe)
				getMqttClient().unsubscribe(topic);
			else
			{
				if(topicsCompArray[i].getEnabled())
				{
					if(topicsCompArray[i].getTopic().equalsIgnoreCase("config"))
						getMqttClient().subscribe(topic, 1);
					else
						getMqttClient().subscribe(topic, 0);
				}
				else
				{
					logger.fine("Topic is disabled. Not subscribing to topic: " + topic);
				}
			}
		}
	}
	
	// A no-op hook that initGateway calls after schemas are queued and before the callback handler
	// is attached.
	protected void addGatewaySubscribedPoints() {
		
	}
	
	// With no device state folder, or with folderLevel false, one marker-wide payload is sent.
	// Otherwise each enabled relative schema regenerates and sends its own payload, all on the
	// same state topic. Each send goes through the marker's isOkToPublishDeviceState gate, and the
	// marker's publish time is stamped afterwards. An exception stops the remaining schemas for
	// this marker only.
	public void sendDeviceStateForMarker(BDefaultDeviceExportMarker marker)
	{
		
		try 
		{
			String topic = this.getDeviceStateTopic(marker);
			BDeviceStateSchemasFolder deviceSchemas = (BDeviceStateSchemasFolder) marker.get("deviceStateSchemasFolder");
		    String payload = "";
		    if(deviceSchemas != null) 
		    {
		    	if (deviceSchemas.getFolderLevel() == false)
		    	{
		    		payload = marker.getDeviceStatePayload();
		    		if(marker.isOkToPublishDeviceState(topic, payload))
		    		{
			    		publishToBroker(topic, payload);
			    		marker.lastDeviceStatePublishTime = BAbsTime.now();  		
			    	}
		    	}
		        else
		        {
			        BRelativeJsonSchema[] relativeJsonSchemas = deviceSchemas.getChildren(BRelativeJsonSchema.class);
		 
		        	for (BRelativeJsonSchema relativeSchema : relativeJsonSchemas) 
		        	{
		        		if(relativeSchema.getEnabled())
		        		{
		        			relativeSchema.doGenerateJson(null);
		        			payload = marker.getDeviceStatePayloadwithSchema(relativeSchema);		        		
				        	if(marker.isOkToPublishDeviceState(topic, payload))
				    		{
					    		publishToBroker(topic, payload);
					    		marker.lastDeviceStatePublishTime = BAbsTime.now();  		
					    	}
		        		}
		        	}
		        }
		    }
		    else
		    {
		    	payload = marker.getDeviceStatePayload();
		    	if(marker.isOkToPublishDeviceState(topic, payload))
	    		{
		    		publishToBroker(topic, payload);
		    		marker.lastDeviceStatePublishTime = BAbsTime.now();  		
		    	}
		    }
		    }
		    catch (Exception ex)
		    {
		    	ex.printStackTrace();
		    }
	}
	
	// The record needs no acknowledgement and takes its class and source from the gateway's alarm
	// source info. The sourceName facet stored here is the value that
	// clearAlarmHistoryRecordManually later matches to clear these alarms.
	public static void createAlarm(String messageText, BGoogleMqttGateway gateway, BOrd slotPathOrd)
	{
		
		BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
		BAlarmRecord alarmRecord = new BAlarmRecord();
		alarmRecord.setAlarmClass(gateway.getAlarmSourceInfo().getAlarmClass());
		alarmRecord.setTimestamp(BAbsTime.now());
		alarmRecord.setUuid(BUuid.make());
		alarmRecord.setSource(BOrdList.make(gateway.getAlarmSourceInfo().getSlotPathOrd().toString()));
		alarmRecord.setAckRequired(false);
		
		alarmRecord.setAlarmData(BFacets.make(BFacets.make("msgText",messageText), BFacets.make("sourceName",gateway.getAlarmSourceInfo().getSourceName().toString())));
		alarmService.routeAlarm(alarmRecord);
	}
	
	// Open unacked alarms are copied out of the query first and then changed. Each alarm whose
	// sourceName facet matches case-insensitively gets its normal and ack times set to now and a
	// fixed user, and is acknowledged through the alarm service. Alarms without the facet are
	// skipped, and any failure is printed and ends the pass.
	public static void clearAlarmHistoryRecordManually(String sourceName)
	{
			
		try
		{
			BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE); 
			alarmService.getAlarmDb();
	    
	    //make an Ord out of the bql and execute it
	    BITable<BAlarmRecord> table = (BITable<BAlarmRecord>)(BOrd.make("alarm:|bql:select from openAlarms where ackState='unacked' ").get(alarmService));
	    
	    BAlarmRecord[] openAlarms = null;
	    Cursor c = table.cursor();
	    List<BAlarmRecord> tempList = new ArrayList<BAlarmRecord>(); 
	    while (c.next())
	    {
	    	BAlarmRecord alarm = (BAlarmRecord)c.get();
		  	 tempList.add((BAlarmRecord) alarm.newCopy());
	    }
  	 	openAlarms = tempList.toArray(new BAlarmRecord[tempList.size()]);
  
	    for (int i = 0; i < openAlarms.length; ++i)
	    {
	    	BAlarmRecord alarm = openAlarms[i];
	    	//Read the source name from the alarm data facets
	    	if(alarm.getAlarmData().getFacet("sourceName") == null)
	    		continue;
	    	// The facet is read as a string value. A non-string facet would throw here and end the
	    	// pass.
	    	String  alarmSourceName = ((BString)alarm.getAlarmData().getFacet("sourceName")).getString();
	    	if(alarmSourceName.equalsIgnoreCase(sourceName))
		    {
	    		alarm.setNormalTime(BAbsTime.now());
	    		alarm.setAckTime(BAbsTime.now());
			    alarm.setAckRequired(false);
			    alarm.setUser("MQTTDriver");
			    alarmService.ackAlarm(alarm);
		    }
	    }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
  	
	}
	
}
