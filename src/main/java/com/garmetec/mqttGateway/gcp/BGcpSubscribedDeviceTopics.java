/*
 * Handles messages that arrive on a device's subscribed errors, commands and config topics, and
 * applies config payloads to the device and its exported points. messageReceived cuts the full
 * MQTT topic down to its device-relative part and matches it against the child BSubscribedTopic
 * slots. For an enabled config topic it hands the payload to processDeviceConfigMessage. That
 * method validates and parses the JSON, then adjusts the network's default tuning policy, the
 * marker's telemetry trigger, log level and last-config time. It also enables or disables each
 * point export marker by name and writes fix values through checkAndSetPointValue or
 * setFallbackValue, and unless the timestamp fails to parse it ends by asking the gateway service
 * to send the device state; everything relies on a BGcpDeviceExportMarker parent, which
 * isParentLegal enforces.
 */
package com.garmetec.mqttGateway.gcp;

import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.garmetec.mqttGateway.BDefaultMqttGateway;
import com.garmetec.mqttGateway.BDefaultPointExportMarker;
import com.garmetec.mqttGateway.subscribe.BSubscribedDeviceTopics;
import com.garmetec.mqttGateway.subscribe.BSubscribedTopic;
import com.garmetec.mqttGateway.util.BUDMIPointQuery;
import com.garmetec.mqttGateway.util.ProxyPointSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * BGcpSubscribedDeviceTopics defines the device level topics the gateway subscribes to.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(name = "errors", type = "BSubscribedTopic", defaultValue = "new BSubscribedTopic(GatewayConstants.ERRORS)"),
    @NiagaraProperty(name = "commands", type = "BSubscribedTopic", defaultValue = "new BSubscribedTopic(GatewayConstants.COMMANDS)"),
    @NiagaraProperty(name = "config", type = "BSubscribedTopic", defaultValue = "new BSubscribedTopic(GatewayConstants.CONFIG)")
})
public class BGcpSubscribedDeviceTopics
    extends BSubscribedDeviceTopics
{
    // Property Definitions
    public BSubscribedTopic getErrors()               { return (BSubscribedTopic)get(errors); }
    public void setErrors(BSubscribedTopic r)         { set(errors, r, null); }
    // Default topic string "errors"; messageReceived compares it case-insensitively with the
    // device-relative topic.
    public static final Property errors               = newProperty(0, new BSubscribedTopic("errors"), null);

    public BSubscribedTopic getCommands()             { return (BSubscribedTopic)get(commands); }
    public void setCommands(BSubscribedTopic r)       { set(commands, r, null); }
    // The trailing "/#" is the MQTT multi-level wildcard; messageReceived matches this slot when
    // its topic equals the incoming relative topic plus "/#", e.g. relative topic "commands".
    public static final Property commands             = newProperty(0, new BSubscribedTopic("commands/#"), null);

    public BSubscribedTopic getConfig()               { return (BSubscribedTopic)get(config); }
    public void setConfig(BSubscribedTopic r)         { set(config, r, null); }
    // The enabled flag of this slot gates processDeviceConfigMessage, and that method stores the
    // last accepted payload and its receive time here.
    public static final Property config               = newProperty(0, new BSubscribedTopic("config"), null);

    // Type
    @Override
    public Type getType()                             { return TYPE; }
    public static final Type TYPE                     = Sys.loadType(BGcpSubscribedDeviceTopics.class);
    // Static logger shared by all instances; every rejection and failure path in this class
    // reports through it.
    public static Logger logger                       = Logger.getLogger("mqttGateway");



    // Dispatches an incoming message by its device-relative topic; the casts of the parent throw
    // if this component is not under a BGcpDeviceExportMarker.
    @Override
    public void messageReceived(String fullTopic, MqttMessage message)
    {
        // While the parent marker reports the device as not attached, nothing is processed and
        // only a log line is written.
        boolean isDeviceAttached = ((BGcpDeviceExportMarker) getParent()).getAttached();

        if (isDeviceAttached){
            // Decodes the payload with the platform default charset and removes newlines before
            // any matching or JSON parsing.
            String messageStr = new String(message.getPayload()).replace("\n", "");

            // Drops the "/devices/" prefix, then everything up to the first remaining slash:
            // "/devices/AHU-1/config" becomes "AHU-1/config" and then "config", while
            // "/devices/AHU-1/commands" becomes "commands".
            String topic = fullTopic.replace("/devices/","");
            topic = topic.substring(topic.indexOf('/')+1);

            // Every BSubscribedTopic child is checked, so a topic that matches more than one slot
            // is handled once per match.
            BSubscribedTopic[] childs = getChildren(BSubscribedTopic.class);

            for (int i = 0; i < childs.length; i++) {

                if (childs[i].getTopic().equalsIgnoreCase(topic)) {
                    // Among exact matches only a topic ending in "config" goes to config
                    // processing; any other exact match, such as "errors", is stored on the
                    // matching slot, gated by the errors slot's enabled flag.
                    if(topic.endsWith("config") ){
                        if(getConfig().getEnabled()){
                            processDeviceConfigMessage(messageStr, fullTopic);
                        }else{
                            logger.severe("Device Config failed : Config Subscribed Topic is disabled for Device " +(((BGcpDeviceExportMarker) getParent()).getId()));
                        }
                    }else{
                        if(getErrors().getEnabled()){
                            childs[i].setReceivedMessage(messageStr);
                            childs[i].setLastReceivedTime(BAbsTime.now());
                        }else{
                            logger.severe("Device Config failed : Error Subscribed Topic is disabled for Device " +(((BGcpDeviceExportMarker) getParent()).getId()));
                        }
                    }
                }
                else if (childs[i].getTopic().equalsIgnoreCase(topic +"/#")){
                    // Reached when the slot's topic is the relative topic plus "/#", e.g. slot
                    // "commands/#" and relative topic "commands"; the payload is stored only if
                    // the commands slot is enabled.
                    if(getCommands().getEnabled()){
                        childs[i].setReceivedMessage(messageStr);
                        childs[i].setLastReceivedTime(BAbsTime.now());
                    }else{
                        logger.severe("Device Config failed : Commands Subscribed Topic is disabled for Device " +(((BGcpDeviceExportMarker) getParent()).getId()));
                    }
                }
            }
        }else{

            logger.severe("Device Config failed : Device " +(((BGcpDeviceExportMarker) getParent()).getId()) + " is not attached");
        }

    }

    // An empty payload only records the current time as both receive time and last-config time; a
    // non-empty one is validated, parsed and applied, and in both cases the device state is sent
    // afterwards unless the timestamp fails to parse.
    private void processDeviceConfigMessage(String message, String topic) {
        BDefaultMqttGateway gateway = BDefaultMqttGateway.service();
        BGcpDeviceExportMarker marker = ((BGcpDeviceExportMarker) getParent()) ;
        // The default config time is kept in string form so the empty-payload branch can turn it
        // back into a BAbsTime for lastConfig.
        String configTime = BAbsTime.now().encodeToString() ;

        if(!message.equalsIgnoreCase("")){

            // When validation returns false, nothing is applied but the device state is still sent
            // at the end.
            boolean isDeviceSchemaValid = getDeviceSchemaValidStatus(message);
            try {

                // Updating lastConfig
                if(isDeviceSchemaValid){

                    // time stays null unless a timestamp parses, and every later write except the
                    // point updates requires it to be non-null.
                    BAbsTime time = null;
                    JSONObject payloadJsonObj = new JSONObject(message);

                    //time from timestamp
                    if(payloadJsonObj.getString(UDMIConstants.TIMESTAMP_KEY) != null){

                        configTime = payloadJsonObj.getString(UDMIConstants.TIMESTAMP_KEY) ;
                        try{
                            // An IOException here means the timestamp string could not be decoded
                            // into a BAbsTime.
                            time = BAbsTime.make(configTime);
                        }
                        catch (IOException e){
                            // if timestamp is invalid just log the error and discard the message
                            logger.severe("Device Config Failed : Please check the timestamp.");
                            // Returning here also skips sendDeviceStateForMarker at the end of the
                            // method.
                            return ;
                        }
                    }

                    //Reading pointset json object from payload
                    JSONObject pointSet =null ;
                    if(payloadJsonObj.has(UDMIConstants.POINTSET_KEY)){
                        pointSet = payloadJsonObj.getJSONObject(UDMIConstants.POINTSET_KEY);
                    }

                    //Start changing out default write time according to "sample limit" sec
                    Integer sampleLimit = null ;
                    BRelTime sampleLimitTime = null ;
                    if(pointSet != null && pointSet.has(UDMIConstants.SAMPLE_LIMIT_SEC_KEY)){
                        // Any exception from reading this entry is caught by the outer catch
                        // blocks, which abandons the rest of the config.
                        sampleLimit = pointSet.getInt(UDMIConstants.SAMPLE_LIMIT_SEC_KEY) ;
                        if (sampleLimit != null) {
                            // Example: sample_limit_sec 30 gives a 30-second BRelTime.
                            sampleLimitTime = BRelTime.makeSeconds(sampleLimit) ;
                        }else {
                            logger.severe("Device Config Error : Invalid sample_limit_sec") ;
                        }
                    }

                    //Set the minWriteTime on the default tuning policy of the network
                    BDeviceNetwork deviceNetwork = (BDeviceNetwork) ((BGcpDeviceExportMarker) getParent()).getDevice().getParent() ;
                    // Looks up the network's "tuningPolicies" slot by name; the device's parent is
                    // cast to BDeviceNetwork.
                    BTuningPolicyMap tuningPolicyMap = (BTuningPolicyMap)deviceNetwork.get("tuningPolicies");
                    if(time != null && tuningPolicyMap != null && sampleLimitTime != null){
                        // The default policy belongs to the network as a whole, not to this device
                        // alone.
                        tuningPolicyMap.getDefaultPolicy().setMinWriteTime(sampleLimitTime);
                    }
                    //Stop changing out default write time sec.

                    //Start changing out telemetry trigger according to "sample rate" sec
                    Integer sampleRate = null ;
                    BRelTime sampleRateTime = null ;
                    if(pointSet != null && pointSet.has(UDMIConstants.SAMPLE_RATE_SEC_KEY)){
                        sampleRate = pointSet.getInt(UDMIConstants.SAMPLE_RATE_SEC_KEY) ;
                        if (sampleRate != null) {
                            sampleRateTime = BRelTime.makeSeconds(sampleRate);
                        }else{
                            logger.severe("Device Config Error : Invalid sample_rate_sec") ;
                        }
                    }

                    //Modify sample rate
                    if(time != null && sampleRateTime != null){
                        // Replaces the telemetry trigger with an interval mode of sample_rate_sec
                        // seconds, e.g. 60 gives a 60-second interval.
                        marker.getTelemetryTrigger().setTriggerMode(BIntervalTriggerMode.make(sampleRateTime));
                    }
                    //Stop changing telemetry trigger above

                    //Start updating points
                    //pointset process
                    if(pointSet != null && pointSet.has(UDMIConstants.POINTS_KEY)){
                        // Point enable flags and writes below do not depend on a parsed timestamp.
                        JSONObject points = pointSet.getJSONObject(UDMIConstants.POINTS_KEY);

                        //querying the point export markers under the device as a table
                        String pointsQuery = marker.getDevice().getSlotPath().toString() +
                                "|bql:select * from " + BDefaultPointExportMarker.TYPE.getModule().getModuleName() + ":" + BDefaultPointExportMarker.TYPE.getTypeName() ;
                        // Builds an ORD from the device's slot path plus a BQL select over the
                        // point export marker type, resolves it against the device and iterates
                        // the resulting table; try-with-resources closes the cursor.
                        try (TableCursor cursor = ((BITable)BOrd.make(pointsQuery).get(marker.getDevice())).cursor()){

                        BUDMIPointQuery udmiPointQuery = new BUDMIPointQuery();

                        while(cursor.next()){
                            BDefaultPointExportMarker pointMarker = (BDefaultPointExportMarker)cursor.get() ;
                            // The parent point's name is normalized with fixPointName so it can be
                            // compared with the keys of the points object.
                            String pointName = udmiPointQuery.fixPointName(pointMarker.getParent().getName());

                            // Points listed in the config are enabled and, if they carry
                            // fix_value, written; points absent from it are disabled, so an empty
                            // points object disables every marker under the device.
                            if( points.has(pointName)){
                                pointMarker.setEnabled(true);

                                JSONObject valJson = points.getJSONObject(pointName);
                                if(valJson.has(UDMIConstants.FIX_VALUE_KEY)){
                                    // fix_value is passed on as a string; conversion to the
                                    // point's type happens in checkAndSetPointValue or
                                    // setFallbackValue.
                                    String val = valJson.getString(UDMIConstants.FIX_VALUE_KEY);
                                    checkAndSetPointValue(pointMarker, val);
                                }
                            }
                            else {
                                pointMarker.setEnabled(false);
                            }
                        }
                        }
                    }
                    //Stop updating points

                    //Updating system
                    if(time != null){
                        // System settings, the stored config payload and lastConfig are updated
                        // only when a timestamp parsed.
                        if(payloadJsonObj.has(UDMIConstants.SYSTEM_KEY)) {
                            JSONObject system = payloadJsonObj.getJSONObject(UDMIConstants.SYSTEM_KEY);
                            Integer logLevel = null;
                            if (system.has(UDMIConstants.MIN_LOG_LEVEL_KEY)) {
                                logLevel = system.getInt(UDMIConstants.MIN_LOG_LEVEL_KEY);
                            }
                            if (logLevel != null) {
                                // The min_loglevel integer is handed to the marker as is; a system
                                // object without it only logs an error.
                                marker.setLevel(logLevel);
                            } else {
                                logger.severe("Device Config Error : Could not set Log Level. Please check the min_loglevel");
                            }
                        }

                        // The raw payload is stored only after everything above ran without an
                        // exception.
                        getConfig().setReceivedMessage(message);
                        getConfig().setLastReceivedTime(BAbsTime.now());
                        //updating the config time marker from the above parsed time
                        marker.setLastConfig(time);
                    }

                }

            }catch (JSONException e) {
                // JSON failures land here and any other exception in the next catch; in both cases
                // the method still goes on to send the device state.
                logger.severe("Device Config Failure : Device Config Message is not as per UDMI Specification");
                e.printStackTrace();
            }catch (Exception e) {
                logger.severe("Device Config Failure : Process Device Config failed. " + e.getMessage());
                e.printStackTrace();
            }

        }else{
            // Empty payload: record receipt and set lastConfig to the time captured on entry.
            getConfig().setLastReceivedTime(BAbsTime.now());
            try {
                marker.setLastConfig(BAbsTime.make(configTime));
            } catch (IOException e) {
                logger.fine("DeviceConfig Error : Error while setting LastConfig for " + topic);
            }

        }
        // Reached after both branches, including when validation failed or an exception was
        // caught.
        gateway.sendDeviceStateForMarker(marker);

    }

    /**
     * Writes the fix value to the point: through the proxy when it has a Niagara proxy ext,
     * otherwise as its fallback value.
     */
    private void checkAndSetPointValue(BDefaultPointExportMarker pointMarker, String value) {

        // A parent that is not a BControlPoint throws here, and the caller's catch handles it; a
        // null parent is only logged.
        BControlPoint point = (BControlPoint)pointMarker.getParent();

        if(point != null){

            // On the path from processDeviceConfigMessage the marker was enabled just before this
            // call, so the check passes there.
            if(pointMarker.getEnabled()){

                if(!isPointReadOnly(point)){

                    // Points with a Niagara proxy extension are written through ProxyPointSet; all
                    // others get a fallback value instead.
                    if(hasNiagaraProxyExt(point)){
                        ProxyPointSet proxy = new ProxyPointSet();
                        try{
                                if(point instanceof BNumericPoint) {
                                    // Any conversion or write failure in this block is logged by
                                    // the catch below and the method returns.
                                    proxy.changeProxyPointValue(point, BDouble.make (value));

                                } else if(point instanceof BBooleanPoint) {
                                    // Only "true" or "false", trimmed and in any case, is
                                    // accepted; other text such as "1" is logged and not written.
                                    if(value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false")){
                                        proxy.changeProxyPointValue(point, BBoolean.make (value));
                                    }else {
                                        logger.severe("Invalid value for point:" + point.getNavOrd());
                                    }

                                } else if(point instanceof BStringPoint) {
                                    proxy.changeProxyPointValue(point, BString.make (value));

                                } else if(point instanceof BEnumPoint) {
                                    // Enum text may be a tag or an integer ordinal;
                                    // getEnumFromRange resolves both.
                                    BEnum enumVal = getEnumFromRange(point, value);
                                    if(enumVal != null){
                                        proxy.changeProxyPointValue(point, enumVal);
                                    }else {
                                        logger.severe("Invalid value for point:" + point.getNavOrd());
                                        return ;
                                    }

                                }else {
                                    logger.severe("Unsupported Point Type found. Could not set value for point:"+ point.getNavOrd() + " ------- :: " + point.getType().getTypeName());
                                    return ;
                                }
                                logger.info("Fallback value set for :"+point.getName());

                        }catch (Exception e){
                            logger.severe("Invalid value for point:" + point.getNavOrd());
                            return ;

                        }

                    }else {
                        setFallbackValue(point, value);
                    }

                }else {
                    logger.severe("Device Config failed for point : " + point.getNavOrd() + "as it is readonly and cannot be updated");
                }
            }else {
                logger.severe("Device Config failed for point : " + point.getDisplayName(null) + ". Point is not enabled.");
            }

        }else {
            logger.severe("Device Config failed for point : . Could not find point");

        }

    }

    // Any exception while parsing or reading returns false; otherwise the result is true when
    // either version or timestamp is non-null.
    private boolean getDeviceSchemaValidStatus(String message) {
        boolean isValid=false ;
        JSONObject system = null;
        JSONObject pointset = null;
        try{
            JSONObject schemaJson = new JSONObject(message);
            String version = schemaJson.getString(UDMIConstants.VERSION_KEY);
            String timestamp = schemaJson.getString(UDMIConstants.TIMESTAMP_KEY);
            if(schemaJson.has(UDMIConstants.SYSTEM_KEY)){
                system = schemaJson.getJSONObject(UDMIConstants.SYSTEM_KEY);
            }

            if(schemaJson.has(UDMIConstants.POINTSET_KEY)){
                pointset = schemaJson.getJSONObject(UDMIConstants.POINTSET_KEY);
            }

            if(version != null || timestamp != null ){
                isValid = true;
            }

        }catch (Exception e){
            logger.severe("Device Config Failure : Device Config Message is not as per UDMI Specification");
            e.printStackTrace();
        }
        return isValid ;
    }

    //check if the point value is modifiable or not
    private boolean isPointReadOnly(BControlPoint point) {
        return point.isComponentReadonly();
    }

    // Sets the value as the fallback of a writable point, choosing the status type by writable
    // class; other classes are logged as unsupported. Example: "21.5" on a BNumericWritable
    // becomes a BStatusNumeric of 21.5, while "abc" throws NumberFormatException, which is caught
    // and logged.
    private void setFallbackValue(BControlPoint point, String value)  {

        try{
            if(point instanceof BNumericWritable){
                ((BNumericWritable) point).setFallback(new BStatusNumeric(Double.parseDouble(value)));

            } else if(point instanceof BBooleanWritable){

                if(value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false")){
                    ((BBooleanWritable) point).setFallback(new BStatusBoolean(Boolean.parseBoolean(value)));

                }else {
                    logger.severe("Invalid value for point:" + point.getNavOrd());
                }

            } else if(point instanceof BStringWritable){
                ((BStringWritable) point).setFallback(new BStatusString(value));

            } else if(point instanceof BEnumWritable){
                BEnum enumVal = getEnumFromRange(point, value);
                if(enumVal != null){
                    ((BEnumWritable) point).setFallback(new BStatusEnum(enumVal));
                }else {
                    logger.severe("Invalid value for point:" + point.getNavOrd());
                    return ;
                }

            }else {
                logger.severe("Unsupported Point Type found. Could not set value for point:" + point.getNavOrd());
                return ;
            }
            logger.info("Fallback value set for :"+point.getName());

        }
        catch (Exception e){
            logger.severe("Invalid value for point:" + point.getNavOrd());
        }

    }

    // Resolves text against the point's range facet in three steps: a tag lookup through
    // range.get(value); a scan comparing the text with the string form of range entries for
    // indexes up to the ordinal count; and, for integer text, the entry with that ordinal or a
    // BDynamicEnum carrying it. Returns null when none of these yields a value.
    private BEnum getEnumFromRange(BControlPoint enumPoint, String value) {

        // Without a BEnumRange "range" facet the later calls fail, and the exception reaches the
        // caller's catch.
        BEnumRange range = (BEnumRange)enumPoint.getFacets().get("range");

        Object o = null;
        try {
            o = range.get(value);
        } catch (InvalidEnumException e) {
            e.printStackTrace();
        }
        if(range.getOrdinals().length > 0) {
            for (int i = 0; i < range.getOrdinals().length ; i++) {
                if(range.get(i).toString().equals(value)){
                    return range.get(i);
                }
            }
        }
        if(isInteger(value)) {
            if(range.getOrdinals().length > 0){
                // Example: with ordinals {0, 1, 2}, "2" returns the range's entry for ordinal 2,
                // and "7" becomes a dynamic enum with ordinal 7 and this range.
                if(Arrays.stream(range.getOrdinals()).anyMatch(ordinal -> ordinal == Integer.parseInt(value))){
                    o =  range.get(Integer.parseInt(value));
                }else{
                    o =  BDynamicEnum.make(Integer.parseInt(value),range);
                }
            }else{
                o =  BDynamicEnum.make(Integer.parseInt(value),range);
            }
        }
        return (BEnum) o;
    }

    // Examples: "12" and "-3" give true; "1.5", "" and null give false.
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        } catch(NullPointerException e) {
            return false;
        }

        return true;
    }

    // Allows only BGcpDeviceExportMarker parents, which the casts to that type in this class rely
    // on.
    @Override
    public boolean isParentLegal(BComponent parent)
    {
        return parent.getType().is(BGcpDeviceExportMarker.TYPE);
    }
    // True only when the point's proxy extension is a BNiagaraProxyExt; a null extension gives
    // false.
    private boolean hasNiagaraProxyExt(BControlPoint component)
    {
        return (component.getProxyExt() instanceof BNiagaraProxyExt);
    }


}
